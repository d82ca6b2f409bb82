package ro.dalvetec.net;

/**
 * Opens the proxy settings, at the user's request.
 */
public interface OpenProxyHandler {

  /**
   * Open the proxy settings.
   */
  void openProxySettings();
}
