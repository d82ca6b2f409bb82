package ro.dalvetec.security.manager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Policy;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ro.dalvetec.basic.io.FileSystemUtil;

/**
 * <p>
 * Enable/disable the security manager.
 * </p>
 */
public final class SandboxSecurityManagerInstaller {

  /**
   * <p>
   * Wrapper for the policy whos sole purpose is to allow all operations. 
   * </p>
   * <p>
   * In our case the {@link SecurityManager} takes care of the security, not 
   * the {@link Policy}.
   * </p>   
   */
  public static final class OxygenPolicy extends PolicyWrapper {

    /**
     * Constructor.
     * 
     * @param delegate
     *          A delegate to handle the policy refreshes.
     */
    public OxygenPolicy(Policy delegate) {
      super(delegate);
    }

    @Override
    public void refresh() {
      try {
        // Failures are logged and not thrown, so the delegate may keep its previous rules.
        refreshPolicy(delegate);
      } catch (IOException e) {
        LOGGER.error("Error refreshing security policy", e);
      }
    }
  }

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = Logger.getLogger(SandboxSecurityManagerInstaller.class.getName());

  /**
   * <p>
   * Install the {@link SandboxSecurityManager}.
   * </p>
   * 
   * @param propertyChecker The property permission checker.
   * @param alwaysAskURLConfirmation <code>true</code> if HTTP or HTTPS connection URLs are requested to be always confirmed with the user.
   */
  public static void install(SystemPropertyPermissionChecker propertyChecker, boolean alwaysAskURLConfirmation) {
    SecurityManager original = System.getSecurityManager();

    boolean failureCreatingDelegate = false;
    // The policy is replaced only when no manager was installed before; an existing manager keeps
    // its policy.
    if (original == null) {
      try {
        Policy originalPolicy = Policy.getPolicy();
        // The wrapper is in place before the original policy reloads from the allow-all file.
        Policy.setPolicy(new OxygenPolicy(originalPolicy));
        refreshPolicy(originalPolicy);
      } catch (IOException ex) {
        // No manager is installed and securityDisabled stays true. The wrapper policy set above is
        // not undone.
        failureCreatingDelegate = true;

        // Cannot install security manager: for example the temporary directory is not accessible.
        if (LOGGER.isEnabledFor(Level.ERROR)) {
          LOGGER.error("Cannot install security manager. " + ex, ex);
        }
      }
    }

    if (!failureCreatingDelegate) {
      // securityDisabled becomes false only here, after a manager is set.
      System.setSecurityManager(new SandboxSecurityManager(original, propertyChecker, alwaysAskURLConfirmation));
      securityDisabled = false;
    }
  }

  /**
   * Refresh the policy file and refresh the {@link Policy}.
   *
   * @param policy
   *          The policy whose policy file should be refreshed.
   * 
   * @throws IOException
   *           If we cannot refresh the policy file for some reason.
   */
  private static void refreshPolicy(Policy policy) throws IOException {
    // Define a dummy policy that allows all.
    // (in our case the security manager takes care of the security, not the policy).
    String policyString = "grant { permission java.security.AllPermission; };";

    // A null directory makes createTempFile use the system temporary directory.
    File dir = null;

    // Create the directory if it doesn't exist and try to use it for creating the temporary policy file.
    File oxygenTempDir = FileSystemUtil.getOxygenTempDirectory();
    // If the directory is missing and cannot be created, the system temporary directory is used.
    if (oxygenTempDir.exists() || oxygenTempDir.mkdir()) {
      dir = oxygenTempDir;
    }

    // Create a temporary file.
    File policyFile = File.createTempFile("oxy_policy", ".txt", dir);

    try {
      try(OutputStream fos = Files.newOutputStream(policyFile.toPath())) {
        fos.write(policyString.getBytes(StandardCharsets.UTF_8));
      }

      // Set the property to the path of the temp policy file URL.
      System.setProperty("java.security.policy", policyFile.toURI().toURL().toString());
      // The file must exist while refresh reads it; the finally block deletes it right after. The
      // java.security.policy property keeps pointing at the deleted file.
      policy.refresh();
    } finally {
      // Cleanup the temporary policy file.
      try {
        // A failed deletion is only logged and leaves the file on disk.
        Files.delete(policyFile.toPath());
      } catch (IOException e) {
        if (LOGGER.isEnabledFor(Level.WARN)) {
          LOGGER.warn("Could not delete temporary security policy file: " + policyFile, e);
        }
      }
    }
  }

  /**
   * Restore the original security manager and the original Policy wrapped by {@link OxygenPolicy}.
   */
  public static void restore() {
    // Does nothing unless the current manager is a SandboxSecurityManager.
    SecurityManager manager = System.getSecurityManager();
    if (manager instanceof SandboxSecurityManager) {
      // This may be null, in which case no manager is installed after restore.
      SecurityManager original = ((SandboxSecurityManager) manager).getOriginal();

      // Disable security manager.
      System.setSecurityManager(null);

      // Restore Policy and refresh it.
      // The Policy is replaced with an OxygenPolicy only when no security manager was installed before,
      // so we need to check for that.
      Policy policy = Policy.getPolicy();
      // The manager is already cleared at this point, so setPolicy and refresh are not checked by
      // the sandbox.
      if (policy instanceof PolicyWrapper) {
        Policy delegate = ((PolicyWrapper) policy).getDelegate();
        Policy.setPolicy(delegate);
        delegate.refresh();
      }
      
      // Re-enable security manager
      System.setSecurityManager(original);
    }
  }

  /**
   * Hidden constructor, enforces non-instantiability.
   */
  private SandboxSecurityManagerInstaller() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * <p><strong>Caution:</strong> To make a sandbox, this method must be called first.</p>
   */
  public static void installSecurityManager() {
    // No property checker; HTTP and HTTPS URLs always need user confirmation.
    installSecurityManager(null, true);
  }
  
  /**
   * <p><strong>Caution:</strong> To make a sandbox, this method must be called first.</p>
   * 
   * @param propertyChecker The property permission checker or <code>null</code>.
   * @param alwaysAskURLConfirmation <code>true</code> if HTTP or HTTPS connection URLs are requested to be always confirmed with the user.
   */
  public static void installSecurityManager(SystemPropertyPermissionChecker propertyChecker,boolean alwaysAskURLConfirmation) {
    // Boolean.getBoolean is true only when the property equals "true", ignoring case. Then nothing
    // is installed and securityDisabled stays true.
    if (!Boolean.getBoolean("com.oxygenxml.disable.security")) {

      SandboxSecurityManagerInstaller.install(propertyChecker, alwaysAskURLConfirmation);
    }
  }

  public static void restoreSecurityManager() {
    SandboxSecurityManagerInstaller.restore();
  }


  /**
   * Only a successful install sets this to false; restore leaves it unchanged.
   */
  private static boolean securityDisabled = true;

  public static boolean isSecurityDisabled() {
    return securityDisabled;
  }
}
