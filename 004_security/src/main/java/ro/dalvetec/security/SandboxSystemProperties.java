package ro.dalvetec.security;

/**
 * System properties used by the sandbox.
 */
public final class SandboxSystemProperties {
  /**
   * System property to disable the security checks. 
   */
  public static final String COM_OXYGENXML_DISABLE_SECURITY = "com.oxygenxml.disable.security";
  
  /**
   * Private constructor to overcome the initialization of the utility class.
   */
  private SandboxSystemProperties() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
