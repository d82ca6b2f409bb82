package ro.dalvetec.security;

/**
 * Used to verify whether a file or host is trusted or not.
 */
public final class SecurityChecker {
  /**
   * Private constructor to overcome the initialization of the utility class. 
   */
  private SecurityChecker() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Storing the singleton instance.
   */
  private static ISecurityChecker instance = new UntrustChecker();

  /**
   * Gets the singleton instance of the security checker.
   * 
   * @return the singleton instance.
   */
  public static ISecurityChecker getInstance() {
    return instance;
  }

  /**
   * @param instance the instance to set
   */
  public static void setInstance(ISecurityChecker instance) {
    SecurityChecker.instance = instance;
  }
}
