package ro.dalvetec.security;

import java.io.FilePermission;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.io.ProtocolUtil;
import ro.dalvetec.security.permissions.URLPermissionFactory;

/**
 * A class with utility methods that allow to run some code within a custom
 * security sandbox.
 */
public class Sandbox {

  /**
   * Permission collection that grants everything once an AllPermission was added.
   */
  static final class AllPermissionCollection extends PermissionCollection {
    /**
     * Granted the all permissions or not.
     */
    private boolean all_allowed;

    /**
     * All permissions representation.
     */
    private AllPermission allPerms = new AllPermission();

    /**
     * Constructs a new <code>AllPermissionCollection</code>.
     * Initially, no permisions are granted.
     */
    public AllPermissionCollection() {
      all_allowed = false;
    }

    @Override
    public void add(Permission permission) {
      // Only AllPermission may be added and anything else throws, so the collection never holds a
      // partial grant.
      if (!(permission instanceof AllPermission)) {
        throw new IllegalArgumentException("invalid permission: " +
            permission);
      }
      if (isReadOnly()) {
        throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
      }

      all_allowed = true;
    }

    @Override
    public boolean implies(Permission permission) {
      // The argument is ignored: every permission is implied once the AllPermission was added,
      // none before.
      return all_allowed;
    }

    @Override
    public Enumeration<Permission> elements() {
      return new Enumeration<Permission>() {
        // No need to clone this before reading, since there's no state
        private boolean hasMore = all_allowed;

        @Override
        public boolean hasMoreElements() {
          return hasMore;
        }

        @Override
        public Permission nextElement() {
          // Yields allPerms exactly once, and only if the grant existed when elements() was
          // called.
          hasMore = false;
          return allPerms;
        }
      };
    }
  }

  /**
   * The logger.
   */
  private static final Logger logger = Logger.getLogger(Sandbox.class.getName());

  /**
   * Reverse mapping.
   */
  private static final Map<String, String> reverse = new ConcurrentHashMap<String, String>();

  /**
   * List of items that are resolved in the current moment.
   */
  private static final Map<Thread, Integer> threadsInResolve = new ConcurrentHashMap<Thread, Integer>();
  /**
   * Allow read files.
   */
  public static final long PERM_READ_FILES = 1 << 0;

  /**
   * Allow read properties.
   */
  public static final long PERM_READ_PROPERTIES = 1 << 1;

  /**
   * Allow to read from environment.
   */
  public static final long PERM_READ_ENVIRONMENT = 1 << 2;

  /**
   * All read permissions.
   */
  public static final long PERM_GENERIC_READ = PERM_READ_FILES
                                            + PERM_READ_PROPERTIES + PERM_READ_ENVIRONMENT;

  /**
   * Allow to set context class loader.
   */
  public static final long PERM_SET_CONTEXT_CLASSLOADER = 1 << 3;
  /**
   * Create class loader.
   */
  public static final long PERM_CREATE_CLASSLOADER = 1 << 4;

  /**
   * Get class loader.
   */
  public static final long PERM_GET_CLASSLOADER = 1 << 5;
  /**
   * All permissions.
   */
  public static final long PERM_ALL = 1 << 6;

  /**
   * Write properties.
   */
  public static final long PERM_WRITE_PROPERTIES = 1 << 7;

  /**
   * Socket permissions (resolve and connect to any host).
   */
  public static final long PERM_SOCKET = 1 << 8;

  /**
   * Write files.
   */
  public static final long PERM_WRITE_FILES = 1 << 9;

  /**
   * Delete files.
   */
  public static final long PERM_DELETE_FILES = 1 << 10;

  /**
   * Allow connect to any URL.
   */
  public static final long PERM_URL_CONNECT = 1 << 11;

  /**
   * Allow to modify a thread.
   */
  public static final long PERM_MODIFY_THREAD = 1 << 12;

