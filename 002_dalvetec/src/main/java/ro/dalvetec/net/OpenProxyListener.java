package ro.dalvetec.net;

/**
 * Called from a page's script when the user asks for the proxy settings.
 */
public class OpenProxyListener {

  /**
   * Opens the proxy settings.
   */
  private final OpenProxyHandler handler;

  /**
   * Constructor.
   * 
   * @param handler Opens the proxy settings.
   */
  public OpenProxyListener(OpenProxyHandler handler) {
    this.handler = handler;
  }

  /**
   * The user asked for the proxy settings.
   */
  public void listen() {
    handler.openProxySettings();
  }
}
