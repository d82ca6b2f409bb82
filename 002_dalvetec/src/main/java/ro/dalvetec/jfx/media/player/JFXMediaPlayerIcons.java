package ro.dalvetec.jfx.media.player;

import javafx.scene.image.Image;

/**
 * Icons of the JavaFX media components.
 */
public class JFXMediaPlayerIcons {

  /**
   * Private constructor for the utility class.
   */
  private JFXMediaPlayerIcons() {
  }

  /**
   * Load an image from the resources.
   * 
   * @param imagePath The path of the image in the resources (ex.: /images/Embed_Failed.png).
   * 
   * @return The image.
   */
  public static Image getImage(String imagePath) {
    return new Image(JFXMediaPlayerIcons.class.getResource(imagePath).toExternalForm());
  }
}
