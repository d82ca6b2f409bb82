package ro.dalvetec.jfx;

/**
 * Retina display information for the JavaFX components.
 */
public class RetinaInfo {

  /**
   * The index of the screen.
   */
  private final int screenIndex;

  /**
   * The scale factor of the screen, 1 when it is not a Retina display.
   */
  private final int scaleFactor;

  /**
   * Constructor.
   * 
   * @param screenIndex The index of the screen.
   * @param scaleFactor The scale factor of the screen, 1 when it is not a Retina display.
   */
  public RetinaInfo(int screenIndex, int scaleFactor) {
    this.screenIndex = screenIndex;
    this.scaleFactor = scaleFactor;
  }
}
