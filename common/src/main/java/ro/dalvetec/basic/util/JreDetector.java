package ro.dalvetec.basic.util;

/**
 * Detects the running Java runtime.
 */
public final class JreDetector {

  /**
   * Private constructor to overcome the initialization of the utility class.
   */
  private JreDetector() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @return <code>true</code> if the running Java is 1.8 or newer.
   */
  public static boolean isJRE18OrGreater() {
    String version = System.getProperty("java.specification.version");
    return !version.startsWith("1.") || Integer.parseInt(version.substring(2)) >= 8;
  }
}
