package ro.dalvetec.security.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Policy;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.io.FileSystemUtil;

/**
 * Utility class to install a security manager.
 *
 */
public class SandboxSecurityManagerInstaller {

  /**
   * On refresh this policy writes a temporary policy file granting AllPermission for every code source
   * and refreshes the wrapped policy. All the other method calls are delegated to the wrapped policy.
   */
  public static final class OxygenPolicy extends PolicyWrapper {
    public OxygenPolicy(Policy delegate) {
      super(delegate);
    }

    @Override
    public void refresh() {
      try {
        // The policy file is deleted after each refresh, so every refresh must write a new one.
        refreshPolicy(delegate);
      } catch (IOException e) {
        logger.error("Error refreshing security policy", e);
      }
    }
  }

  
	/**
	 * Logger for logging.
	 */
  private static final Logger logger = Logger.getLogger(SandboxSecurityManagerInstaller.class.getName());

  /**
   * Install a {@code SandboxSecurityManager}, wrapping any existing security manager.
   * If there is no existing security manager, the policy is wrapped and refreshed first.
   *
   * @param propertyChecker Property checker for access to system properties
   */
  public static void install(SystemPropertyPermissionChecker propertyChecker) {
    // An existing manager is wrapped as is. The policy is replaced only when there is none.
    SecurityManager delegate = System.getSecurityManager();
    boolean failureCreatingDelegate = false; 
    if (delegate == null) {
      try {
        Policy originalPolicy = Policy.getPolicy();
        Policy.setPolicy(new OxygenPolicy(originalPolicy));
        // The refreshed policy grants AllPermission to all code, so with the default delegate,
        // denials come only from the sandbox checks.
        refreshPolicy(originalPolicy);
      } catch (IOException ex) {
        // If the policy file cannot be written, log the error and continue without a security manager
    	failureCreatingDelegate = true;
        logger.error("Cannot install security manager. " + ex, ex);
      }
    }
    
    if(!failureCreatingDelegate){
      System.setSecurityManager(new SandboxSecurityManager(delegate, propertyChecker));
      securityDisabled = false;
    }
  }
  
  /**
   * Refresh the current policy.
   * 
   * @param policy The policy to refresh.
   * 
   * @throws IOException If there is any problem when writing the policy file.
   */
  private static void refreshPolicy(Policy policy) throws IOException {
  	// A grant without a codeBase applies to every code source.
  	String policyString = "grant { permission java.security.AllPermission; };";
  	File dir = null;
  	File oxygenTempDir = FileSystemUtil.getOxygenTempDirectory();
  	// If the directory cannot be created, dir stays null and createTempFile uses the default
  	// temporary directory.
  	if (oxygenTempDir.exists() || oxygenTempDir.mkdir()) {
  		dir = oxygenTempDir;
  	}
  	
  	File policyFile = File.createTempFile("oxy_policy", ".txt", dir);
  	try {
  		FileOutputStream fos = new FileOutputStream(policyFile);
  		try {
  			fos.write(policyString.getBytes("UTF-8"));
  		} finally {
  			fos.close();
  		}
  		System.setProperty("java.security.policy", policyFile.toURI().toURL().toString());
  		policy.refresh();
  	}finally {
  		// Deletion happens even if writing or refreshing fails. The system property still names
  		// the deleted file afterwards.
  		boolean deleted = policyFile.delete();
  		if (!deleted) {
  			logger.warn("Could not delete temporary security policy file: " + policyFile);
  		}
  	}
  }

  /**
   * Restore the original security manager
   */
  public static void restore() {
    SecurityManager manager = System.getSecurityManager();

    if (manager instanceof SandboxSecurityManager){
      SecurityManager original = ((SandboxSecurityManager)manager).getOriginal();
      // The manager is cleared first so Policy.setPolicy below is not itself subject to permission
      // checks.
      System.setSecurityManager(null);
      Policy policy = Policy.getPolicy();
      if (policy instanceof PolicyWrapper) {
        Policy delegate =((PolicyWrapper) policy).getDelegate();
        Policy.setPolicy(delegate);
        delegate.refresh();
      }
      System.setSecurityManager(original);
    }
  }

  /**
   * Install a {@link SandboxSecurityManager}. <p>
   *   Note: use the system property {@code com.oxygenxml.disable.security} set to {@code true} to disable the security manager.
   * <p>
   */
  public static void installSecurityManager() {
	  installSecurityManager(null);
  }
  
  /**
   * Install a {@link SandboxSecurityManager}. <p>
   *   Note: use the system property {@code com.oxygenxml.disable.security} set to {@code true} to disable the security manager.
   * <p>
   *
   * @param propertyChecker Property checker for access to system properties
   */
  public static void installSecurityManager(SystemPropertyPermissionChecker propertyChecker) {
	// When this property is "true", nothing is installed and isSecurityDisabled() keeps returning
	// true.
	if ("true".equalsIgnoreCase(System.getProperty("com.oxygenxml.disable.security"))) {
      return;
    }
    install(propertyChecker);
  }


  /**
   * Restore the old security manager
   */
  public static void restoreSecurityManager() {
    restore();
  }
  
  /**
   * Security disabled
   */
  private static boolean securityDisabled = true;

  /**
   * Returns true if the security manager is disabled.
   *
   * @return <code>true</code> if the security manager is disabled.
   */
  public static boolean isSecurityDisabled() {
    return securityDisabled;
  }

}
