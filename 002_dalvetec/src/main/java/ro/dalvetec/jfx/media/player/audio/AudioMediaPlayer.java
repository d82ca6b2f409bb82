package ro.dalvetec.jfx.media.player.audio;

import java.awt.Dimension;
import java.net.URL;

import ro.dalvetec.jfx.media.ErrorHandler;
import ro.dalvetec.jfx.media.player.AbstractMediaPlayer;

/**
 * JavaFX audio player: the play/pause control alone.
 */
public class AudioMediaPlayer extends AbstractMediaPlayer {

  /**
   * Constructor.
   * 
   * @param toPlayURL The URL of the audio to play.
   * @param errorHandler Notified about the errors of the player.
   * @param playerDimension The size of the player.
   */
  public AudioMediaPlayer(URL toPlayURL, ErrorHandler errorHandler, Dimension playerDimension) {
    super(toPlayURL, errorHandler, playerDimension);
    getPlayerView().setPrefHeight(playerDimension.height);
  }
}
