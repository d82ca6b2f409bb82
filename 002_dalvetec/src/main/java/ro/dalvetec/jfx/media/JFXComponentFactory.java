package ro.dalvetec.jfx.media;

import java.net.URL;

import ro.dalvetec.jfx.JFXException;
import ro.dalvetec.jfx.JFXUtil;
import ro.dalvetec.jfx.RetinaInfo;
import ro.dalvetec.jfx.media.browser.BrowserComponent;
import ro.dalvetec.jfx.media.browser.BrowserEventHandler;
import ro.dalvetec.jfx.media.player.audio.AudioMediaPlayerComponent;
import ro.dalvetec.jfx.media.player.video.VideoMediaPlayerComponent;

/**
 * Contains the entry points into the JFX components (media players and
 * browser).
 */
public class JFXComponentFactory {

  /**
   * Prevent users from initializing this utility class.
   */
  private JFXComponentFactory() {

  }

  /**
   * Initialize the JFX utility class from the <code>ro.dalvetec.jfx</code> package
   * with Retina info from AWT.
   * 
   * @param retinaInfo The Retina info.
   */
  public static void initialize(RetinaInfo retinaInfo) {
    JFXUtil.setRetinaInfo(retinaInfo);
  }

  /**
   * Factory method for creating new video players.
   * 
   * @param toPlayURL The URL that the video player will open.
   * @param errorHandler Callback to notify errors.
   * 
   * @return The newly created video player.
   * 
   * @throws JFXException If JFX is not available.
   */
  public static JFXComponent createVideoPlayer(URL toPlayURL,
      ErrorHandler errorHandler) throws JFXException {
    JFXUtil.lazyInitJFXIfAvailableAndNotInitialized();
    return new VideoMediaPlayerComponent(toPlayURL, errorHandler);
  }

  /**
   * Factory method for creating new audio players.
   * 
   * @param toPlayURL The URL that will be opened by the audio player.
   * @param errorHandler Callback to notify errors.
   * 
   * @return The newly created audio player.
   * 
   * @throws JFXException If JFX is not available.
   */
  public static JFXComponent createAudioPlayer(URL toPlayURL,
      ErrorHandler errorHandler) throws JFXException {
    JFXUtil.lazyInitJFXIfAvailableAndNotInitialized();
    return new AudioMediaPlayerComponent(toPlayURL, errorHandler);
  }

  /**
   * Factory method for creating new browsers.
   * 
   * @param toOpen The URL that will be opened by the browser.
   * @param eventHandler Callback to notify various browser events, including errors that might occur.
   * 
   * @return The newly created browser.
   * 
   * @throws JFXException If JFX is not available.
   */
  public static JFXComponent createBrowser(URL toOpen,
      BrowserEventHandler eventHandler) throws JFXException {
    JFXUtil.lazyInitJFXIfAvailableAndNotInitialized();
    return new BrowserComponent(toOpen, eventHandler);
  }

}
