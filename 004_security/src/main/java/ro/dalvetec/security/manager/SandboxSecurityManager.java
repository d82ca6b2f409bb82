package ro.dalvetec.security.manager;

import java.io.FileDescriptor;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.Collections;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

import ro.dalvetec.security.Sandbox;

/**
 * <p>
 * Custom security manager.
 * </p>
 */
public final class SandboxSecurityManager extends SecurityManager {

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = Logger.getLogger(SandboxSecurityManager.class.getName());
  
  /**
   * System property that tells if Oxygen is deployed on Eclipse.
   */
  private static final String COM_OXYGENXML_IS_ECLIPSE_PLUGIN = "com.oxygenxml.is.eclipse.plugin";

  /**
   * <code>true</code> if Oxygen is deployed on Eclipse.
   */
  private final boolean isEclipse = "true".equalsIgnoreCase(System.getProperty(COM_OXYGENXML_IS_ECLIPSE_PLUGIN));

  /**
   * Debug enabled.
   */
  private static final boolean DEBUG_ENABLED = LOGGER.isDebugEnabled();
  
  /**
   * Set for the current thread while a check runs. A nested check on the same thread sees it and
   * returns without checking, which stops a check from recursing into itself.
   */
  private final ThreadLocal<Boolean> checking = new ThreadLocal<>();

  /**
   * Never null: when no manager was installed before, a default SecurityManager does the standard
   * checks.
   */
  private final SecurityManager delegate;

  /**
   * May be null. Read checks go only to this manager, so with no previous manager reads are not
   * checked.
   */
  private final SecurityManager original;
  
  /**
   * The property permission checker.
   */
  private final SystemPropertyPermissionChecker propertyChecker;
  
  /**
   * <code>true</code> if HTTP or HTTPS connection URLs are requested to be always confirmed with the user.  
   */
  private final boolean alwaysAskURLConfirmation;
  

  /**
   * Constructor. This class delegates some calls to the passed in security manager.
   * 
   * @param original The original security manager that was installed before. It may be {@code null}.
   * @param propertyChecker    The property permission checker.
   */
  public SandboxSecurityManager(
      SecurityManager original, 
      SystemPropertyPermissionChecker propertyChecker,
      boolean alwaysAskURLConfirmation) 
  {
    this.propertyChecker = propertyChecker;
    this.alwaysAskURLConfirmation = alwaysAskURLConfirmation;
    this.delegate = original != null ? original : new SecurityManager(); 
    this.original = original;
  }

  @Override
  public void checkAccess(ThreadGroup group) {
    // The delegate runs first; if it throws, the sandbox thread check is never reached.
    delegate.checkAccess(group);
    Sandbox.additionalCheckThread(group);
  }

  @Override
  public void checkRead(FileDescriptor fd) {
    if (original != null) {
      // A nested read check on this thread returns without checking. Only the outer call clears
      // the flag.
      if (isAlreadyChecking()) {
        return;
      }

      try {
        original.checkRead(fd);
      } finally {
        // Clearing in finally keeps a failed check from leaving the thread exempt from later
        // checks.
        clearCurrentThreadAsChecking();
      }
    }
  }

  @Override
  public void checkRead(String file) {
    if (original != null) {
      if (isAlreadyChecking()) {
        return;
      }

      try {
        original.checkRead(file);
      } finally {
        clearCurrentThreadAsChecking();
      }
    }
  }

  @Override
  public void checkRead(String file, Object context) {
    if (original != null) {
      if (isAlreadyChecking()) {
        return;
      }

      try {
        original.checkRead(file, context);
      } finally {
        clearCurrentThreadAsChecking();
      }
    }
  }

  @Override
  public void checkConnect(String host, int port, Object context) {
    delegate.checkConnect(host, port, context);
    Sandbox.additionalCheckConnect(host, port);
  }

  @Override
  public void checkConnect(String host, int port) {
    delegate.checkConnect(host, port);
    Sandbox.additionalCheckConnect(host, port);
  }

  @Override
  public void checkWrite(String file) {
    // A nested write check skips both the delegate and the sandbox write check.
    if (isAlreadyChecking()) {
      return;
    }

    try {
      delegate.checkWrite(file);
    } finally {
      clearCurrentThreadAsChecking();
    }

    // This runs after the flag is cleared, so any permission checks it causes are checked
    // normally.
    Sandbox.additionalCheckWrite(file);
  }

  /**
   * Weak keys let entries for finished threads be collected. The synchronized wrapper is needed
   * because checkUrl runs on many threads.
   */
  private final Map<Thread, Boolean> checkedJFXThreadsMap = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * This request is a URLpermission type.
   * 
   * @param perm The permission to check.
   */
  @SuppressWarnings("java:S3776")
  public void checkUrl(Permission perm) {
    Thread currentThread = Thread.currentThread();
    boolean isJFX = false;

    // The verdict is taken from the stack at this thread's first URL check and reused for all
    // later checks on it, whatever the later stack holds.
    if (checkedJFXThreadsMap.containsKey(currentThread)) {
      isJFX = checkedJFXThreadsMap.get(currentThread).booleanValue();
    } else {
      isJFX = isJFX(currentThread);
      checkedJFXThreadsMap.put(currentThread, isJFX);
    }

    // Threads judged to be JavaFX threads skip the sandbox URL check.
    if (!isJFX) {
      Sandbox.additionalCheckURL(perm.getName(), alwaysAskURLConfirmation);
    }
  }

