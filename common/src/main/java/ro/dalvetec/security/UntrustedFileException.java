package ro.dalvetec.security;

/**
 * Exception thrown when file is not trusted.
 */
public class UntrustedFileException extends Exception {

  /**
   * Constructs an <code>UntrustedFileException</code> with the specified detail message. 
   * 
   * @param message locale message explaining why the file is untrusted
   */
  public UntrustedFileException(String message) {
    super(message);
  }
}
