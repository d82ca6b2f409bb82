package ro.dalvetec.security;

/**
 * Use this security checker to allow access to all files or hosts.
 *
 */
public class TrustAllChecker implements ISecurityChecker {

  /**
   * @see ro.dalvetec.security.ISecurityChecker#verifyFile(java.lang.String, java.lang.String)
   */
  @Override
  public void verifyFile(String file, String explainMessage) throws UntrustedFileException {
    
  }

  /**
   * @see ro.dalvetec.security.ISecurityChecker#verifyHost(java.lang.String, java.lang.String, boolean)
   */
  @Override
  public void verifyHost(String hostName, String explainMessage, boolean isSandboxed) throws UntrustedHostException {
  }
  
  /**
   * 
   * @see ro.dalvetec.security.ISecurityChecker#verifyThread(java.lang.String, java.lang.String)
   */
  @Override
  public void verifyThread(String threadName, String explainMessage) throws UntrustedThreadException {
  }
}
