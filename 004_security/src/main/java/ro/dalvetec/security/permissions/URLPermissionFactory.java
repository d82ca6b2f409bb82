package ro.dalvetec.security.permissions;

import java.security.Permission;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.util.java.JavaVersion;
import ro.dalvetec.security.manager.URLPermission;

/**
 * <p>Helper class for obtaining new instances for URLPermission class.</p>
 */
public final class URLPermissionFactory {
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = Logger.getLogger(URLPermissionFactory.class.getName());
  
  /**
   * Hidden constructor, enforces non-instantiability.
   */
  private URLPermissionFactory() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Tries to get an instance using the best available technique, with the best interface.
   * 
   * @param url
   *          The url in string format to grant permission to. (ex.: https://example.com)
   * @param actions
   *          The actions to execute for the URL. (ex.: GET,POST)
   *          
   * @return The permission for the given URL or <code>null</code>.
   */
  public static Permission newURLPermission(String url, String actions) {
    Permission perm = null;
    // On Java 12 or newer, the platform java.net.URLPermission is tried first.
    if (JavaVersion.V_12.isCurrentVersionOrNewer()) {
      perm = newURLPermissionFromJava18OrGreater(url, actions);
    }
    
    // Falls back to the own URLPermission when the platform class was not tried or rejected the
    // arguments.
    if (perm == null) {
      try {
        // Fall back to Oxygen's URLPermission
        perm = new URLPermission(url, actions);
      } catch (IllegalArgumentException e) {
        // When both reject the arguments, null is returned, so callers must handle null.
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(e, e);
        }
      }
    }
    return perm;
  }

  /**
   * Tries to create a new URLPermission instance from the java.net package.
   * 
   * @param url
   *          The url in string format to grant permission to. (ex.: https://example.com)
   * @param actions
   *          The actions to execute for the URL. (ex.: GET,POST)
   *          
   * @return The java.net.URLPermission instance for the given URL or <code>null</code>.
   */
  /* package */ static Permission newURLPermissionFromJava18OrGreater(String url, String actions) {
    Permission perm = null;

    // Both invalid arguments and security refusals yield null, so the caller can fall back.
    try {
      // Match the Oxygen's URLPermission signature
      perm = new java.net.URLPermission(url, actions);
    } catch (IllegalArgumentException | SecurityException e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(e, e);
      }
    }

    return perm;
  }

}
