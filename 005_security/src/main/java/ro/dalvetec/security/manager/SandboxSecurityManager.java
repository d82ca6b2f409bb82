package ro.dalvetec.security.manager;

import java.io.FileDescriptor;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.PropertyPermission;

import org.apache.log4j.Logger;

import ro.dalvetec.security.Sandbox;

/**
 * A security manager that acts as a proxy for an existing one. Used to intercept
 * security checks and apply additional sandbox checks.
 */
public final class SandboxSecurityManager extends SecurityManager{
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(SandboxSecurityManager.class.getName());

  private static final String COM_OXYGENXML_IS_ECLIPSE_PLUGIN =
          "com.oxygenxml.is.eclipse.plugin";
  /**
   * True if running as an Eclipse plugin.
   */
  private final boolean isEclipse = "true".equalsIgnoreCase(System.getProperty(COM_OXYGENXML_IS_ECLIPSE_PLUGIN));
  /**
   * Cached debug flag, to avoid calling isDebugEnabled() on every check.
   */
  private static final boolean DEBUG_ENABLED = logger.isDebugEnabled();

  /**
   * Keeps track of threads that are in the process of having a security check performed on
   * themselves.  Useful to avoid infinite recursion in security checks.
   */
  private final ThreadLocal<Boolean> checking = new ThreadLocal<Boolean>();

  /**
   * The security manager that methods calls are delegated to.
   */
  private final SecurityManager delegate;
  /**
   * The original delegate used to complete a uninstall operation
   */
  private final SecurityManager original;


  private SystemPropertyPermissionChecker propertyChecker;

  /**
   * Create a proxy for the given (possibly {@code null}) security manager.
   *
   * @param original The existing manager, may be {@code null}.
   * @param propertyChecker Property checker for access to system properties, may be {@code null}.
   */
  public SandboxSecurityManager(SecurityManager original, SystemPropertyPermissionChecker propertyChecker) {
    this.propertyChecker = propertyChecker;
    // When no manager is installed, a plain SecurityManager enforces the current Policy, so
    // delegate is never null. Original keeps the null so that restoring installs no manager.
    this.delegate = (original != null)? original : new SecurityManager();
    this.original = original;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkAccess(ThreadGroup group) {
    // The sandbox thread check runs only if the delegate's check did not throw.
    delegate.checkAccess(group);
    Sandbox.additionalCheckThread(group);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkRead(FileDescriptor fd) {
    // Read checks go only to an existing original manager. With none, every read passes with no
    // policy or sandbox check.
    if (original != null) {
      // The flag is per thread. A read check raised while the original manager is working returns
      // at once instead of recursing.
      if (getAndSetCurrentThreadAsChecking()) {
        return;
      }
      try{
        original.checkRead(fd);
      }finally {
        clearCurrentThreadAsChecking();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkRead(String file) {
    if (original != null) {
      if (getAndSetCurrentThreadAsChecking()) {
        return;
      }
      try{
        original.checkRead(file);
      }finally {
        clearCurrentThreadAsChecking();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkRead(String file, Object context) {
    if (original != null) {
      if (getAndSetCurrentThreadAsChecking()) {
        return;
      }
      try{
      original.checkRead(file, context);
      }finally {
        clearCurrentThreadAsChecking();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkConnect(String host, int port, Object context) {
    delegate.checkConnect(host, port, context);
    Sandbox.additionalCheckConnect(host, port);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkConnect(String host, int port) {
    delegate.checkConnect(host, port);
    Sandbox.additionalCheckConnect(host, port);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkWrite(String file) {
    if (getAndSetCurrentThreadAsChecking()) {
      return;
    }
    try {
      delegate.checkWrite(file);
    } finally {
      clearCurrentThreadAsChecking();
    }
    // This runs after the flag is cleared. Checks it triggers are evaluated rather than skipped,
    // but a nested write check never reaches this line.
    Sandbox.additionalCheckWrite(file);
  }

  /**
   * Check access to the URL named by the given permission.
   *
   * @param perm The URL permission.
   */
  public void checkUrl(Permission perm) {
    Sandbox.additionalCheckURL(perm.getName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkPermission(Permission perm) {
    // Any permission check nested in another on the same thread passes without evaluation. This
    // includes checks raised by the delegate or the property checker.
    if (getAndSetCurrentThreadAsChecking()) {
      return;
    }
    try {
      checkPermissionInternal(perm);
    } finally {
      clearCurrentThreadAsChecking();
    }
  }


  /**
   * Mark the current thread as checking and return true if this thread was already checking
   *
   * @return true if this thread was already checking
   */
  private boolean getAndSetCurrentThreadAsChecking() {
    // The ThreadLocal has no initial value, so null means this thread is not checking.
    if (checking.get() != null && checking.get()) {
      return true;
    }
    checking.set(true);
    return false;
  }

  /**
   * Clear the mark of the current thread as checking
   */
  private void clearCurrentThreadAsChecking() {
    checking.remove();
  }




  /**
   * for debug only
   * To be able to get more useful information about what we are investigating.
   */
  private static final ThreadLocal<Integer> threadDepth = new ThreadLocal<Integer>(){
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };
  /**
   * Checks the permission.
   *
   * @param perm The permission being evaluated.
   *
   * @throws AccessControlException if the permission is denied.
   */
  private void checkPermissionInternal(Permission perm) {
    // DEBUG_ENABLED is fixed when the class loads, so changing the log level later neither starts
    // nor stops depth tracking.
    int depth = 0;
    try {
      if(DEBUG_ENABLED){
        depth = threadDepth.get();
        depth++;
        threadDepth.set(depth);
        if (depth > 1000) {
          // Very deep nesting, log the stack to help diagnose a possible stack overflow
          logger.debug("Probably a future StackOverflowException will occurr. Requesting perm " + perm + ". Partial stack trace:", new Exception());
        }
      }


      // The "getClassLoader" permission skips the delegate only when the plugin property was
      // "true" at construction.
      if(!isEclipse || !"getClassLoader".equals(perm.getName())){
        // In Eclipse, "getClassLoader" permission requests are not delegated
        delegate.checkPermission(perm);
      }

      String clName = perm.getClass().getName();

      // Matching is by exact class name, so subclasses are not routed. Both this package's
      // URLPermission and java.net.URLPermission go to the URL check.
      if (clName.equals(URLPermission.class.getName()) || clName.equals("java.net.URLPermission")) {
        checkUrl(perm);
      } else if(propertyChecker != null && clName.equals(PropertyPermission.class.getName())){
        // Also check system property access
        propertyChecker.checkProperty((PropertyPermission)perm);
      }
    } catch (AccessControlException ex) {
      if (DEBUG_ENABLED) {
        logger.debug("Security permission exception: " + ex.getMessage(), ex); 
      }
      // The exception is rethrown so the caller still sees the denial.
      throw ex;
    }finally{
      // Depth is restored even when the check throws, so nesting does not drift upward.
      if(DEBUG_ENABLED) {
        depth--;
        threadDepth.set(depth);
      }
    }
  }

	public SecurityManager getOriginal() {
		return original;
	}
}
