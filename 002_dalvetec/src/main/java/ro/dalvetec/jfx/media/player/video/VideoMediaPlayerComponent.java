package ro.dalvetec.jfx.media.player.video;

import java.awt.Dimension;
import java.net.URL;

import ro.dalvetec.jfx.media.ErrorHandler;
import ro.dalvetec.jfx.media.player.AbstractMediaPlayer;
import ro.dalvetec.jfx.media.player.AbstractMediaPlayerComponent;

/**
 * JFX Swing Component that plays video media. 
 */
public class VideoMediaPlayerComponent extends AbstractMediaPlayerComponent  {

  /**
   * Minimum height for the video player
   */
  protected static final int MIN_HEIGHT = 270;
	
	/**
	 * Constructor.	
	 * 
	 * @param toPlayURL URL to be played.
	 * @param handler Error Handler.
	 */
	public VideoMediaPlayerComponent(URL toPlayURL, ErrorHandler handler) {
    super(toPlayURL, handler);
	}

  /**
   * Create media player.
   * 
   * @param playerDimension dimension
   */
  @Override
  protected AbstractMediaPlayer createPlayer(Dimension playerDimension) {
    // The allocation is passed unchanged, so MIN_HEIGHT is not applied here. The dimension is the
    // second argument, unlike the audio constructor.
    return new VideoMediaPlayer(toPlayURL, playerDimension, errorHandler);
  }
 
}
