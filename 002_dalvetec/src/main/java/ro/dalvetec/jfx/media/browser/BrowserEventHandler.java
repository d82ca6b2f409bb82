package ro.dalvetec.jfx.media.browser;

/**
 * Interface used for handling various browser events.
 */
public interface BrowserEventHandler {

  /**
   * Call back for hyperlink.
   * 
   * @param hyperlink
   *          The HREF target.
   */
  public void hyperlink(String hyperlink);

  /**
   * Message with an alert must be shown to the user.
   * 
   * @param message
   *          The message.
   */
  public void alert(String message);

  /**
   * An error occurred.
   * 
   * @param message A message explaining the error.
   * @param anyException The exception information.
   */
  public void error(String message, Throwable anyException);
  
  /**
   * Called before a page loads, custom handlers can be set onto the engine.
   * 
   * @param webEngine The web engine
   */
  public void pageAboutToLoad(IWebEngine webEngine);

  /**
   * Called after page is successfully loaded.
   * 
   * @param webEngine The web engine.
   */
  public void pageLoaded(IWebEngine webEngine);
  
}
