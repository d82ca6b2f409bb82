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
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.io.ProtocolUtil;
import ro.dalvetec.security.permissions.URLPermissionFactory;

/**
 * Allows running things in a sandbox.
 * 
 */
public final class Sandbox {

  /**
   * Grants any permission checked against the PermissionCollection.
   */
  @SuppressWarnings("serial")
  static final class AllPermissionCollection extends PermissionCollection {

      /** Stores the single security permission this class represents. */
      private AllPermission allPerms;
      /** Is only one Permission is added, marked as true. */
      private boolean all_allowed;

      /**
       * Create a new PermissionCollection instance
       * for AllPermission objects.
       */
      public AllPermissionCollection() {
          all_allowed = false;
          allPerms = new AllPermission();
      }

      /**
       * {@code all_allowed} flag handling, only single AllPermission can be added,
       * {@code all_allowed} is marked. MUST be not readOnly.
       *
       * @param permission permission to be added, MUST be an instance of AllPermission.
       * @throws IllegalArgumentException if permission is not an instance of AllPermission.
       * @throws SecurityException if a security error occurs.
       * @see PermissionCollection#isReadOnly
       */
      @Override
      public void add(final Permission permission) {
          // Only AllPermission is accepted. Anything else throws IllegalArgumentException, and a
          // read-only collection throws SecurityException.
          if (permission instanceof AllPermission) {
              if (this.isReadOnly()) {
                  throw new SecurityException(
                          "attempt to add a Permission to a readonly PermissionCollection");
              }
              all_allowed = true;
          } else {
              throw new IllegalArgumentException(
                      "invalid permission: " + permission);
          }
      }

      /**
       * Check and see if the specified permission is implied by
       * the permissions contained in the set {@code all_allowed}
       * which indicates if the {@code AllPermission} has been 
       * added to the collection of permissions.
       *
       * @param permission - the Permission to check against.
       *
       * @return true if {@code all_allowed} is true.
       */
      @Override
      public boolean implies(final Permission permission) {
          // Every permission is implied once an AllPermission has been added. Before that nothing
          // is, whatever is asked.
          return all_allowed;
      }
      
      /**
       * Returns an enumeration containing the one and only permission, AllPermission.
       * If {@code all_allowed} has been marked, returns single AllPermission instead
       * empty enumeration. Should never return a null Enumeration.
       *
       * @return Enumeration of one AllPermission, or none.
       */
      @Override
      public Enumeration<Permission> elements() {
          return new Enumeration<Permission>() {
              // The flag is read when the enumeration is created, so a later add does not show in
              // an enumeration already handed out.
              private boolean hasMore = all_allowed;

              @Override
              public boolean hasMoreElements() {
                  return hasMore;
              }

              @Override
              public Permission nextElement() {
                  hasMore = false;
                  return allPerms;
              }
          };
      }
  } // AllPermissionCollection
  
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = Logger.getLogger(Sandbox.class.getName());
  
  
  /**
   * Reverse map from IP to name.
   */
  private static final Map<String, String> REVERSE = new ConcurrentHashMap<>();
  /**
   * Threads currently resolving a host name, with their nesting count.
   */
  private static final Map<Thread, Integer> THREADS_IN_RESOLVE = new ConcurrentHashMap<>();
  
  /**
   * HTTP default port
   */
  private static final int HTTP_DEFAULT_PORT = 80;
  
  /**
   * HTTPS default port
   */
  private static final int HTTPS_DEFAULT_PORT = 443;
  
