/*
 * Exercises the sandbox with JUnit. Each test installs the sandbox security manager together with
 * a recording checker, runs actions through Sandbox under permission flags, explicit permission
 * sets or confirmation prompts, and asserts which actions are refused and what the checker was
 * asked. The checker is a process-wide instance set through SecurityChecker.setInstance before
 * installing. The @After method uninstalls the manager and resets that instance so no test
 * inherits another's state. Refusals must surface as unchecked SecurityException; uncheck wraps
 * checked exceptions so they fail a test instead of passing as refusals.
 */
package ro.dalvetec.security;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PropertyPermission;
import java.util.Set;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ro.dalvetec.security.manager.SandboxSecurityManager;
import ro.dalvetec.security.manager.SandboxSecurityManagerInstaller;
import ro.dalvetec.security.manager.URLPermission;
import ro.dalvetec.security.permissions.URLPermissionFactory;

/** By name, installAndRestore runs first: security is reported disabled until the first install. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SandboxTest {

  /** Records what it is asked; refuses when told to. */
  static class RecordingChecker implements ISecurityChecker {
    /**
     * Each question in order as "kind subject | message", so tests can compare the exact prompt
     * text that the sandbox built.
     */
    final List<String> asked = new ArrayList<>();
    /**
     * When set, each verify call still records the question and then throws, standing in for a
     * user who declines.
     */
    boolean refuse;

    @Override
    public void verifyFile(String file, String explainMessage) throws UntrustedFileException {
      asked.add("file " + file + " | " + explainMessage);
      if (refuse) throw new UntrustedFileException("refused " + file);
    }

    @Override
    public void verifyHost(String hostName, String explainMessage, boolean isSandboxed) throws UntrustedHostException {
      asked.add("host " + hostName + " | " + explainMessage + " | " + isSandboxed);
      if (refuse) throw new UntrustedHostException("refused {0}");
    }

    @Override
    public void verifyThread(String threadName, String explainMessage) throws UntrustedThreadException {
      asked.add("thread " + threadName + " | " + explainMessage);
      if (refuse) throw new UntrustedThreadException("refused " + threadName);
    }
  }

  /**
   * JUnit 4 creates one test instance per test method, so asked starts empty in every test.
   */
  private final RecordingChecker checker = new RecordingChecker();

  /**
   * The checker must be set before the manager is installed. null passes no system-property
   * callback, unlike systemPropertyChecker, and the flag makes plain URL checks ask the checker.
   */
  private void install(boolean alwaysAskURLConfirmation) {
    SecurityChecker.setInstance(checker);
    SandboxSecurityManagerInstaller.installSecurityManager(null, alwaysAskURLConfirmation);
  }

  @After
  public void restore() {
    // Runs after every test, failed ones included, so the sandbox manager is never left installed
    // for the next test.
    SandboxSecurityManagerInstaller.restoreSecurityManager();
    SecurityChecker.setInstance(new UntrustChecker());
  }

  /**
   * Only SecurityException, which includes AccessControlException, counts as a refusal. Normal
   * completion fails, and any other exception, such as the IllegalStateException from uncheck,
   * propagates and fails the test.
   */
  private static void assertRefused(Runnable r) {
    try {
      r.run();
      fail("Expected a refusal");
    } catch (SecurityException expected) {
      // refused
    }
  }

  @Test
  public void installAndRestore() {
    Policy policy = Policy.getPolicy();
    // With the disable property set, install must leave no security manager and report security
    // disabled; finally clears the property so the second install really installs.
    System.setProperty(SandboxSystemProperties.COM_OXYGENXML_DISABLE_SECURITY, "true");
    try {
      SandboxSecurityManagerInstaller.installSecurityManager();
      assertNull(System.getSecurityManager());
      assertTrue(SandboxSecurityManagerInstaller.isSecurityDisabled());
    } finally {
      System.clearProperty(SandboxSystemProperties.COM_OXYGENXML_DISABLE_SECURITY);
    }
    SandboxSecurityManagerInstaller.installSecurityManager();
    // Install replaces both the security manager and the global Policy; restore must put back the
    // same Policy object saved at the start.
    assertTrue(System.getSecurityManager() instanceof SandboxSecurityManager);
    assertTrue(Policy.getPolicy() instanceof SandboxSecurityManagerInstaller.OxygenPolicy);
    assertFalse(SandboxSecurityManagerInstaller.isSecurityDisabled());
    SandboxSecurityManagerInstaller.restoreSecurityManager();
    assertNull(System.getSecurityManager());
    assertSame(policy, Policy.getPolicy());
  }

  /**
   * Reads and writes a temporary file, reads a property and connects to a socket.
   * Reads are checked only by a security manager that was there before the sandbox's.
   */
  private static void tryAll(long flags, boolean write, boolean property, boolean socket) throws Exception {
    File file = File.createTempFile("sandbox", ".txt");
    file.deleteOnExit();
    // Port 0 picks a free port and backlog 1 covers the single connect; without a listener the
    // socket action would fail with a connection error instead of a refusal.
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      List<PrivilegedAction<Object>> actions = List.of(
          () -> uncheck(() -> Files.readAllBytes(file.toPath())),
          () -> uncheck(() -> Files.write(file.toPath(), new byte[] {1})),
          () -> System.getProperty("java.home"),
          () -> uncheck(() -> { new Socket(server.getInetAddress(), server.getLocalPort()).close(); return null; }));
      // Parallel to actions. Index 0, the read, is expected to pass for any flags; e.g. flags
      // PERM_SOCKET with (false, false, true) expect read and connect to pass and write and
      // property to be refused.
      boolean[] allowed = {true, write, property, socket};
      for (int i = 0; i < actions.size(); i++) {
        PrivilegedAction<Object> action = actions.get(i);
        // The same action adapted to the exception-throwing overload, so both runWithPerms
        // variants are checked with identical flags.
        PrivilegedExceptionAction<Object> exceptionAction = action::run;
        if (allowed[i]) {
          Sandbox.runWithPerms(flags, action);
          Sandbox.runWithPerms(flags, exceptionAction);
        } else {
          assertRefused(() -> Sandbox.runWithPerms(flags, action));
          // Even through the checked-exception overload, the refusal must be a SecurityException
          // for assertRefused to accept it.
          assertRefused(() -> uncheck(() -> Sandbox.runWithPerms(flags, exceptionAction)));
        }
      }
    }
  }

  interface Call { Object call() throws Exception; }

  /**
   * Lets code that throws checked exceptions run inside Runnable and PrivilegedAction lambdas.
   */
  private static Object uncheck(Call call) {
    try {
      return call.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void runWithPermsFromFlags() throws Exception {
    install(false);
    // Each call passes the flags, then whether write, property read and socket connect should
    // succeed; e.g. WRITE_FILES | READ_PROPERTIES allows the first two and refuses the socket.
    tryAll(PermissionFlags.PERM_READ_FILES, false, false, false);
    tryAll(PermissionFlags.PERM_WRITE_FILES | PermissionFlags.PERM_READ_PROPERTIES, true, true, false);
    tryAll(PermissionFlags.PERM_SOCKET, false, false, true);
    tryAll(PermissionFlags.PERM_ALL, true, true, true);
    // Sandboxed code cannot run code with more permissions than its own.
    assertRefused(() -> uncheck(() -> Sandbox.runWithPerms(PermissionFlags.PERM_READ_FILES,
        (PrivilegedExceptionAction<Object>) () -> Sandbox.runWithPerms(PermissionFlags.PERM_ALL, (PrivilegedExceptionAction<Object>) () -> null))));

    // URL permission has its own flag: PERM_URL_CONNECT lets the check pass, while PERM_READ_FILES
    // alone refuses it.
    Permission url = URLPermissionFactory.newURLPermission("http://127.0.0.1/page", "GET:*");
    Sandbox.runWithPerms(PermissionFlags.PERM_URL_CONNECT,
        (PrivilegedAction<Void>) () -> { System.getSecurityManager().checkPermission(url); return null; });
    assertRefused(() -> Sandbox.runWithPerms(PermissionFlags.PERM_READ_FILES,
        (PrivilegedAction<Void>) () -> { System.getSecurityManager().checkPermission(url); return null; }));
    // runWithPerms decides from permissions only and never consults the checker.
    assertTrue(checker.asked.isEmpty());
  }

  @Test
  public void runWithNoAllOrGivenPerms() throws Exception {
    install(false);
    PrivilegedExceptionAction<String> home = () -> System.getProperty("java.home");
    // With no permissions even a property read is refused; with all permissions it returns the
    // same value as an unsandboxed read.
    assertRefused(() -> uncheck(() -> Sandbox.runWithNoPerms(home)));
    assertEquals(System.getProperty("java.home"), Sandbox.runWithAllPerms(home));
    assertEquals(System.getProperty("java.home"), Sandbox.runWithAllPerms((PrivilegedAction<String>) () -> System.getProperty("java.home")));
    Permissions perms = new Permissions();
    perms.add(new PropertyPermission("java.home", "read"));
    // An explicit Permissions set grants exactly what it holds: reading java.home passes, reading
    // user.home is refused.
    assertEquals(System.getProperty("java.home"), Sandbox.runWithPerms(home, perms));
    assertRefused(() -> uncheck(() -> Sandbox.runWithPerms(() -> System.getProperty("user.home"), perms)));
  }

  @Test
  public void runWithConnectConfirmation() throws Exception {
    install(false);
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      String host = server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
      PrivilegedExceptionAction<Void> connect = () -> {
        new Socket(server.getInetAddress(), server.getLocalPort()).close();
        return null;
      };
      Sandbox.runWithConnectConfirmation("Connect to {0}?", connect);
      // Compared as a set, so the assertion passes however often the same question was recorded:
      // {0} filled with host:port and isSandboxed true.
      assertEquals(Set.of("host " + host + " | Connect to " + host + "? | true"), new HashSet<>(checker.asked));

      // With UntrustChecker declining, the connection is refused with the sandbox's own message
      // naming host and port.
      SecurityChecker.setInstance(new UntrustChecker());
      try {
        Sandbox.runWithConnectConfirmation("Connect to {0}?", connect);
        fail();
      } catch (AccessControlException e) {
        assertEquals("Connection to " + host + " was blocked for security reasons.", e.getMessage());
      }
      try {
        // A message wrapped in << >> is not a prompt: the call is refused, with the inner text as
        // the message and {0} filled in.
        Sandbox.runWithConnectConfirmation("<<No connection to {0}>>", connect);
        fail();
      } catch (AccessControlException e) {
        assertEquals("No connection to " + host, e.getMessage());
      }
    }
  }

  @Test
  public void runWithWriteConfirmation() throws Exception {
    install(false);
    File file = File.createTempFile("sandbox", ".txt");
    file.deleteOnExit();
    PrivilegedExceptionAction<Object> write = () -> Files.write(file.toPath(), new byte[] {1});
    // Allowed: the checker is asked once about the file path, which also fills {0}.
    Sandbox.runWithWriteConfirmation("Write {0}?", write);
    assertEquals(List.of("file " + file.getPath() + " | Write " + file.getPath() + "?"), checker.asked);
    checker.refuse = true;
    try {
      // With refuse set the checker throws, and its message reaches the caller as the
      // AccessControlException message.
      Sandbox.runWithWriteConfirmation("Write {0}?", write);
      fail();
    } catch (AccessControlException e) {
      assertEquals("refused " + file.getPath(), e.getMessage());
    }
    try {
      Sandbox.runWithWriteConfirmation("<<Read only: {0}>>", write);
      fail();
    } catch (AccessControlException e) {
      assertEquals("Read only: " + file.getPath(), e.getMessage());
    }
    // Outside the confirmation nothing is asked.
    Files.write(file.toPath(), new byte[] {2});
    // Two questions only: the allowed write and the refused one. The << >> call and the plain
    // Files.write asked nothing.
    assertEquals(2, checker.asked.size());
  }

  @Test
  public void runWithThreadConfirmation() throws Exception {
    install(false);
    String group = Thread.currentThread().getThreadGroup().getName();
    // Creating a Thread inside the confirmation asks about the current thread group, whose name
    // fills {0}.
    Sandbox.runWithThreadConfirmation("Start a thread in {0}?", () -> new Thread(() -> { }));
    assertEquals(List.of("thread " + group + " | Start a thread in " + group + "?"), checker.asked);
    SecurityChecker.setInstance(new UntrustChecker());
    try {
      Sandbox.runWithThreadConfirmation("Start a thread in {0}?", () -> new Thread(() -> { }));
      fail();
    } catch (AccessControlException e) {
      assertEquals("Thread creation was blocked for security reasons.", e.getMessage());
    }
  }

  @Test
  public void systemPropertyChecker() {
    List<String> checked = new ArrayList<>();
    // The callback sees each PropertyPermission checked while installed; throwing from it refuses
    // System.getProperty, returning normally allows it.
    SandboxSecurityManagerInstaller.installSecurityManager(pp -> {
      if (pp.getName().startsWith("sandbox.test")) {
        checked.add(pp.getName() + " " + pp.getActions());
        if (pp.getName().endsWith("secret")) {
          throw new AccessControlException("secret");
        }
      }
    }, false);
    System.getProperty("sandbox.test.open");
    assertRefused(() -> System.getProperty("sandbox.test.secret"));
    assertEquals(List.of("sandbox.test.open read", "sandbox.test.secret read"), checked);
  }

  @Test
  public void urlPermissionFactory() {
    Permission perm = URLPermissionFactory.newURLPermission("http://example.com/*", "GET");
    assertTrue(perm.implies(URLPermissionFactory.newURLPermission("http://example.com/a", "GET")));
    assertFalse(perm.implies(URLPermissionFactory.newURLPermission("http://example.com/a", "POST")));
    // A string without a scheme yields null rather than an exception.
    assertNull(URLPermissionFactory.newURLPermission("no scheme", "GET"));
  }

  @Test
  public void safeContextAndAlwaysAskURL() throws Exception {
    // With the always-ask flag, a plain URL check outside any confirmation still asks, with a
    // default message and isSandboxed false.
    install(true);
    SecurityManager sm = System.getSecurityManager();
    URLPermission url = new URLPermission("http://example.com/page", "GET:*");
    sm.checkPermission(url);
    // The host is taken from the URL, with http's default port 80 appended.
    assertEquals(List.of("host example.com:80 | The application tried to connect to http://example.com/page. | false"), checker.asked);
    // Inside a safe connect context the same check passes without asking; both overloads are tried
    // and the count stays at 1.
    Sandbox.runInSafeConnectContext((PrivilegedAction<Void>) () -> { sm.checkPermission(url); return null; });
    Sandbox.runInSafeConnectContext((PrivilegedExceptionAction<Void>) () -> { sm.checkPermission(url); return null; });
    assertEquals(1, checker.asked.size());
    checker.refuse = true;
    try {
      sm.checkPermission(url);
      fail();
    } catch (AccessControlException e) {
      assertEquals("refused http://example.com/page", e.getMessage());
    }
  }

  @Test
  public void permissionFlags() {
    // PERM_GENERIC_READ combines file, property and environment reads, but grants no write,
    // delete, URL connect or all-permissions.
    long read = PermissionFlags.PERM_GENERIC_READ;
    assertTrue(PermissionFlags.hasReadFilesPermission(read) && PermissionFlags.hasReadPropertiesPermission(read)
        && PermissionFlags.hasReadEnvironmentPermission(read));
    assertFalse(PermissionFlags.hasWriteFilesPermission(read) || PermissionFlags.hasDeleteFilesPermission(read)
        || PermissionFlags.hasAllPermissions(read) || PermissionFlags.hasURLConnectPermission(read));
    // Each has-method tests only its own bit, so the unset class-loader and property-write bits
    // stay false in the combined flags.
    long flags = PermissionFlags.PERM_SOCKET | PermissionFlags.PERM_MODIFY_THREAD | PermissionFlags.PERM_GET_CLASSLOADER;
    assertTrue(PermissionFlags.hasSocketPermission(flags) && PermissionFlags.hasModifyThreadPermission(flags)
        && PermissionFlags.hasGetClassLoaderPermission(flags));
    assertFalse(PermissionFlags.hasCreateClassLoaderPermission(flags) || PermissionFlags.hasSetContextClassLoaderPermission(flags)
        || PermissionFlags.hasWritePropertiesPermission(flags));
  }
}
