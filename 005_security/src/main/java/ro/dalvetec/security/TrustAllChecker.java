package ro.dalvetec.security;

/**
 * Trust everything.
 */
public class TrustAllChecker extends AbstractInteractiveChecker {
  /**
   * @see ro.dalvetec.security.AbstractInteractiveChecker#verifyFile(java.lang.String, java.lang.String)
   */
  @Override
  public void verifyFile(String file, String explainMessage) throws UntrustedFileException {
  }

  /**
   * @see ro.dalvetec.security.AbstractInteractiveChecker#verifyHost(java.lang.String, java.lang.String)
   */
  @Override
  public void verifyHost(String hostName, String explain) throws UntrustedHostException {
  }

  /**
   * @see ro.dalvetec.security.AbstractInteractiveChecker#verifyThread(java.lang.String, java.lang.String)
   */
  @Override
  public void verifyThread(String threadName, String explain) throws UntrustedThreadException {
  }
}
