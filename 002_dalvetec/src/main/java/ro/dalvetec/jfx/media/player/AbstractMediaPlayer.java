package ro.dalvetec.jfx.media.player;

import java.awt.Dimension;
import java.net.URL;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;

import ro.dalvetec.jfx.media.ErrorHandler;

/**
 * JavaFX media player with a play/pause control. Must be created on the JavaFX thread.
 */
public abstract class AbstractMediaPlayer {

  /**
   * The player of the media.
   */
  protected final MediaPlayer mediaPlayer;

  /**
   * The view: the media above, the controls below.
   */
  private final BorderPane playerView = new BorderPane();

  /**
   * Constructor.
   * 
   * @param toPlayURL The URL of the media to play.
   * @param errorHandler Notified about the errors of the player, may be <code>null</code>.
   * @param playerDimension The size of the player.
   * 
   * @throws javafx.scene.media.MediaException If the media cannot be opened.
   */
  protected AbstractMediaPlayer(URL toPlayURL, final ErrorHandler errorHandler, Dimension playerDimension) {
    mediaPlayer = new MediaPlayer(new Media(toPlayURL.toExternalForm()));
    mediaPlayer.setOnError(() -> {
      if (errorHandler != null) {
        errorHandler.error(mediaPlayer.getError().getMessage());
      }
    });

    final Button playPause = new Button("Play");
    playPause.setOnAction(e -> {
      if (mediaPlayer.getStatus() == Status.PLAYING) {
        mediaPlayer.pause();
      } else {
        mediaPlayer.play();
      }
    });
    mediaPlayer.statusProperty().addListener(
        (observable, oldStatus, newStatus) -> playPause.setText(newStatus == Status.PLAYING ? "Pause" : "Play"));
    HBox controls = new HBox(playPause);
    controls.setAlignment(Pos.CENTER_LEFT);
    controls.setPadding(new Insets(5));
    playerView.setBottom(controls);
    playerView.setPrefWidth(playerDimension.width);
  }

  /**
   * @return The view of the player.
   */
  public BorderPane getPlayerView() {
    return playerView;
  }

  /**
   * @return The player of the media.
   */
  public MediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  /**
   * Pause playing.
   */
  public void pause() {
    mediaPlayer.pause();
  }

  /**
   * Stop playing.
   */
  public void stop() {
    mediaPlayer.stop();
  }

  /**
   * Free the resources of the player.
   */
  public void dispose() {
    mediaPlayer.dispose();
  }
}