  /**
   * An enumeration with the contexts in which an URL can be connected.
   */
  private enum UrlConnectionContext {
    /**
     * SAFE context. Connections from that context are allowed without user's confirmation.
     */
    SAFE,
    /**
     * SANDBOX context. Connections from (or resulted from) this context requires user's confirmation.
     */
    SANDBOXED,
    /**
     * Connections outside any confirmation context. Confirmation is requested only when explicitly asked for.
     */
    OTHER
  }
  
  
  /**
   * Collect additional connect information.
   *
   * @param host host
   * @param port port
   */
  public static void additionalCheckConnect(final String host, final int port) {
    // Threads inside updateReverse skip this method entirely, so any check raised on the same
    // thread by the lookup done there is neither recorded nor prompted for.
    if (!THREADS_IN_RESOLVE.containsKey(Thread.currentThread())) {
      // Run with this class's own permissions, so the checker and message lookup are not limited
      // by the permissions of the code that triggered the check.
      AccessController.doPrivileged(new PrivilegedAction<Void>() {
        public Void run() {
          // A port of -1 is a lookup rather than a connection. It only feeds the reverse map and
          // never prompts.
          if (port == -1) {
            updateReverse(host);
          } else {
            if (shoudAskForConnect()) {
              String aHost = host;
              String resolved = REVERSE.get(host);
              if (resolved != null) {
                aHost = resolved;
              }
              String hostName = aHost + ":" + port;
              try {
                // The confirmation message is built before verifyHost runs. A context message of
                // the "<<text>>" form therefore denies the connection without the checker being
                // consulted.
                SecurityChecker
                    .getInstance()
                    .verifyHost(
                        hostName,
                        CONFIRM_INFRASTRUCTURE.getConfirmationMessage(
                            ConfirmInfrastructure.Type.CONNECT,
                            Thread.currentThread(),
                            hostName),
                        true);
              } catch (UntrustedHostException ex) {
                // PrivilegedAction.run cannot throw checked exceptions, so the refusal is rethrown
                // as the unchecked AccessControlException, which callers see as a security denial.
                throw new AccessControlException(ex.getMessage(hostName));
              }
            }
          }
          return null;
        }
      });
    }
  }
  
