package ro.dalvetec.jfx;

/**
 * Generic exception thrown by the common JFX API, calling the API when JFX is
 * not available etc.
 */
public class JFXException extends Exception {
	
  /**
   * Exception with a simple message.
   * 
   * @param message The message
   */
  public JFXException(String message) {
    super(message);
  }
  
  /**
   * Exception with a message and the cause.
   * 
   * @param message The exception message.
   * @param exception The cause exception.
   */
  public JFXException(String message, Exception exception) {
    super(message, exception);
  }

  /**
   * Exception with a message and the cause.
   * 
   * @param message The exception message.
   * @param throwable The cause.
   */
  public JFXException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
