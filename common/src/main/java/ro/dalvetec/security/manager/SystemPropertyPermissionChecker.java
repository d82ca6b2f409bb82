package ro.dalvetec.security.manager;

import java.util.PropertyPermission;

/**
 * Interface used to check access to system properties.
 */
public interface SystemPropertyPermissionChecker {
  /**
   * Check access to a system property.
   * @param pp The requested property permission.
   */
  void checkProperty(PropertyPermission pp);
}
