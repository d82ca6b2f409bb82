package ro.dalvetec.jfx.media;

/**
 * Notified about the errors of a JavaFX component.
 */
public interface ErrorHandler {

  /**
   * An error occurred.
   * 
   * @param message A message explaining the error.
   */
  void error(String message);
}
