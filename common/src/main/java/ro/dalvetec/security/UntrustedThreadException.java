package ro.dalvetec.security;

import java.io.IOException;

/**
 * Exception thrown when thread is not trusted.
 */
public class UntrustedThreadException extends IOException {

  /**
   * Constructs an <code>UntrustedThreadException</code> with the specified detail message. 
   * 
   * @param message locale message explaining why the thread is untrusted
   */
  public UntrustedThreadException(String message) {
    super(message);
  }

}
