package ro.dalvetec.jfx.media;

import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * A JavaFX component (media player or browser) embedded in Swing.
 */
public interface JFXComponent {

  /**
   * Get the Swing component that shows the JavaFX content.
   * 
   * @param allocation The space allocation.
   * 
   * @return The Swing component.
   */
  JComponent getSwingComponent(Rectangle allocation);

  /**
   * The component is no longer shown: stop what it plays.
   */
  void deactivate();

  /**
   * Dispose the used resources.
   */
  void dispose();
}
