package ro.dalvetec.jfx.media.player;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.media.MediaException;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import ro.dalvetec.jfx.JFXUtil;
import ro.dalvetec.jfx.media.ClosableJFXPanel;
import ro.dalvetec.jfx.media.ErrorHandler;
import ro.dalvetec.jfx.media.JFXComponent;

/**
 * Abstract class that represents the JFX Media Player to play audio/video content.  
 */
public abstract class AbstractMediaPlayerComponent implements JFXComponent {
  
  /**
   * Logger.
   */
  private static final Logger logger = Logger.getLogger(AbstractMediaPlayerComponent.class.getName());
  
  /**
   * Minimum width of the player.
   */
  protected static final int MIN_WIDTH = 480;
	
	/**
	 * The host JFX panel	
	 */
	protected ClosableJFXPanel jfxPanel;
		
	/**
	 * The URL of the media to play
	 */
	protected URL toPlayURL;
	
	/**
   * The actual media play object
   */
  private AbstractMediaPlayer abstractPlayer;
	
	/**
	 * The error handler.
	 */
	protected ErrorHandler errorHandler;
		
	/**
	 * Constructor.
	 * 
	 * @param toPlayURL  URL to play 
	 * @param errorHandler Error handler.
	 */
	public AbstractMediaPlayerComponent(URL toPlayURL, ErrorHandler errorHandler) {	  	 
	  this.toPlayURL = toPlayURL;
    this.errorHandler = errorHandler;
	}

	/**
	 * Get and load the Swing JFX container.
	 * 
	 * @param allocation - allocation size
	 * @return JComponent
	 */
	@Override
	public JComponent getSwingComponent(final Rectangle allocation) {
	  // Each call builds a new panel and stores it in jfxPanel, which dispose() later closes.
	  jfxPanel = new ClosableJFXPanel() {
	    /**
       * {@inheritDoc}
       */
      @Override
      protected void processMouseWheelEvent(final MouseWheelEvent e){
          // The JavaFX scene sees the wheel event first. Only events it leaves unconsumed are
          // passed on to the enclosing scroll pane.
          super.processMouseWheelEvent(e);
          if(!e.isConsumed()){
              // this scroll event was not consumed, forward it to the parent awt component
              SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run(){
                      Container parent = jfxPanel.getParent();
                      while(!(parent instanceof JScrollPane) && (parent != null)) {
                          parent = parent.getParent();
                      }
                      if(parent != null){
                          // The event's point is relative to jfxPanel, so it is converted to the
                          // scroll pane's coordinates before dispatch.
                          MouseEvent convertMouseEvent = SwingUtilities.convertMouseEvent(jfxPanel, e, parent);
                          parent.dispatchEvent(convertMouseEvent);
                      }
                  }
              });
          }   
      }	    
	  };
	  
	 
    // The player and scene are built later, on the JavaFX Application Thread, after this method
    // has returned the panel.
    Platform.runLater(new Runnable() {
        @Override
        public void run() {  
            //init the FX media player after the JFX panel has been attached to the UI
            if (jfxPanel.getScene() == null) {
              try {
                  // The allocation's width and height are read when this task runs, not when
                  // getSwingComponent was called.
                  Dimension allocationSize = new Dimension(allocation.width, allocation.height);
                  abstractPlayer = createPlayer(allocationSize);                 
                  jfxPanel.setScene(new Scene(abstractPlayer.getPlayerView()));
              } catch (MediaException e) {
                if (logger.isDebugEnabled()) {
                  logger.debug(e,e);
                }                
                                
                // If createPlayer threw, abstractPlayer keeps its previous value, so dispose() and
                // deactivate() may do nothing.
                jfxPanel.setScene(JFXUtil.createErrorScene(e.getMessage()));
                if (errorHandler != null) {
                  errorHandler.error(e.getMessage());
                }
              }
            }
        }
    });
	  
	  return jfxPanel;
	}
	
	
	/**
	 * Create the appropriate player based on the asset type.
	 * 
	 * @param playerDimension Player dimension.
	 * @return The created player.
	 */
	protected abstract AbstractMediaPlayer createPlayer(Dimension playerDimension);
	 	
	
	/**
	 * Dispose resources
	 */
	@Override
	public void dispose() {
	  // The panel is closed at once on the calling thread. Player cleanup is queued after any
	  // pending init task, since runLater tasks run in posting order.
	  if (jfxPanel != null) {
	    jfxPanel.dispose();
	  }
	  
	  Platform.runLater(new Runnable() {
	    @Override
	    public void run() {
	      //Dispose the JFX resources
	      if (abstractPlayer != null) {
	        // Playback is stopped before the player's resources are released.
	        abstractPlayer.stop();
	        abstractPlayer.dispose();
	      }
	    }
	  });
	}

  /**
   * Get the FX player that was created. (Only for JUnit tests)
   */
  public AbstractMediaPlayer getFxPlayerForTest() {
    return abstractPlayer;
  }

  /**
   * Get the jfx container.
   */
  public JFXPanel getJfxPanelForTests() {
    return jfxPanel;
  }

  /**
   * @see ro.dalvetec.jfx.media.JFXComponent#deactivate()
   */
  @Override
  public void deactivate() {
    // Pausing is done on the FX thread and does nothing if the player was never created.
    Platform.runLater(new Runnable() {
        @Override
        public void run() {
          if (abstractPlayer != null)
            abstractPlayer.pause();
        }
    });
  }

}
