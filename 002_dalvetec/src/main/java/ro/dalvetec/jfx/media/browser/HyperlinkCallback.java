package ro.dalvetec.jfx.media.browser;

/**
 * Hyperlink callback class.<br/>
 * Notifies the delegate when a hyperlink is clicked.
 */
public class HyperlinkCallback {

  /**
   * The callback delegate.
   */
  private BrowserEventHandler delegate;

  /**
   * @param delegate The handler to be notified when a hyperlink is clicked.
   */
  public HyperlinkCallback(BrowserEventHandler delegate) {
    this.delegate = delegate;
  }

  /**
   * Call the listener.
   * 
   * @param hyperlink The hyperlink that was clicked.
   */
  public void hyperlink(String hyperlink) {
    delegate.hyperlink(hyperlink);
  }
  
}