  /**
   * Iterate over the thread stack looking for JavaFX or WebKit classes.
   * @param thread The thread
   * @return <code>true</code> if JFX runner thread.
   */
  private static boolean isJFX(Thread thread) {

    boolean isJFX = false;
    StackTraceElement[] stackTrace = thread.getStackTrace();

    // This scans every frame and matches by substring, so any class name containing "jfx" counts.
    for (int i = stackTrace.length - 1; i >= 0; i--) {
      if (stackTrace[i].getClassName().contains("jfx") ||
          stackTrace[i].getClassName().contains("com.sun.webkit") ||
          stackTrace[i].getClassName().contains("javafx")) {
        isJFX = true;
        break;
      }
    }
    return isJFX;
  }

  @Override
  public void checkPermission(Permission perm) {
    // A nested check on this thread returns at once, skipping the delegate, URL and property
    // checks.
    if (isAlreadyChecking()) {
      return;
    }

    try {
      checkPermissionInternal(perm);
    } finally {
      clearCurrentThreadAsChecking();
    }
  }

  private boolean isAlreadyChecking() {
    if (Boolean.TRUE.equals(checking.get())) {
      return true;
    } else {
      checking.set(Boolean.TRUE);
      return false;
    }
  }

  private void clearCurrentThreadAsChecking() {
    checking.remove();
  }

  /**
   * Per-thread nesting count of permission checks, kept only when debug logging is on.
   */
  static final private ThreadLocal<Integer> THREAD_DEPTH = ThreadLocal.withInitial(() -> Integer.valueOf(0));
  private static final int STACK_OVERFLOW_DEPTH_LIMIT = 1000;
  /**
   * Do on check the permissions.
   * 
   * @param perm The permission to check.
   */
  @SuppressWarnings("java:S1181")
  private void checkPermissionInternal(Permission perm) {
    
    int depth = 0;
    try {

      // This is 0 when debug is off; the decrease then does nothing.
      depth = increaseCheckPermissionsThreadDepth(perm);

      // Particular case for the getClassLoader if it is an Eclipse deployment.
      if (!isEclipse || !"getClassLoader".equals(perm.getName())) {
        // Execute the check on the delegate SecurityManager.
        delegate.checkPermission(perm);
      }

      // Matches by class name, so both the own URLPermission and java.net.URLPermission get the
      // URL check. This runs only after the delegate has allowed the permission.
      String clName = perm.getClass().getName();
      if (clName.equals(URLPermission.class.getName())
          || "java.net.URLPermission".equals(clName)) {
        checkUrl(perm);
      } else if (propertyChecker != null && clName.equals(PropertyPermission.class.getName())) {
        propertyChecker.checkProperty((PropertyPermission) perm);
      }
    } catch (AccessControlException ex) {
      // Only access denials are logged; they are then rethrown unchanged. Other exceptions pass
      // through without logging.
      if (DEBUG_ENABLED) {
        LOGGER.debug("Security permission exception: " + ex.getMessage(), ex);
      }

      throw ex;
    } finally {
      decreaseCheckPermissionsThreadDepth(depth);
    }
  }

  /**
   * Account for the current thread depth.
   * 
   * @param perm The permission being processed. Used to log the StackOverflowabble one.
   * @return Thread depth, only when in DEBUG, otherwise 0.
   */
  private static int increaseCheckPermissionsThreadDepth(Permission perm) {
    int depth = 0;
    if (DEBUG_ENABLED) {
      depth = THREAD_DEPTH.get();
      depth++;
      THREAD_DEPTH.set(depth);

      // Every check nested deeper than 1000 on one thread logs a stack trace, not just the first.
      if (depth > STACK_OVERFLOW_DEPTH_LIMIT) {
        LOGGER.debug("Probably a future StackOverflowException will occurr. Requesting perm " + perm
                + ". Partial stack trace:",
            new Exception());
      }
    }
    return depth;
  }

  /**
   * Unaccount for the current thread depth.
   * @param depth Thread depth only when in DEBUG.
   */
  private static void decreaseCheckPermissionsThreadDepth(int depth) {
    if (DEBUG_ENABLED) {
      // This restores the count from before the matching increase, e.g. 5 back to 4, even when the
      // check threw.
      depth--;
      THREAD_DEPTH.set(depth);
    }
  }

  /**
   * @return the original.
   */
  public SecurityManager getOriginal() {
    return original;
  }
}