  /**
   * Collect additional information about writing files
   *
   * @param file the file path
   */
  public static void additionalCheckWrite(final String file) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        // Writes outside runWithWriteConfirmation on this thread pass this method without a
        // prompt.
        if (shoudAskForWrite()) {
          try {
            SecurityChecker
                .getInstance()
                .verifyFile(file,
                    CONFIRM_INFRASTRUCTURE.getConfirmationMessage(
                        ConfirmInfrastructure.Type.WRITE,
                        Thread.currentThread(),
                        file));
          } catch (UntrustedFileException ex) {
            throw new AccessControlException(ex.getMessage());
          }
        }
        return null;
      }
    });
  }
  
  /**
   * Collect additional information about creating new THreads
   *
   * @param group the ThreadGroup
   */
  public static void additionalCheckThread(final ThreadGroup group) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        if (shoudAskForThread()) {
          try {
            // A null group fails here with NullPointerException, but only while a thread
            // confirmation context is active.
            final String groupName = group.getName();
            SecurityChecker
                    .getInstance()
                    .verifyThread(groupName,
                            CONFIRM_INFRASTRUCTURE.getConfirmationMessage(
                                    ConfirmInfrastructure.Type.THREAD,
                                    Thread.currentThread(),
                                    groupName));
          } catch (UntrustedThreadException ex) {
            throw new AccessControlException(ex.getMessage());
          }
        }
        return null;
      }
    });
  }


  /**
   * Collect additional information about the url connection attempt.
   *
   * @param urlStr The URL string.
   * @param alwaysAskConfirmation If true always ask for confirmation.
   */
  public static void additionalCheckURL(final String urlStr, final boolean alwaysAskConfirmation) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        UrlConnectionContext connectionContext = getUrlConnectionContext();
        // SAFE never prompts. Outside any context, a prompt happens only when
        // alwaysAskConfirmation is set, and then isSandboxed is passed as false.
        if (connectionContext != UrlConnectionContext.SAFE) {
          try {
            boolean isSandboxed = connectionContext == UrlConnectionContext.SANDBOXED;
            if (isSandboxed || alwaysAskConfirmation) {
              String hostName = getHostname(urlStr);
              SecurityChecker
                  .getInstance()
                  .verifyHost(
                      hostName,
                      CONFIRM_INFRASTRUCTURE.getConfirmationMessage(
                          ConfirmInfrastructure.Type.CONNECT,
                          Thread.currentThread(),
                          urlStr),
                      isSandboxed);
            }
          } catch (MalformedURLException e) {
            // A URL that cannot be parsed is refused rather than let through unchecked.
            throw new AccessControlException("Cannot check URL " + urlStr);
          } catch (UntrustedHostException ex) {
            throw new AccessControlException(ex.getMessage(urlStr));
          }
        }
        return null;
      }
    });
  }
  
  /**
   * Gets the hostname and port from the given URL.
   * 
   * @param urlStr URL string.
   * 
   * @return <code>host:port</code>
   * @throws MalformedURLException if the given string violates RFC&nbsp;2396.
   */
  private static String getHostname(String urlStr) throws MalformedURLException {
    URL url = new URL(urlStr);
    String hostName = url.getHost();
    int port = url.getPort();
    if(port == -1) {
      if("http".equals(url.getProtocol())) {
        port = HTTP_DEFAULT_PORT;
      } else if("https".equals(url.getProtocol())) {
        port = HTTPS_DEFAULT_PORT;
      }
    }
    if(port != -1) {
      hostName += (":" + port);
    }
    
    return hostName;
  }
  
  
  /**
   * Update reverse map.
   *
   * @param host host
   */
  private static void updateReverse(final String host) {
    Thread currentThread = Thread.currentThread();
    
    // The per-thread count allows nested entries. Only the outermost exit removes the thread, so
    // an inner lookup finishing does not re-enable checks while an outer one is still running.
    synchronized (THREADS_IN_RESOLVE) {
      Integer count = THREADS_IN_RESOLVE.get(currentThread);
      if (count == null) {
        THREADS_IN_RESOLVE.put(currentThread, 1);
      } else {
        THREADS_IN_RESOLVE.put(currentThread, count + 1);
      }
    }
    try {
      // Building the socket address from a name resolves it here. An unresolvable host leaves the
      // address null, and nothing is recorded.
      InetSocketAddress isa =  new InetSocketAddress(host, 0);
      InetAddress address = isa.getAddress();
      if (address != null) {
        byte[] adr = address.getAddress();
        StringBuilder sb = new StringBuilder();
        for (byte b : adr) {
          sb.append(b & 0xFF);
          sb.append('.');
        }
        synchronized (REVERSE) {
          // The trailing dot is dropped. The key is the numeric form, so a later connect to that
          // IP can be shown under the name that was looked up.
          REVERSE.put(sb.substring(0, sb.length() - 1), host);
        }
      }
    } finally {
      // Decrementing in finally keeps the count balanced when the lookup throws. A leftover entry
      // would make additionalCheckConnect skip every later check for this thread.
      synchronized (THREADS_IN_RESOLVE) {
        Integer count = THREADS_IN_RESOLVE.get(currentThread);
        count = count - 1;
        if (count == 0) {
          THREADS_IN_RESOLVE.remove(currentThread);
        } else {
          THREADS_IN_RESOLVE.put(currentThread, count);
        }
      }
    }
  }

  /**
   * @return <code>true</code> if the confirmation infrastructure is enabled.
   */
  static boolean shoudAskForConnect() {
    return getUrlConnectionContext() == UrlConnectionContext.SANDBOXED;
  }
  
  /**
   * 
   * @return <code>true</code> if the confirmation infrastructure is enabled.
   */
  static boolean shoudAskForWrite() {
    return CONFIRM_INFRASTRUCTURE.shouldAsk(
        ConfirmInfrastructure.Type.WRITE,
        Thread.currentThread());
  }

  /**
   * Gets the context in which the current thread is executing an URL connection.
   * 
   * @return The URL connect context.
   */
  static UrlConnectionContext getUrlConnectionContext() {
    Map<Thread, LinkedList<String>> ttc = CONFIRM_INFRASTRUCTURE.tmts.get(ConfirmInfrastructure.Type.CONNECT);
    LinkedList<String> stack = ttc.get(Thread.currentThread());

    // Only the innermost context counts. A safe context nested inside a confirmation context
    // suppresses prompts, and a confirmation context inside a safe one restores them. The marker
    // is compared by content, so a message equal to its text also counts as safe.
    String msg = stack != null && stack.peek() != null ? stack.peek(): null;
    if (SAFE_CONNECT_CONFIRMATION_MARKER.equals(msg)) {
      return UrlConnectionContext.SAFE;
    }
    else if (msg != null) {
      return UrlConnectionContext.SANDBOXED;
    } else {
      return UrlConnectionContext.OTHER;
    }
  }
  
  /**
   * 
   * @return <code>true</code> if the confirmation infrastructure is enabled.
   */
  static boolean shoudAskForThread() {
    return CONFIRM_INFRASTRUCTURE.shouldAsk(
            ConfirmInfrastructure.Type.THREAD,
            Thread.currentThread());
  }
  
  /**
   * Runs the given action in a sandbox.
   *
   * @param <T>
   *          type
   * @param action
   *          action
   * @return result
   * @throws PrivilegedActionException
   *           on error
   */
  public static <T> T runWithAllPerms(PrivilegedExceptionAction<T> action)
      throws PrivilegedActionException {
    AllPermissionCollection allPermissionCollection = new AllPermissionCollection();
    // Add before building the domain. The ProtectionDomain constructor makes the collection
    // read-only, after which add throws SecurityException.
    allPermissionCollection.add(new AllPermission());
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null),
        allPermissionCollection);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] { domain });
    // The supplied context can only narrow what the calling code already holds. It does not add
    // permissions the caller lacks.
    return AccessController.doPrivileged(action, context);
  }
  
  /**
   * Runs the given action in a sandbox.
   *
   * @param <T>
   *          type
   * @param action
   *          action
   * @return result
   * @throws PrivilegedActionException
   *           on error
   */
  public static <T> T runWithNoPerms(PrivilegedExceptionAction<T> action)
      throws PrivilegedActionException {
    // A domain built with this constructor and null permissions grants nothing, and the policy is
    // not consulted. Every permission check inside the action fails.
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null),
        null);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] { domain });
    return AccessController.doPrivileged(action, context);
  }
  
  /**
   * Runs the given action in a sandbox.
   *
   * @param <T>
   *          type
   * @param action
   *          action
   * @param perms
   *          permissions
   * @return result
   * @throws PrivilegedActionException
   *           on error
   */
  public static <T> T runWithPerms(
      PrivilegedExceptionAction<T> action,
      PermissionCollection perms)
          throws PrivilegedActionException {
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null),
        perms);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] { domain });
    return AccessController.doPrivileged(action, context);
  }
  
  /**
   * Runs the given action in a sandbox.
   *
   * @param <T>
   *          type
   * @param flags
   *          flags
   * @param action
   *          action
   * @return result
   * @throws PrivilegedActionException
   *           on error
   */
  public static <T> T runWithPerms(
      long flags,
      PrivilegedExceptionAction<T> action)
          throws PrivilegedActionException {
    Permissions perms = getPermissionsFromFlags(flags);
    // The caller's own context must hold SecurityPermission "*". Otherwise AccessControlException
    // is thrown and the action never starts.
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>(){
      @Override
      public Void run() {
        SecurityManager sm = System.getSecurityManager();
        if(sm!= null) {
          sm.checkPermission(new SecurityPermission("*"));
        }
        return null;
      }
    }, AccessController.getContext());
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null),
        perms);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] { domain });
    // The guard avoids building the domain description when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Running with protection domain: " + domain);
    }
    return AccessController.doPrivileged(action, context);
  }

  /**
   * Get the permissions from the given flags.
   * 
   * @param flags permissions flags.
   * @return the permissions.
   */
  private static Permissions getPermissionsFromFlags(long flags) {
    Permissions perms = new Permissions();
    if(PermissionFlags.hasReadFilesPermission(flags)) {
      perms.add(new FilePermission("<<ALL FILES>>", "read"));
    }
    // Write also grants delete, so the separate delete flag only matters when write is absent.
    if(PermissionFlags.hasWriteFilesPermission(flags)) {
      perms.add(new FilePermission("<<ALL FILES>>", "write,delete"));
    }
    if(PermissionFlags.hasDeleteFilesPermission(flags)) {
      perms.add(new FilePermission("<<ALL FILES>>", "delete"));
    }
    if(PermissionFlags.hasReadPropertiesPermission(flags)) {
      perms.add(new PropertyPermission("*", "read"));
    }
    if(PermissionFlags.hasWritePropertiesPermission(flags)) {
      perms.add(new PropertyPermission("*", "write"));
    }
    if(PermissionFlags.hasReadEnvironmentPermission(flags)) {
      perms.add(new RuntimePermission("getenv.*", "read"));
    }
    if(PermissionFlags.hasSetContextClassLoaderPermission(flags)) {
      perms.add(new RuntimePermission("setContextClassLoader", null));
    }
    if(PermissionFlags.hasCreateClassLoaderPermission(flags)) {
      perms.add(new RuntimePermission("createClassLoader", null));
    }
    if(PermissionFlags.hasGetClassLoaderPermission(flags)) {
      perms.add(new RuntimePermission("getClassLoader", null));
    }
    if(PermissionFlags.hasSocketPermission(flags)) {
      perms.add(new SocketPermission("*", "resolve,connect"));
    }
    
    if(PermissionFlags.hasModifyThreadPermission(flags)){
      perms.add(new RuntimePermission("modifyThread", null));
    }
    
    // With this flag, every other entry is implied anyway.
    if(PermissionFlags.hasAllPermissions(flags)) {
      perms.add(new AllPermission());
    }
    // Adds one URL permission per built-in protocol, covering any host and port.
    if(PermissionFlags.hasURLConnectPermission(flags)) {
      for (String protocol : ProtocolUtil.BUILT_IN_PROTOCOLS) {
        perms.add(URLPermissionFactory.newURLPermission(protocol + ":*", "*:*"));
      }
    }
    return perms;
  }
  
  /**
   * Runs the given action in a sandbox.
   * 
   * @param <T>
   *          type
   * @param action
   *          action
   * @return result
   */
  public static <T> T runWithAllPerms(PrivilegedAction<T> action) {
    AllPermissionCollection allPermissionCollection = new AllPermissionCollection();
    allPermissionCollection.add(new AllPermission());
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null),
        allPermissionCollection);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] { domain });
    return AccessController.doPrivileged(action, context);
  }
  
  /**
   * Runs the given action in a sandbox.
   * 
   * @param <T>
   *          type
   * @param flags
   *          flags
   * @param action
   *          action
   * @return result
   */
  public static <T> T runWithPerms(
      long flags,
      PrivilegedAction<T> action) {
    Permissions perms = getPermissionsFromFlags(flags);
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null),
        perms);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] { domain });
    return AccessController.doPrivileged(action, context);
  }
  
  /**
   * Stack infrastructure that can be used to mark some portion of the code to act as if a confirmation is requested.
   */
  private static final class ConfirmInfrastructure {
    /**
     * Allow to use the same method for a multiple types of confirmation request
     */
    enum Type {
      /**
       * Connect confirmation request
       */
      CONNECT,
      /**
       * Write confirmation request
       */
      WRITE,
      /**
       * Thread confirmation request
       */
      THREAD;
    }

    /**
     * Type -> Thread -> Message stack
     */
    private final Map<Type, Map<Thread, LinkedList<String>>> tmts = new EnumMap<Type, Map<Thread, LinkedList<String>>>(Type.class);

    /**
     * Constructor.
     */
    ConfirmInfrastructure() {
      // Every Type needs a map here, because shouldAsk, push, pop and getUrlConnectionContext
      // dereference the lookup without a null check.
      this.tmts.put(Type.CONNECT, new ConcurrentHashMap<Thread, LinkedList<String>>());
      this.tmts.put(Type.WRITE, new ConcurrentHashMap<Thread, LinkedList<String>>());
      this.tmts.put(Type.THREAD, new ConcurrentHashMap<Thread, LinkedList<String>>());
    }

    /**
     * Generates the confirmation message for the specific operation
     *
     * @param opType
     *          Operation Type
     * @param currentThread
     *          Current Thread
     * @param param
     *          The parameter required for the message template
     * @return String  The confirmation message  
     */
    public String getConfirmationMessage(Type opType, Thread currentThread, String param) {
      Map<Thread, LinkedList<String>> ttc = this.tmts.get(opType);
      String msg = "";
      if (ttc != null && ttc.get(currentThread) != null && ttc.get(currentThread).peek() != null) {
        msg = ttc.get(currentThread).peek();
      } else {
        // Reached only from additionalCheckURL with alwaysAskConfirmation outside any context. The
        // other callers first check that a message was pushed, so WRITE and THREAD never get this
        // connect text.
        msg = "The application tried to connect to {0}.";
      }
      
      // The stored message is a MessageFormat pattern with the parameter bound to both {0} and
      // {1}. A literal apostrophe must be doubled, and braces are placeholders.
      String message = MessageFormat.format(msg, param, param);

      // A message starting with the marker is not a confirmation message:
      // its content is thrown as an AccessControlException.
      String startMarker = "<<";
      String endMarker = ">>";
      // A message of the form "<<text>>" is a denial, not a question. For example, "<<Blocked
      // {0}>>" with parameter "host.example:80" throws AccessControlException("Blocked
      // host.example:80"). Without the closing ">>", everything after "<<" is used.
      if (message != null && message.startsWith(startMarker)) {
        int start =  startMarker.length();
        int end = message.length();
        if (message.endsWith(endMarker)) {
          end = message.lastIndexOf(endMarker);
        }
        throw new AccessControlException(message.substring(start, end));
      }
      
      return message;
    }
    
    /**
     * Check if there is a confirmation message for the specific operation type.
     *
     * @param opType
     *          Operation Type
     * @param currentThread
     *          Current Thread
     * @return boolean  <code>true</code> if the currentThread is protected
     */
    public boolean shouldAsk(Type opType, final Thread currentThread) {
      Map<Thread, LinkedList<String>> ttc = this.tmts.get(opType);
      LinkedList<String> stack = ttc.get(currentThread);
      return stack != null && stack.peek() != null;
    }
    
    /**
     * Add a message to the stack for specific operation type.
     *
     * @param opType
     *          Operation Type
     * @param message
     *          Message
     * @param currentThread
     *          Current Thread
     */
    public synchronized void push(final Type opType, final String message,
        final Thread currentThread) {
      Map<Thread, LinkedList<String>> ttc = tmts.get(opType);
      // Each stack is used only by its own thread, since every caller passes
      // Thread.currentThread(). Push and pop are synchronized on the infrastructure instance.
      LinkedList<String> stack = ttc.computeIfAbsent(currentThread, k -> new LinkedList<>());
      stack.push(message);
    }
    
    /**
     * Removes a message from the stack for specific operation type.
     *
     * @param opType
     *          Operation Type.
     * @param currentThread
     *          Current Thread.
     */
    public synchronized void pop(final Type opType, final Thread currentThread) {
      Map<Thread, LinkedList<String>> ttc = tmts.get(opType);
      LinkedList<String> stack = ttc.get(currentThread);
      // A pop with no matching push is ignored.
      if (stack != null) {
        stack.pop();
        // Removing the empty stack stops finished threads staying referenced as keys, and makes
        // "no context" a missing entry rather than an empty list.
        if (stack.isEmpty()) {
          ttc.remove(currentThread);
        }
      }
    }
  }

  private static final ConfirmInfrastructure CONFIRM_INFRASTRUCTURE = new ConfirmInfrastructure();
  
  /**
   * Marker for calls that don't need connect confirmation.
   */
  private static final String SAFE_CONNECT_CONFIRMATION_MARKER = "SAFE_CONNECT_CONFIRMATION_MARKER";

  /**
   * Run an action with a confirmation message.
   * 
   * @param <T> Result type.
   * @param confirmMsg Confirmation message.
   * @param action Action. can not be <code>null</code>.
   * @return the result.
   * @throws Exception on error.
   */
  public static <T> T runWithConnectConfirmation(
      String confirmMsg, PrivilegedExceptionAction<T> action) throws Exception {
    Thread currentThread = Thread.currentThread();
    // Push before try and pop in finally keep the stack balanced even when the action throws. The
    // context is keyed by the current thread, so work the action hands to other threads is not
    // covered. The action runs with the caller's permissions unchanged.
    CONFIRM_INFRASTRUCTURE.push(ConfirmInfrastructure.Type.CONNECT, confirmMsg, currentThread);
    try {
      return action.run();
    } finally {
      CONFIRM_INFRASTRUCTURE.pop(ConfirmInfrastructure.Type.CONNECT, currentThread);
    }
  }
  
  /**
   * Run an action with a confirmation message.
   * 
   * @param <T> Result type.
   * @param confirmMsg Confirmation message.
   * @param action Action. can not be <code>null</code>.
   * @return the result.
   */
  public static <T> T runWithConnectConfirmation(String confirmMsg, PrivilegedAction<T> action) {
    Thread currentThread = Thread.currentThread();
    CONFIRM_INFRASTRUCTURE.push(ConfirmInfrastructure.Type.CONNECT, confirmMsg, currentThread);
    try {
      return action.run();
    } finally {
      CONFIRM_INFRASTRUCTURE.pop(ConfirmInfrastructure.Type.CONNECT, currentThread);
    }
  }
  
  /**
   * Run an action in "safe connect" mode. Calls made under this context
   * will not asked for user's confirmation.
   * 
   * @param action The action to execute
   * @return the result.
   * @throws Exception on error.
   */
  public static <T> T runInSafeConnectContext(
      PrivilegedExceptionAction<T> action) throws Exception {
    // Pushing the marker makes getUrlConnectionContext report SAFE on this thread until the action
    // returns.
    return runWithConnectConfirmation(SAFE_CONNECT_CONFIRMATION_MARKER, action);
  }
  
  /**
   * Run an action in "safe connect" mode. Calls made under this context
   * will not asked for user's confirmation.
   * 
   * @param action The action to execute
   * @return the result.
   */
  public static <T> T runInSafeConnectContext(PrivilegedAction<T> action) {
    return runWithConnectConfirmation(SAFE_CONNECT_CONFIRMATION_MARKER, action);
  }
  
  /**
   * Run an action with a confirmation message.
   * 
   * @param <T> Result type.
   * @param confirmMsg Confirmation message.
   * @param action Action. can not be <code>null</code>.
   * @return the result.
   * @throws Exception on error.
   */
  public static <T> T runWithWriteConfirmation(String confirmMsg,
      PrivilegedExceptionAction<T> action) throws Exception {
    Thread currentThread = Thread.currentThread();
    CONFIRM_INFRASTRUCTURE.push(ConfirmInfrastructure.Type.WRITE, confirmMsg, currentThread);
    try {
      return action.run();
    } finally {
      CONFIRM_INFRASTRUCTURE.pop(ConfirmInfrastructure.Type.WRITE, currentThread);
    }
  }
  
  /**
   * Run an action with a confirmation message.
   * 
   * @param <T> Result type.
   * @param confirmMsg Confirmation message.
   * @param action Action. can not be <code>null</code>.
   * @return the result.
   * @throws Exception on error.
   */
  public static <T> T runWithThreadConfirmation(String confirmMsg,
          PrivilegedExceptionAction<T> action) throws Exception {
    Thread currentThread = Thread.currentThread();
    CONFIRM_INFRASTRUCTURE.push(ConfirmInfrastructure.Type.THREAD, confirmMsg, currentThread);
    try {
      return action.run();
    } finally {
      CONFIRM_INFRASTRUCTURE.pop(ConfirmInfrastructure.Type.THREAD, currentThread);
    }
  }

  /**
   * Private constructor to overcome the initialization of the utility class. 
   */
  private Sandbox() {
    // Throwing here also blocks instantiation through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
