package ro.dalvetec.net;

/**
 * Checks the Internet availability.
 */
public interface InternetConnectionChecker {

  /**
   * @return <code>true</code> if the Internet can be reached.
   */
  boolean isEthernetReachable();
}
