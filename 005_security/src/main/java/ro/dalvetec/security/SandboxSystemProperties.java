package ro.dalvetec.security;

/**
 * Additional security settings available as system properties.
 */
public interface SandboxSystemProperties {

  /**
   * Disable the configured sandbox. If this property is set the sandbox is not activated.
   */
  public static final String COM_OXYGENXML_DISABLE_SECURITY = "com.oxygenxml.disable.security";

}
