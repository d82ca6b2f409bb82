package ro.dalvetec.jfx;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.apache.log4j.Logger;

import ro.dalvetec.jfx.media.player.JFXMediaPlayerIcons;

/**
 * Util methods.
 */
public class JFXUtil {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(JFXUtil.class.getName());

  /**
   * Flag, <code>true</code> if already initialized.
   */
  private static boolean fxInit = false;

  /**
   * Initialize the Java FX the first time.
   */
  public static void init() {
    if (!fxInit) {
      fxInit = true;
      // Keeps the JavaFX runtime alive after its last window closes. Only the first call does
      // this.
      Platform.setImplicitExit(false);
    }
  }

  /**
   * Creates an error scene with a message.
   * 
   * @param errorMessage The error message.
   * 
   * @return The create scene.
   */
  public static Scene createErrorScene(final String errorMessage) {
    Pane pane = new Pane();
    HBox errorBox = createErrorBox(errorMessage, "/images/Embed_Failed.png");
    pane.getChildren().add(errorBox);
    return new Scene(pane);
  }
  
  /**
   * Create an error box.
   * 
   * @param errorMessage The error message.
   * @param imagePath The image to display.
   * 
   * @return The error box.
   */
  public static HBox createErrorBox(final String errorMessage, String imagePath) {
    // The 12 is the horizontal gap between the image and the label.
    HBox errorBox = new HBox(12);
    Label label = new Label(errorMessage);
    label.setWrapText(true);
    label.setTooltip(new Tooltip(errorMessage));
    // Insets: top 5, right 15, bottom 5, left 15.
    errorBox.setPadding(new Insets(5, 15, 5, 15));
    errorBox.setAlignment(Pos.CENTER);
    errorBox.getChildren().add(new ImageView(JFXMediaPlayerIcons.getImage(imagePath)));
    errorBox.getChildren().add(label);
    return errorBox;
  }

  /**
   * Retina info to set to this JFX component.
   */
  private static RetinaInfo retinaInfo = new RetinaInfo(0, 1);

  /**
   * Get the current retina info.
   * 
   * @return the retinaInfo
   */
  public static RetinaInfo getRetinaInfo() {
    return retinaInfo;
  }

  /**
   * Set the retina info.
   * 
   * @param retinaInfo the retinaInfo to set
   */
  public static void setRetinaInfo(RetinaInfo retinaInfo) {
    JFXUtil.retinaInfo = retinaInfo;
  }

  /**
   * Run the runnable on the correct JavaFX thread.
   * 
   * @param r Runnable.
   */
  public static void runLater(Runnable r) {
    Platform.runLater(r);
  }

  /**
   * If you are on standard JFX thread, run directly.
   * 
   * @param r the runnable.
   */
  public static void runNowOrLater(Runnable r) {
    // Runs synchronously when already on the JavaFX thread, so the work happens before the caller
    // continues. Otherwise it is queued.
    if (Platform.isFxApplicationThread()) {
      r.run();
    } else {
      Platform.runLater(r);
    }
  }
  
  /**
   * Cached JavaFX availability, <code>null</code> until checked.
   */
  private static Boolean jfxAvailable  = null;

  /**
   * The reason JavaFX could not be loaded.
   */
  private static Throwable jfxNotAvailableException;
  /**
   * Check if JFX is available. If not available then throw Exception and let the
   * implementer know.
   * 
   * @throws JFXException JFX is not available.
   */
  public static void lazyInitJFXIfAvailableAndNotInitialized() throws JFXException {
    if (isJavaFXAvailable()) {
      init();
    } else {
      // The cause can be null when availability was turned off by preloadJavaFx rather than by the
      // class lookup.
      throw new JFXException("Java FX not installed on the system.", jfxNotAvailableException);
    }
  }
  
  /**
   * @return <code>true</code> if JavaFX is available.
   */
  public static boolean isJavaFXAvailable() {
    // The check is done once and cached. The flag is set to false first, so any failure leaves it
    // false.
    if (jfxAvailable == null) {
      jfxAvailable = false;
      try {
        Class.forName("javafx.application.Platform");
        jfxAvailable = true;
      } catch (Throwable e) {
        jfxNotAvailableException = e;
      }
    }
    return jfxAvailable;
  }

  /**
   * Preload JavaFX in the current life time of the application.
   */
  public static void preloadJavaFx() {
    // Prevent further errors.
    try {
      lazyInitJFXIfAvailableAndNotInitialized();
      // The JavaFX static initializer is called at JFXPanel object creation. 
      JFXPanel jfxPanel = new JFXPanel();
      if (logger.isDebugEnabled()) {
        logger.debug("Java FX preloaded succesfully...creating dummy object: " + jfxPanel);
      }
    } catch (Throwable e) {
      // Any preload failure marks JavaFX unavailable for all later checks, even though the class
      // was found.
      jfxAvailable = false;
      if (logger.isDebugEnabled()) {
        logger.debug("Unable to load and preload Java FX...", e);
      }
    }
  }

}
