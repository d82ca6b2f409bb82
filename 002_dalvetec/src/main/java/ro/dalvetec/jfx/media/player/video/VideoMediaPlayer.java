package ro.dalvetec.jfx.media.player.video;

import java.awt.Dimension;
import java.net.URL;

import javafx.scene.media.MediaView;

import ro.dalvetec.jfx.media.ErrorHandler;
import ro.dalvetec.jfx.media.player.AbstractMediaPlayer;

/**
 * JavaFX video player: the video above the play/pause control.
 */
public class VideoMediaPlayer extends AbstractMediaPlayer {

  /**
   * Constructor.
   * 
   * @param toPlayURL The URL of the video to play.
   * @param playerDimension The size of the video.
   * @param errorHandler Notified about the errors of the player.
   */
  public VideoMediaPlayer(URL toPlayURL, Dimension playerDimension, ErrorHandler errorHandler) {
    super(toPlayURL, errorHandler, playerDimension);
    MediaView mediaView = new MediaView(mediaPlayer);
    mediaView.setFitWidth(playerDimension.width);
    mediaView.setFitHeight(playerDimension.height);
    mediaView.setPreserveRatio(true);
    getPlayerView().setCenter(mediaView);
  }
}
