package ro.dalvetec.security;

import java.io.IOException;
import java.text.MessageFormat;

/** 
 * Exception thrown when a connection is attempted to a host that is not trusted.
 * 
 */
public class UntrustedHostException extends IOException {
  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = 1931817014825106244L;
  
  /**
   * The message template.
   */
  private final String messagePattern;

  /**
   * Constructor.
   * 
   * @param messagePattern The message pattern.
   */
  public UntrustedHostException(String messagePattern) {
    super("Connection was rejected");
    this.messagePattern = messagePattern;
  }

  /**
   * Formats the message pattern with the given URL or host.
   * 
   * @param urlOrHost The URL or host.
   * @return the formatted message.
   */
  public String getMessage(String urlOrHost) {
    return MessageFormat.format(messagePattern, urlOrHost);
  }
}
