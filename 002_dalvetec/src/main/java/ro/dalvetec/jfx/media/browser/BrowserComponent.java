package ro.dalvetec.jfx.media.browser;

import java.awt.Rectangle;
import java.net.URL;

import javafx.application.Platform;

import javax.swing.JComponent;

import ro.dalvetec.jfx.media.JFXComponent;

/**
 * JFX web browser component.
 */
public class BrowserComponent implements JFXComponent {
  
  /**
   * The URL to open.
   */
  private URL url;
  
  /**
   * The component.
   */
  private SwingBrowserPanel swingBrowserPanel;

  /**
   * Notified about browser events.
   */
  private BrowserEventHandler callback;
  
  /**
   * Constructor.
   * 
   * @param url The URL to open.
   * @param callback Notified about browser events.
   */
  public BrowserComponent(URL url, BrowserEventHandler callback) {
    this.url = url;
    this.callback = callback;
  }

  /**
   * Get the Swing component.
   * 
   * @param allocation The space allocation.
   * 
   * @return The Swing component. 
   */
  @Override
  public JComponent getSwingComponent(Rectangle allocation) {
    if (swingBrowserPanel == null) {
      swingBrowserPanel = new SwingBrowserPanel(false, callback);
      swingBrowserPanel.setSize(allocation.width, allocation.height);
      swingBrowserPanel.doLayout();
      // Load the URL on the JavaFX thread, unless something was already loaded.
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          if (swingBrowserPanel.getLoadedUrl() == null) {
            swingBrowserPanel.loadURL(url);
          }
        }
      });
    }
    return swingBrowserPanel;
  }

  /**
   * Does not have to do anything.
   */
  @Override
  public void deactivate() {
    // Does nothing
  }

  /**
   * Dispose the used resources.
   */
  @Override
  public void dispose() {
    if (swingBrowserPanel != null) {
      swingBrowserPanel.dispose();
    }
  }

}
