package ro.dalvetec.security;

import java.io.IOException;

/**
 * Exception thrown when host is not trusted.
 */
public class UntrustedHostException extends IOException {
  
  /**
   * Constructs an <code>UntrustedHostException</code> with the specified detail message. 
   * 
   * @param message locale message explaining why the host is untrusted
   */
  public UntrustedHostException(String message) {
    super(message);
  }
}
