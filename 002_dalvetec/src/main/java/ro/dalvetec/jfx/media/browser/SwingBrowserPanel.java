package ro.dalvetec.jfx.media.browser;

import java.net.URL;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import ro.dalvetec.jfx.media.ClosableJFXPanel;

/**
 * Swing panel holding a JavaFX web browser. Pages are loaded on the JavaFX thread.
 */
public class SwingBrowserPanel extends ClosableJFXPanel {

  /**
   * Script that passes the clicked links to the hyperlink callback.
   */
  private static final String HYPERLINK_SCRIPT =
      "document.addEventListener('click', function(e) {"
      + " var a = e.target.closest ? e.target.closest('a[href]') : null;"
      + " if (a != null) { hyperlinkCallback.hyperlink(a.href); } }, true);";

  /**
   * The JavaFX browser, created on the JavaFX thread.
   */
  private WebView webView;

  /**
   * The loaded URL, <code>null</code> if none was loaded.
   */
  private URL loadedUrl;

  /**
   * Keeps the callback reachable while the page uses it.
   */
  private final HyperlinkCallback hyperlinkCallback;

  /**
   * Constructor.
   * 
   * @param contextMenuEnabled <code>true</code> to show the browser's context menu.
   * @param eventHandler Notified about the browser events.
   */
  public SwingBrowserPanel(final boolean contextMenuEnabled, final BrowserEventHandler eventHandler) {
    hyperlinkCallback = new HyperlinkCallback(eventHandler);
    Platform.runLater(() -> {
      webView = new WebView();
      webView.setContextMenuEnabled(contextMenuEnabled);
      final WebEngine engine = webView.getEngine();
      engine.setOnAlert(event -> eventHandler.alert(event.getData()));
      engine.setOnError(event -> eventHandler.error(event.getMessage(), event.getException()));
      // The new page's window exists once its document does, before its load handlers run.
      engine.documentProperty().addListener((observable, oldDocument, newDocument) -> {
        if (newDocument != null) {
          eventHandler.pageAboutToLoad(new WebEngineWindow(engine));
        }
      });
      engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
        if (newState == Worker.State.SUCCEEDED) {
          JSObject window = (JSObject) engine.executeScript("window");
          window.setMember("hyperlinkCallback", hyperlinkCallback);
          engine.executeScript(HYPERLINK_SCRIPT);
          eventHandler.pageLoaded(new WebEngineWindow(engine));
        } else if (newState == Worker.State.FAILED) {
          Throwable exception = engine.getLoadWorker().getException();
          eventHandler.error("Cannot load " + engine.getLocation()
              + (exception != null ? ": " + exception.getMessage() : ""), exception);
        }
      });
      setScene(new Scene(webView));
    });
  }

  /**
   * Load an URL. Must be called on the JavaFX thread.
   * 
   * @param url The URL to load.
   */
  public void loadURL(URL url) {
    loadedUrl = url;
    webView.getEngine().load(url.toExternalForm());
  }

  /**
   * @return The loaded URL, <code>null</code> if none was loaded.
   */
  public URL getLoadedUrl() {
    return loadedUrl;
  }

  /**
   * Marks the panel as disposed and unloads the page.
   */
  @Override
  public void dispose() {
    super.dispose();
    Platform.runLater(() -> webView.getEngine().load(null));
  }
}