  /**
   * Pop-up a confirmation for connect operations.
   * 
   * @param host host name
   * @param port port
   */
  public static void additionalCheckConnect(final String host, final int port) {
    // A nested check raised while this thread is resolving in updateReverse returns here at once.
    // The lookup then neither asks the user nor enters updateReverse again.
    if (threadsInResolve.containsKey(Thread.currentThread())) {
      // We are resolving (host, 0), called in the line "isa = new InetSocketAddress(host, 0)"
      return;
    }

    // Runs privileged so the lookup, the checker and its dialog use this class's permissions
    // rather than the sandboxed caller's narrower context.
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run() {
        // Port -1 is the resolve-only form of a connect check. It only records the address-to-name
        // mapping and never asks the user.
        if (port == -1) {
          updateReverse(host);
        } else if (shoudAskForConnect()) {
          String aHost = host;
          String resolved = reverse.get(host);
          if (resolved != null) {
            aHost = resolved;
          }
          try {
            String hostName = aHost + ":" + port;
            AbstractInteractiveChecker.getInstance().verifyHost(
                hostName,
                confirmInfrastructure.getConfirmationMessage(ConfirmInfrastructure.Type.CONNECT, Thread.currentThread(), hostName));
          } catch (UntrustedHostException ex) {
            // A refusal is an unchecked AccessControlException, which doPrivileged passes
            // unchanged to the guarded operation.
            throw new AccessControlException("User rejected connection to " + aHost);
          }
        }
        return null;
      }
    });
  }

  /**
   * Pop-up a confirmation for write operations.
   * 
   * @param file file location
   */
  public static void additionalCheckWrite(final String file) {
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run() {
        // Asks only while this thread is inside runWithWriteConfirmation. Elsewhere the write
        // proceeds without a prompt.
        if (shoudAskForWrite()) {
          try {
            AbstractInteractiveChecker.getInstance().verifyFile(
                file,
                confirmInfrastructure.getConfirmationMessage(ConfirmInfrastructure.Type.WRITE, Thread.currentThread(), file));
          } catch (UntrustedFileException ex) {
            throw new AccessControlException("User rejected writing to " + file);
          }
        }
        return null;
      }
    });

  }

  /**
   * Pop-up a confirmation for starting a thread.
   * 
   * @param group thread group
   */
  public static void additionalCheckThread(final ThreadGroup group) {
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run() {
        if (shoudAskForThread()) {
          try {
            String groupName = group.getName();
            AbstractInteractiveChecker.getInstance().verifyThread(
                groupName,
                confirmInfrastructure.getConfirmationMessage(ConfirmInfrastructure.Type.THREAD, Thread.currentThread(), groupName));
          } catch (UntrustedThreadException ex) {
            throw new AccessControlException("User rejected thread creation in group: " + group);
          }
        }
        return null;
      }
    });
  }

  /**
   * Pop-up a confirmation for URL connect operations.
   * 
   * @param urlStr URL to connect to
   */
  public static void additionalCheckURL(final String urlStr) {
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @Override
      public Object run() {
        if (shoudAskForURL()) {
          try {
            URL url = new URL(urlStr);
            String hostName = url.getHost();
            int port = url.getPort();

            if (port == -1) {
              if ("http".equals(url.getProtocol())) {
                port = 80;
              } else if ("https".equals(url.getProtocol())) {
                port = 443;
              }
            }

            if (port != -1) {
              hostName += ":" + port;
            }

            AbstractInteractiveChecker.getInstance().verifyHost(
                hostName,
                confirmInfrastructure.getConfirmationMessage(ConfirmInfrastructure.Type.CONNECT, Thread.currentThread(), hostName));
          } catch (MalformedURLException e) {
            // A URL that cannot be parsed is rejected rather than let through unchecked.
            throw new AccessControlException("Cannot check URL " + urlStr);
          } catch (UntrustedHostException ex) {
            throw new AccessControlException("User rejected URL connect to " + urlStr);
          }
        }
        return null;
      }
    });
  }

  /**
   * Update the reverse DNS resolution. Do not ask for confirmation.
   * 
   * @param host host name
   */
  private static void updateReverse(String host) {
    Thread currentThread = Thread.currentThread();
    // Per-thread nesting counter. Synchronized so the get-then-put is one step. A count rather
    // than a flag keeps the thread marked until its outermost resolve finishes.
    synchronized (threadsInResolve) {
      Integer count = threadsInResolve.get(currentThread);
      if (count == null) {
        threadsInResolve.put(currentThread, 1);
      } else {
        threadsInResolve.put(currentThread, count + 1);
      }
    }
    try {
      // This resolution raises a nested resolve check on this thread, which additionalCheckConnect
      // skips because of the counter above.
      InetSocketAddress isa = new InetSocketAddress(host, 0);
      InetAddress address = isa.getAddress();
      if (address != null) {
        byte[] adr = address.getAddress();
        StringBuilder sb = new StringBuilder();
        for (byte b : adr) {
          // Unsigned value, so the key matches the dotted address form
          sb.append(b & 0xFF).append(".");
        }
        synchronized (reverse) {
          reverse.put(sb.substring(0, sb.length() - 1), host);
        }
      }
    } finally {
      // Runs even when resolution throws, so a failed lookup never leaves the thread exempt from
      // connect confirmation.
      synchronized (threadsInResolve) {
        Integer count = threadsInResolve.get(currentThread);
        // Removes the entry at zero so the map keeps no threads that have finished resolving.
        if (--count == 0) {
          threadsInResolve.remove(currentThread);
        } else {
          threadsInResolve.put(currentThread, count);
        }
      }
    }
  }

  /**
   * Test if we should pop-up a message for connect operation.
   * 
   * @return true if we need to ask for permission to continue
   */
  static boolean shoudAskForConnect() {
    return confirmInfrastructure.shouldAsk(ConfirmInfrastructure.Type.CONNECT, Thread.currentThread());
  }
  
  /**
   * Test if we should pop-up a message for write operation.
   * 
   * @return true if we need to ask for permission to continue
   */
  static boolean shoudAskForWrite() {
    return confirmInfrastructure.shouldAsk(ConfirmInfrastructure.Type.WRITE, Thread.currentThread());
  }

  /**
   * Test if we should pop-up a message for URL connect operation.
   * 
   * @return true if we need to ask for permission to continue
   */
  static boolean shoudAskForURL() {
    // Shares the CONNECT stack, so one runWithConnectConfirmation message covers both socket and
    // URL connects.
    return confirmInfrastructure.shouldAsk(ConfirmInfrastructure.Type.CONNECT, Thread.currentThread());
  }

  /**
   * Test if we should pop-up a message for thread operation.
   * 
   * @return true if we need to ask for permission to continue
   */
  static boolean shoudAskForThread() {
    return confirmInfrastructure.shouldAsk(ConfirmInfrastructure.Type.THREAD, Thread.currentThread());
  }
  
  /**
   * Run method with all privileges.
   * 
   * @param action Action to execute.
   * 
   * @return result of execution
   * 
   * @param <T> Any object.
   * 
   * @throws PrivilegedActionException Exception thrown during execution of action.
   */
  public static <T> T runWithAllPerms(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    // The collection implies every permission only after this add. Without it the domain would
    // grant nothing.
    AllPermissionCollection allPermissionCollection = new AllPermissionCollection();
    allPermissionCollection.add(new AllPermission());
    // This two-argument constructor binds the domain to the given collection, and the installed
    // policy is not consulted. The null location ties it to no code source.
    ProtectionDomain domain = new ProtectionDomain(
        new CodeSource(null, (java.security.cert.Certificate[])null),
        allPermissionCollection);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] {domain});
    // The context can only narrow rights. What applies is this context intersected with the
    // domains on the stack from the action down to this call.
    return AccessController.doPrivileged(action, context);
  }

  /**
   * Run method without any security permissions.
   * 
   * @param action Action to run
   * 
   * @return result of execution
   * 
   * @param <T> Any object.
   * 
   * @throws PrivilegedActionException Exception thrown when executing method.
   */
  public static <T> T runWithNoPerms(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    // A null collection makes a domain that grants nothing, so checked operations inside the
    // action fail.
    ProtectionDomain domain = new ProtectionDomain(
        new CodeSource(null, (java.security.cert.Certificate[])null),
        null);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] {domain});
    return AccessController.doPrivileged(action, context);
  }

  
  /**
   * Run method with only the given security permissions.
   * 
   * @param action Action to run
   * @param permissions permissions collection.
   * 
   * @return result of execution
   * 
   * @param <T> Any object.
   * 
   * @throws PrivilegedActionException Exception thrown when executing method.
   */
  public static <T> T runWithPerms(
      PrivilegedExceptionAction<T> action, PermissionCollection permissions)
      throws PrivilegedActionException {
    // Only the given collection counts. A null collection behaves like runWithNoPerms.
    ProtectionDomain domain = new ProtectionDomain(
        new CodeSource(null, (java.security.cert.Certificate[])null),
        permissions);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] {domain});
    return AccessController.doPrivileged(action, context);
  }

  /**
   * Run method without any security permissions, except the ones specified by rights.
   * See static constants PERM_XXX.
   * 
   * @param rights Rights to add.
   * @param action Action to run
   * 
   * @return result of execution.
   * 
   * @param <T> Any object.
   * 
   * @throws PrivilegedActionException Exception thrown when executing method.
   */
  public static <T> T runWithPerms(long rights,
      PrivilegedExceptionAction<T> action) throws PrivilegedActionException {

    Permissions permissions = getPermissionsFromFlags(rights);

    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
          // Only a caller whose own context holds SecurityPermission("*") may choose the flags.
          // Without a security manager the check is skipped. On failure AccessControlException
          // reaches the caller before the action runs.
          sm.checkPermission(new SecurityPermission("*"));
        }
        return null;
      }
    }, AccessController.getContext());

    ProtectionDomain domain = new ProtectionDomain(
        new CodeSource(null, (java.security.cert.Certificate[])null),
        permissions);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] {domain});
    if (logger.isDebugEnabled()) {
      logger.debug("Running with protection domain: " + domain);
    }
    return AccessController.doPrivileged(action, context);
  }

  /**
   * Read permissions from specified flags.
   * 
   * @param rights Permission flags. 
   * 
   * @return The permissions collection.
   */
  private static Permissions getPermissionsFromFlags(long rights) {
    Permissions permissions = new Permissions();
    
    // Each set bit adds its permission, and unknown bits are ignored. Rights 0 give an empty
    // collection, i.e. nothing granted. Example: PERM_GENERIC_READ = 1+2+4 = 7 adds file read,
    // property read and getenv.
    if ((rights & PERM_READ_FILES) != 0) {
      permissions.add(new FilePermission("<<ALL FILES>>","read"));
    }
    if ((rights & PERM_WRITE_FILES) != 0) {
      // Write also grants delete, so PERM_DELETE_FILES adds something only when used without
      // PERM_WRITE_FILES.
      permissions.add(new FilePermission("<<ALL FILES>>","write,delete"));
    }
    if ((rights & PERM_DELETE_FILES) != 0) {
      permissions.add(new FilePermission("<<ALL FILES>>","delete"));
    }
    
    if ((rights & PERM_READ_PROPERTIES) != 0) {
      permissions.add(new PropertyPermission("*","read"));
    }
    if ((rights & PERM_WRITE_PROPERTIES) != 0) {
      permissions.add(new PropertyPermission("*","write"));
    }
    if((rights & PERM_READ_ENVIRONMENT) != 0) {
      permissions.add(new RuntimePermission("getenv.*", "read"));
    }
    if((rights & PERM_SET_CONTEXT_CLASSLOADER) != 0) {
      permissions.add(new RuntimePermission("setContextClassLoader", null));
    }
    if((rights & PERM_CREATE_CLASSLOADER) != 0) {
      permissions.add(new RuntimePermission("createClassLoader", null));
    }
    if((rights & PERM_GET_CLASSLOADER) != 0) {
      permissions.add(new RuntimePermission("getClassLoader", null));
    }
    if ((rights & PERM_SOCKET) != 0) {
      permissions.add(new SocketPermission("*", "resolve,connect"));
    }
    if ((rights & PERM_MODIFY_THREAD) != 0) {
      permissions.add(new RuntimePermission("modifyThread", null));
    }
    // With this flag set, the other flags grant nothing more.
    if((rights & PERM_ALL) != 0) {
      permissions.add(new AllPermission());
    }
    if ((rights & PERM_URL_CONNECT) != 0) {
      // One URL permission per built-in protocol, allowing any URL of that protocol.
      for (String protocol : ProtocolUtil.BUILT_IN_PROTOCOLS) {
        permissions.add(URLPermissionFactory.newURLPermission(protocol + ":*", "*:*"));
      }

    }

    return permissions;
  }

  /**
   * Run method with all privileges.
   * 
   * @param action Action to execute.
   * 
   * @return result of execution
   * 
   * @param <T> Any object.
   */
  public static <T> T runWithAllPerms(PrivilegedAction<T> action) {
    AllPermissionCollection allPermissionCollection = new AllPermissionCollection();
    allPermissionCollection.add(new AllPermission());
    ProtectionDomain domain = new ProtectionDomain(
        new CodeSource(null, (java.security.cert.Certificate[])null),
        allPermissionCollection);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] {domain});
    return AccessController.doPrivileged(action, context);
  }

  /**
   * Run method without any security permissions, except the ones specified by rights.
   * See static constants PERM_XXX.
   * 
   * @param rights Rights to add.
   * @param action Action to run
   * 
   * @return result of execution.
   * 
   * @param <T> Any object.
   */
  public static <T> T runWithPerms(long rights, PrivilegedAction<T> action) {

    Permissions permissions = getPermissionsFromFlags(rights);

    ProtectionDomain domain = new ProtectionDomain(
        new CodeSource(null, (java.security.cert.Certificate[])null),
        permissions);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] {domain});
    return AccessController.doPrivileged(action, context);
  }

  /**
   * Confirmation infrastructure.
   */
  private static class ConfirmInfrastructure {
    /**
     * Operation types.
     */
    enum Type {
      /** 
       * Connect operation.
       */
      CONNECT,

      /**
       * Write operation.
       */
      WRITE,

      /**
       * Thread operation.
       */
      THREAD
    };

    /**
     * Operation type -> Thread -> Connection messages stack.
     */
    private final Map<Type, Map<Thread, Stack<String>>> tmts;

    /**
     * Constructor.
     */
    public ConfirmInfrastructure() {
      // The outer map is filled only here and afterwards only read, so a plain HashMap suffices.
      // The per-thread maps are concurrent.
      this.tmts = new HashMap<Type, Map<Thread, Stack<String>>>();
      this.tmts.put(Type.CONNECT, new ConcurrentHashMap<Thread, Stack<String>>());
      this.tmts.put(Type.WRITE, new ConcurrentHashMap<Thread, Stack<String>>());
      this.tmts.put(Type.THREAD, new ConcurrentHashMap<Thread, Stack<String>>());
    }

    /**
     * Return the confirmation message. May throw access control exception.
     * 
     * @param opType operation type. 
     * @param currentThread caller thread 
     * @param param argument to use
     * 
     * @return final confirmation message
     */
    public String getConfirmationMessage(Type opType, Thread currentThread, String param)
    throws AccessControlException {
      Map<Thread, Stack<String>> ttc = this.tmts.get(opType);
      // Call only after shouldAsk returned true for this type on this thread, otherwise get
      // returns null. param fills both {0} and {1}. MessageFormat treats single quotes as quoting,
      // so a literal apostrophe must be doubled.
      String message = MessageFormat.format(ttc.get(Thread.currentThread()).peek(), param, param);
      // "<<No network>>" throws AccessControlException("No network"). Without a closing ">>",
      // everything after "<<" becomes the message.
      if (message != null && message.startsWith("<<")) {
        // <<message>>
        int s = 2, e = message.length();
        if (message.endsWith(">>")) {
          e = message.lastIndexOf(">>");
        }
        throw new AccessControlException(message.substring(s, e));
      }
      return message;
    }

    /**
     * Test if should ask for operation.
     * 
     * @param opType operation type
     * @param currentThread current thread
     * 
     * @return true if should ask
     */
    public boolean shouldAsk(Type opType, Thread currentThread) {
      Map<Thread, Stack<String>> ttc = this.tmts.get(opType);
      boolean shouldAsk = false;
      Stack<String> stack = ttc.get(currentThread);
      // A stack present in the map is never empty, because pop removes emptied stacks. The last
      // pushed message decides, and a null message turns asking off for that nesting level.
      if (stack != null && stack.peek() != null) {
        shouldAsk = true;
      }
      return shouldAsk;
    }

    /**
     * Push confirmation message.
     * 
     * @param opType operation type
     * @param message new message
     * @param currentThread current thread
     */
    public synchronized void push(Type opType, String message, Thread currentThread) {
      Map<Thread, Stack<String>> ttc = this.tmts.get(opType);
      Stack<String> stack = ttc.get(currentThread);
      if (stack == null) {
        stack = new Stack<String>();
        ttc.put(currentThread, stack);
      }
      // Nested confirmation runs stack their messages per thread and type. Synchronized with pop
      // so creating a stack and pushing happen as one step.
      stack.push(message);
    }

    /**
     * Pop last confirmation message.
     * 
     * @param opType operation type.
     * @param currentThread current thread
     */
    public synchronized void pop(Type opType, Thread currentThread) {
      Map<Thread, Stack<String>> ttc = this.tmts.get(opType);
      Stack<String> stack = ttc.get(currentThread);
      if (stack != null) {
        // Removing the emptied stack keeps finished threads out of the map and upholds shouldAsk's
        // non-empty assumption.
        stack.pop();
        if (stack.isEmpty()) {
          // cleanup
          ttc.remove(currentThread);
        }
      }
    }

  } // end class ConfirmInfrastructure

  /**
   * Confirmation infrastructure instance.
   */
  private static final ConfirmInfrastructure confirmInfrastructure = new ConfirmInfrastructure();

  /**
   * Run method and pop up a confirmation dialog for each connection. If the user wants to cancel
   * the connection, the connection is not made at all.
   * 
   * @param message message to show for confirmation. This should be something like
   * 
   *            <pre>
   * This operation will send data outside your machine. Are you sure you want to continue?
   *            </pre>
   *            <p>
   *            The message can contain a formating string, for example:
   * 
   *            <pre>
   * You are now going to connect to {0}. Press OK to continue, or Cancel to abort.
   *            </pre>
   * 
   *            Both {0} and {1} are replaced with the host name and port which will be contacted.
   *            If the user refuses to continue, the connection is rejected.
   *            <p>
   *            If the message starts with &lt;&lt;, the connection is rejected without asking the user
   *            and the text between &lt;&lt; and &gt;&gt; becomes the message of the thrown
   *            AccessControlException.
   * @param action Action to run.
   * 
   * @return the result of the execution of action.
   * 
   * @throws Exception Exception thrown during execution of action.
   * 
   * @param <T> Any object.
   */
  public static <T> T runWithConnectConfirmation(String message,
      PrivilegedExceptionAction<T> action) throws Exception {
    Thread currentThread = Thread.currentThread();
    // Pushing before the action and popping in finally keeps this thread's stack balanced even
    // when the action throws. The action runs directly, not privileged, so it keeps the caller's
    // permissions.
    confirmInfrastructure.push(ConfirmInfrastructure.Type.CONNECT, message, currentThread);
    try {
      return action.run();
    } finally {
      confirmInfrastructure.pop(ConfirmInfrastructure.Type.CONNECT, currentThread);
    }
  }

  /**
   * Run method and pop up a confirmation dialog for each write access. If the user wants to continue,
   * write on disk is allowed.
   * 
   * @param message message to show for confirmation. This should be something like
   * 
   * <pre>
   * You are going to write on disk, continue?
   * </pre>
   * <p>
   * The message can contain a formating string, for example:
   * 
   * <pre>
   * You are going to write file {0}. Press OK to continue, or Cancel to abort.
   * </pre>
   * 
   * Both {0} and {1} are replaced with the file that is to be written to.
   * <p>
   * If the message starts with &lt;&lt;, the write is rejected without asking the user
   * and the text between &lt;&lt; and &gt;&gt; becomes the message of the thrown
   * AccessControlException.
   * 
   * @param action The action to execute.
   * 
   * @return the result of action.
   * 
   * @throws Exception Thrown if the action throws any exception.
   * 
   * @param <T> Any object.
   */
  public static <T> T runWithWriteConfirmation(String message,
      PrivilegedExceptionAction<T> action) throws Exception {
    Thread currentThread = Thread.currentThread();
    // Same push/pop pairing as runWithConnectConfirmation, for writes.
    confirmInfrastructure.push(ConfirmInfrastructure.Type.WRITE, message, currentThread);
    try {
      return action.run();
    } finally {
      confirmInfrastructure.pop(ConfirmInfrastructure.Type.WRITE, currentThread);
    }
  }

  /**
   * Run method and pop up a confirmation dialog to ask user if to continue for each thread creation.
   * 
   * @param message message to show for confirmation. This should be something like
   * 
   * <pre>
   * You are going to start a thread in group {1}. Press OK to continue, or Cancel to abort.
   * </pre>
   * 
   * Both {0} and {1} are replaced with the name of the thread group.
   * <p>
   * If the message starts with &lt;&lt;, the thread creation is rejected without asking the user
   * and the text between &lt;&lt; and &gt;&gt; becomes the message of the thrown
   * AccessControlException.
   * 
   * @param action The action to execute.
   * 
   * @return the result of action.
   * 
   * @throws Exception Thrown if the action throws any exception.
   * 
   * @param <T> Any object.
   */
  public static <T> T runWithThreadConfirmation(String message,
      PrivilegedExceptionAction<T> action) throws Exception {
    Thread currentThread = Thread.currentThread();
    // Same push/pop pairing as runWithConnectConfirmation, for thread creation.
    confirmInfrastructure.push(ConfirmInfrastructure.Type.THREAD, message, currentThread);
    try {
      return action.run();
    } finally {
      confirmInfrastructure.pop(ConfirmInfrastructure.Type.THREAD, currentThread);
    }
  }
}
