/*
 * Exercises the sandbox with JUnit. Each test installs the sandbox security manager with a
 * recording checker registered through AbstractInteractiveChecker.setInstance. It then runs
 * actions through Sandbox under permission flags, explicit permission sets or confirmation
 * prompts, and asserts which actions are refused, what the checker was asked and the text of each
 * refusal. The @After method uninstalls the manager and resets the checker so no test inherits
 * another's state. Refusals must surface as unchecked SecurityException; checked exceptions are
 * wrapped by uncheck so they fail the test instead.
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
  static class RecordingChecker extends AbstractInteractiveChecker {
    /**
     * Each question in order as "kind subject | message", so tests can compare the exact prompt
     * that the sandbox built.
     */
    final List<String> asked = new ArrayList<>();
    /**
     * When set, each verify call records the question and then throws, standing in for a user who
     * declines.
     */
    boolean refuse;

    @Override
    public void verifyFile(String file, String explainMessage) throws UntrustedFileException {
      asked.add("file " + file + " | " + explainMessage);
      if (refuse) throw new UntrustedFileException("refused " + file);
    }

    @Override
    public void verifyHost(String hostName, String explainMessage) throws UntrustedHostException {
      asked.add("host " + hostName + " | " + explainMessage);
      if (refuse) throw new UntrustedHostException("refused " + hostName);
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
   * The checker must be registered before installing; null passes no system-property callback,
   * unlike systemPropertyChecker.
   */
  private void install() {
    AbstractInteractiveChecker.setInstance(checker);
    SandboxSecurityManagerInstaller.installSecurityManager(null);
  }

  @After
  public void restore() {
    // Runs after every test, failed ones included, so the sandbox manager is never left installed
    // for the next test.
    SandboxSecurityManagerInstaller.restoreSecurityManager();
    AbstractInteractiveChecker.setInstance(new UntrustChecker());
  }

  /**
   * Only SecurityException, AccessControlException included, counts as a refusal. Normal
   * completion fails, and any other exception, such as uncheck's IllegalStateException, fails the
   * test.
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
    // With this property set, install must leave no security manager and report security disabled;
    // finally clears it so the next install really installs.
    System.setProperty("com.oxygenxml.disable.security", "true");
    try {
      SandboxSecurityManagerInstaller.installSecurityManager();
      assertNull(System.getSecurityManager());
      assertTrue(SandboxSecurityManagerInstaller.isSecurityDisabled());
    } finally {
      System.clearProperty("com.oxygenxml.disable.security");
    }
    SandboxSecurityManagerInstaller.installSecurityManager();
    // Install replaces both the security manager and the global Policy; restore must put back the
    // same Policy object saved above.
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
      // Parallel to actions. The read at index 0 is expected to pass for any flags; e.g.
      // PERM_SOCKET with (false, false, true) expects read and connect to pass and write and
      // property to be refused.
      boolean[] allowed = {true, write, property, socket};
      for (int i = 0; i < actions.size(); i++) {
        PrivilegedAction<Object> action = actions.get(i);
        // The same action adapted to the exception-throwing overload, so both runWithPerms
        // variants face identical flags.
        PrivilegedExceptionAction<Object> exceptionAction = action::run;
        if (allowed[i]) {
          Sandbox.runWithPerms(flags, action);
          Sandbox.runWithPerms(flags, exceptionAction);
        } else {
          assertRefused(() -> Sandbox.runWithPerms(flags, action));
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
    install();
    // Each call passes the flags, then whether write, property read and socket connect should
    // succeed; e.g. WRITE_FILES | READ_PROPERTIES allows the first two only.
    tryAll(Sandbox.PERM_READ_FILES, false, false, false);
    tryAll(Sandbox.PERM_WRITE_FILES | Sandbox.PERM_READ_PROPERTIES, true, true, false);
    tryAll(Sandbox.PERM_SOCKET, false, false, true);
    tryAll(Sandbox.PERM_ALL, true, true, true);
    // Sandboxed code cannot run code with more permissions than its own.
    assertRefused(() -> uncheck(() -> Sandbox.runWithPerms(Sandbox.PERM_READ_FILES,
        (PrivilegedExceptionAction<Object>) () -> Sandbox.runWithPerms(Sandbox.PERM_ALL, (PrivilegedExceptionAction<Object>) () -> null))));

    // URL permission has its own flag: PERM_URL_CONNECT lets the check pass, PERM_READ_FILES alone
    // refuses it.
    Permission url = URLPermissionFactory.newURLPermission("http://127.0.0.1/page", "GET:*");
    Sandbox.runWithPerms(Sandbox.PERM_URL_CONNECT,
        (PrivilegedAction<Void>) () -> { System.getSecurityManager().checkPermission(url); return null; });
    assertRefused(() -> Sandbox.runWithPerms(Sandbox.PERM_READ_FILES,
        (PrivilegedAction<Void>) () -> { System.getSecurityManager().checkPermission(url); return null; }));
    // runWithPerms decides from permissions only and never asks the checker.
    assertTrue(checker.asked.isEmpty());
  }

  @Test
  public void runWithNoAllOrGivenPerms() throws Exception {
    install();
    PrivilegedExceptionAction<String> home = () -> System.getProperty("java.home");
    // With no permissions even a property read is refused; with all permissions it returns the
    // same value as an unsandboxed read.
    assertRefused(() -> uncheck(() -> Sandbox.runWithNoPerms(home)));
    assertEquals(System.getProperty("java.home"), Sandbox.runWithAllPerms(home));
    assertEquals(System.getProperty("java.home"), Sandbox.runWithAllPerms((PrivilegedAction<String>) () -> System.getProperty("java.home")));
    Permissions perms = new Permissions();
    perms.add(new PropertyPermission("java.home", "read"));
    // An explicit Permissions set grants exactly what it holds: java.home can be read, user.home
    // cannot.
    assertEquals(System.getProperty("java.home"), Sandbox.runWithPerms(home, perms));
    assertRefused(() -> uncheck(() -> Sandbox.runWithPerms(() -> System.getProperty("user.home"), perms)));
  }

  @Test
  public void runWithConnectConfirmation() throws Exception {
    install();
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      String host = server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
      PrivilegedExceptionAction<Void> connect = () -> {
        new Socket(server.getInetAddress(), server.getLocalPort()).close();
        return null;
      };
      Sandbox.runWithConnectConfirmation("Connect to {0}?", connect);
      // Compared as a set, so the assertion passes however often this one question was recorded,
      // with {0} filled by address and port.
      assertEquals(Set.of("host " + host + " | Connect to " + host + "?"), new HashSet<>(checker.asked));

      AbstractInteractiveChecker.setInstance(new UntrustChecker());
      try {
        Sandbox.runWithConnectConfirmation("Connect to {0}?", connect);
        fail();
      } catch (AccessControlException e) {
        // The rejection uses the sandbox's own text, naming only the address without the port.
        assertEquals("User rejected connection to " + server.getInetAddress().getHostAddress(), e.getMessage());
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
    install();
    File file = File.createTempFile("sandbox", ".txt");
    file.deleteOnExit();
    PrivilegedExceptionAction<Object> write = () -> Files.write(file.toPath(), new byte[] {1});
    Sandbox.runWithWriteConfirmation("Write {0}?", write);
    assertEquals(List.of("file " + file.getPath() + " | Write " + file.getPath() + "?"), checker.asked);
    checker.refuse = true;
    try {
      Sandbox.runWithWriteConfirmation("Write {0}?", write);
      fail();
    } catch (AccessControlException e) {
      // The checker's own "refused ..." message is not used; the caller gets the sandbox's fixed
      // rejection text with the path.
      assertEquals("User rejected writing to " + file.getPath(), e.getMessage());
    }
    try {
      Sandbox.runWithWriteConfirmation("<<Read only: {0}>>", write);
      fail();
    } catch (AccessControlException e) {
      assertEquals("Read only: " + file.getPath(), e.getMessage());
    }
    try {
      // An unclosed << is handled the same way: the prefix is dropped and the rest becomes the
      // refusal message without asking.
      Sandbox.runWithWriteConfirmation("<<Read only", write);
      fail();
    } catch (AccessControlException e) {
      assertEquals("Read only", e.getMessage());
    }
    // Outside the confirmation nothing is asked.
    Files.write(file.toPath(), new byte[] {2});
    // Two questions only: the allowed write and the refused one. Neither << call nor the plain
    // Files.write asked.
    assertEquals(2, checker.asked.size());
  }

  @Test
  public void runWithThreadConfirmation() throws Exception {
    install();
    String group = Thread.currentThread().getThreadGroup().getName();
    // Creating a Thread inside the confirmation asks about the current thread group, whose name
    // fills {0}.
    Sandbox.runWithThreadConfirmation("Start a thread in {0}?", () -> new Thread(() -> { }));
    assertEquals(List.of("thread " + group + " | Start a thread in " + group + "?"), checker.asked);
    AbstractInteractiveChecker.setInstance(new UntrustChecker());
    try {
      Sandbox.runWithThreadConfirmation("Start a thread in {0}?", () -> new Thread(() -> { }));
      fail();
    } catch (AccessControlException e) {
      // The rejection message ends with the ThreadGroup's toString, not just its name.
      assertEquals("User rejected thread creation in group: " + Thread.currentThread().getThreadGroup(), e.getMessage());
    }
  }

  @Test
  public void systemPropertyChecker() {
    List<String> checked = new ArrayList<>();
    // The callback sees each PropertyPermission checked while installed; throwing refuses
    // System.getProperty, returning normally allows it.
    SandboxSecurityManagerInstaller.installSecurityManager(pp -> {
      if (pp.getName().startsWith("sandbox.test")) {
        checked.add(pp.getName() + " " + pp.getActions());
        if (pp.getName().endsWith("secret")) {
          throw new AccessControlException("secret");
        }
      }
    });
    System.getProperty("sandbox.test.open");
    assertRefused(() -> System.getProperty("sandbox.test.secret"));
    assertEquals(List.of("sandbox.test.open read", "sandbox.test.secret read"), checked);
  }

  @Test
  public void urlPermissionFactory() {
    Permission perm = URLPermissionFactory.newURLPermission("http://example.com/*", "GET");
    assertTrue(perm instanceof java.net.URLPermission);
    assertTrue(perm.implies(new java.net.URLPermission("http://example.com/a", "GET")));
    assertFalse(perm.implies(new java.net.URLPermission("http://example.com/a", "POST")));
    // A string without a scheme yields null rather than an exception.
    assertNull(URLPermissionFactory.newURLPermission("no scheme", "GET"));
  }

  @Test
  public void urlConfirmation() throws Exception {
    install();
    SecurityManager sm = System.getSecurityManager();
    URLPermission url = new URLPermission("http://example.com/page", "GET:*");
    sm.checkPermission(url);
    // Outside a confirmation, a plain URL check passes without asking the checker.
    assertTrue(checker.asked.isEmpty());
    Sandbox.runWithConnectConfirmation("Open {0}?", () -> { sm.checkPermission(url); return null; });
    // Inside a connect confirmation the URL check asks, with {0} filled by the host and http's
    // default port 80.
    assertEquals(List.of("host example.com:80 | Open example.com:80?"), checker.asked);
    checker.refuse = true;
    try {
      Sandbox.runWithConnectConfirmation("Open {0}?", () -> { sm.checkPermission(url); return null; });
      fail();
    } catch (AccessControlException e) {
      // The refusal names the full URL in the sandbox's own text, not the checker's message.
      assertEquals("User rejected URL connect to http://example.com/page", e.getMessage());
    }
  }
}
