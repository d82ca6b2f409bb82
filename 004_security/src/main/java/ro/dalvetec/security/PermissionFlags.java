package ro.dalvetec.security;

/**
 * Permission flags, for static access rights.
 */
public final class PermissionFlags {
  /**
   * Permission to read files.
   */
  public static final long PERM_READ_FILES = 0x1;
  /**
   * Permission to read JVM properties.
   */
  public static final long PERM_READ_PROPERTIES = 0x2;
  /**
   * Permission to read the environment.
   */
  public static final long PERM_READ_ENVIRONMENT = 0x4;
  /**
   * Generic read permission.
   */
  public static final long PERM_GENERIC_READ = PERM_READ_FILES | PERM_READ_PROPERTIES | PERM_READ_ENVIRONMENT;

  /**
   * Set context class loader (Thread) permission.
   */
  public static final long PERM_SET_CONTEXT_CLASSLOADER = 0x8;
  
  /**
   * Create new class loader permission.
   */
  public static final long PERM_CREATE_CLASSLOADER = 0x10;
  
  /**
   * Get class loader permission.
   */
  public static final long PERM_GET_CLASSLOADER = 0x20;

  /**
   * All permissions.
   */
  public static final long PERM_ALL = 0x40;
  
  /**
   * Permission to write JVM parameters.
   */
  public static final long PERM_WRITE_PROPERTIES = 0x80;

  /**
   * Socket permission.
   */
  public static final long PERM_SOCKET = 0x100;

  /**
   * Permission to write files.
   */
  public static final long PERM_WRITE_FILES = 0x200;
  
  /**
   * Permission to delete files.
   */
  public static final long PERM_DELETE_FILES = 0x400;
  
  /**
   * URL connect permission.
   */
  public static final long PERM_URL_CONNECT = 0x800;
  
  /**
   * Modify Thread permission.
   */
  public static final long PERM_MODIFY_THREAD = 0x1000;
  
  /**
   * Private constructor to overcome the initialization of the utility class.
   */
  private PermissionFlags() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Check if the given flag have read files permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the read files permission is set.
   */
  public static boolean hasReadFilesPermission(long flags) {
    return (flags & PERM_READ_FILES) != 0;
  }
  
  /**
   * Check if the given flag have write files permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the write files permission is set.
   */
  public static boolean hasWriteFilesPermission(long flags) {
    return (flags & PERM_WRITE_FILES) != 0;
  }
  
  /**
   * Check if the given flag have delete files permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the delete files permission is set.
   */
  public static boolean hasDeleteFilesPermission(long flags) {
    return (flags & PERM_DELETE_FILES) != 0;
  }
  
  /**
   * Check if the given flag have read properties permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the read properties permission is set.
   */
  public static boolean hasReadPropertiesPermission(long flags) {
    return (flags & PERM_READ_PROPERTIES) != 0;
  }
  
  /**
   * Check if the given flag have write properties permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the write properties permission is set.
   */
  public static boolean hasWritePropertiesPermission(long flags) {
    return (flags & PERM_WRITE_PROPERTIES) != 0;
  }
  
  /**
   * Check if the given flag have read environment permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the read environment permission is set.
   */
  public static boolean hasReadEnvironmentPermission(long flags) {
    return (flags & PERM_READ_ENVIRONMENT) != 0;
  }

  /**
   * Check if the given flag have set context class loader permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the set context class loader permission is set.
   */
  public static boolean hasSetContextClassLoaderPermission(long flags) {
    return (flags & PERM_SET_CONTEXT_CLASSLOADER) != 0;
  }
  
  /**
   * Check if the given flag have create class loader permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the create class loader permission is set.
   */
  public static boolean hasCreateClassLoaderPermission(long flags) {
    return (flags & PERM_CREATE_CLASSLOADER) != 0;
  }

  /**
   * Check if the given flag have get class loader permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the get class loader permission is set.
   */
  public static boolean hasGetClassLoaderPermission(long flags) {
    return (flags & PERM_GET_CLASSLOADER) != 0;
  }

  /**
   * Check if the given flag have socket permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the socket permission is set.
   */
  public static boolean hasSocketPermission(long flags) {
    return (flags & PERM_SOCKET) != 0;
  }
  
  /**
   * Check if the given flag have the modify thread permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the modify thread permission is set.
   */
  public static boolean hasModifyThreadPermission(long flags) {
    return (flags & PERM_MODIFY_THREAD) != 0;
  }
  
  /**
   * Check if the given flag have all permissions.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if all permissions are set.
   */
  public static boolean hasAllPermissions(long flags) {
    return (flags & PERM_ALL) != 0;
  }

  /**
   * Check if the given flag have connect URL permission.
   * 
   * @param flags the flags to check.
   * @return <code>true</code> if the connect URL permission is set.
   */
  public static boolean hasURLConnectPermission(long flags) {
    return (flags & PERM_URL_CONNECT) != 0;
  }
}
