package ro.dalvetec.security;

/**
 * An abstract interactive checker which is able to intercept trusted and
 * untrusted future actions.
 */
public abstract class AbstractInteractiveChecker {
  /** Default checker - blocks everything */
  private static AbstractInteractiveChecker instance = new UntrustChecker();

  
  /**
   * Return the host checker instance which is used. 
   * @return The instance.
   */
  public static AbstractInteractiveChecker getInstance() {
    // Sandbox calls this at every confirmation, so a checker set later takes effect from the next
    // check.
    return instance;
  }

  /**
   * Set the host checker.
   * @param instance The instance to set.
   */
  public static void setInstance(AbstractInteractiveChecker instance) {
    // One checker serves every thread. A check already in progress keeps the instance it fetched,
    // and the next check uses the new one.
    AbstractInteractiveChecker.instance = instance;
  }

  /**
   * Verify if the host is trusted.
   * @param hostName The host name.
   * @param explain Human readable useful message to explain context
   * @throws UntrustedHostException User refusal.
   */
  public abstract void verifyHost(String hostName, String explain) throws UntrustedHostException;
  
  /**
   * Verify if the file is trusted.
   * @param file The file.
   * @param message Human readable message to explain context
   * @throws UntrustedFileException User refusal.
   */
  public abstract void verifyFile(String file, String message) throws UntrustedFileException;

  /**
   * Verify if the thread is trusted.
   * @param threadName The thread.
   * @param message Human readable message to explain context
   * @throws UntrustedThreadException User refusal.
   */
  public abstract void verifyThread(String threadName, String message) throws UntrustedThreadException;
}
