/*
 * Refuses every request it is asked to judge: each of its three verification methods throws
 * unconditionally, so no file access, host connection or thread creation ever passes, whatever
 * explanation the caller supplies.
 */
package ro.dalvetec.security;

/**
 * Reject everything class checker.
 */
public class UntrustChecker extends AbstractInteractiveChecker{ 
  /**
   * @see ro.dalvetec.security.AbstractInteractiveChecker#verifyFile(java.lang.String, java.lang.String)
   */
  @Override
  public void verifyFile(String file, String explainMessage)
      throws UntrustedFileException {
    // The explanation argument is ignored and the message names only the file.
    throw new UntrustedFileException("User rejected access to " + file);
  }
  
  /**
   * @see ro.dalvetec.security.AbstractInteractiveChecker#verifyHost(java.lang.String, java.lang.String)
   */
  @Override
  public void verifyHost(String hostName, String explain)
      throws UntrustedHostException {
    // Thrown before any lookup, so the host name serves only as message text.
    throw new UntrustedHostException("User reject connection to " + hostName);
  }

  /**
   * @see ro.dalvetec.security.AbstractInteractiveChecker#verifyThread(java.lang.String, java.lang.String)
   */
  @Override
  public void verifyThread(String threadName, String explain)
      throws UntrustedThreadException {
    // Unlike the other two messages, this one carries no thread name.
    throw new UntrustedThreadException("User reject thread creation.");
  }

}
