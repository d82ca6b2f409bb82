package ro.dalvetec.jfx.media.player.audio;

import java.awt.Dimension;
import java.net.URL;

import ro.dalvetec.jfx.media.ErrorHandler;
import ro.dalvetec.jfx.media.player.AbstractMediaPlayer;
import ro.dalvetec.jfx.media.player.AbstractMediaPlayerComponent;

/**
 * JFX Swing Component that plays audio media.    
 */
public class AudioMediaPlayerComponent extends AbstractMediaPlayerComponent  {
  
  /**
   * Minimum height for the audio player
   */
  private static final int MIN_HEIGHT = 60;
  
	/**
	 * Constructor.	
	 * 
	 * @param toPlayURL URL to be played.
	 * @param errorHandler Error Handler.
	 */
	public AudioMediaPlayerComponent(URL toPlayURL, ErrorHandler errorHandler) {
	  super(toPlayURL, errorHandler);
	}

  /**
   * Create media player.
   * 
   * @param playerDimension dimension
   */
  @Override
  protected AbstractMediaPlayer createPlayer(Dimension playerDimension) {
    //The audio player keeps the allocated width and uses a fixed height
    Dimension d = new Dimension(playerDimension.width, MIN_HEIGHT);
    // For example, an 800x600 allocation gives an 800x60 player. MIN_WIDTH is not enforced here,
    // and the dimension is the last argument.
    return new AudioMediaPlayer(toPlayURL, errorHandler, d);
  }
}
