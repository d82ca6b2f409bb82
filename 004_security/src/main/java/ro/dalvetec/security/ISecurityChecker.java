package ro.dalvetec.security;

/**
 * Interface used to verify whether a file or host is trusted or not.
 */
public interface ISecurityChecker {
  
  /**
   * Verify the write trust on the given file.
   * 
   * @param file the full path to the file
   * @param explainMessage the explanation message to be shown to the user when asking for confirmation
   */
  void verifyFile(String file, String explainMessage) throws UntrustedFileException;
  
  /**
   * Verify the connect permission.
   * 
   * @param hostName the host name (globbing).
   * @param explainMessage the explanation message to be shown to the user when asking for
   * confirmation.
   * @param isSandboxed <code>true</code> if the code is running in a Sandbox, <code>false</code>
   * otherwise.
   * @throws UntrustedHostException if the host is not trusted.
   */
  void verifyHost(String hostName, String explainMessage, boolean isSandboxed) throws UntrustedHostException;
  
  /**
   * Verify the create new THread permission.
   * 
   * @param threadName the name of the new Thread to be created
   * @param explainMessage the explanation message to be shown to the user when asking for confirmation
   */
  void verifyThread(String threadName, String explainMessage) throws UntrustedThreadException;
}
