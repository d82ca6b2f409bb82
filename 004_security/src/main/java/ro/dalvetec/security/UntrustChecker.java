package ro.dalvetec.security;

/**
 * Use this security checker to restrict access to all files or hosts.
 *
 */
public class UntrustChecker implements ISecurityChecker {

  /**
   * Restrict access to all files.
   * 
   * @see ro.dalvetec.security.ISecurityChecker#verifyFile(java.lang.String,
   * java.lang.String)
   */
  @Override
  public void verifyFile(String file, String explainMessage) throws UntrustedFileException {
    throw new UntrustedFileException("Writing to file " + file
        + " was blocked for security reasons.");
  }

  /**
   * Restrict access to all hosts.
   * 
   * @see ro.dalvetec.security.ISecurityChecker#verifyHost(java.lang.String,
   * java.lang.String, boolean)
   */
  @Override
  public void verifyHost(String hostName, String explainMessage, boolean isSandboxed)
      throws UntrustedHostException {
    throw new UntrustedHostException("Connection to {0}"
        + " was blocked for security reasons.");
  }

  /**
   * @see ro.dalvetec.security.ISecurityChecker#verifyThread(java.lang.String,
   * java.lang.String)
   */
  @Override
  public void verifyThread(String threadName, String explainMessage) throws UntrustedThreadException {
    throw new UntrustedThreadException("Thread creation was blocked for security reasons.");
  }
}
