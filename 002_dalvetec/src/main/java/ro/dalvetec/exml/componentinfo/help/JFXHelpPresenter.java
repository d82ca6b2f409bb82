package ro.dalvetec.exml.componentinfo.help;

import java.awt.BorderLayout;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.JComponent;
import javax.swing.JPanel;

import netscape.javascript.JSObject;

import ro.dalvetec.net.InternetConnectionChecker;
import ro.dalvetec.net.OpenProxyHandler;
import ro.dalvetec.net.OpenProxyListener;

/**
 * Dynamic help presenter based on JFX.
 */
public class JFXHelpPresenter extends JPanel implements HelpPresenter {
  
  //Custom agent string for dynamic help identification
  public static final String OXYGEN_DYNAMIC_HELP_USER_AGENT = "oxygen_dynamic_help_user_agent";
  
  /**
   * The JavaFX browser.
   */
  private WebView jfxBrowser;
  
  /**
   * Message displayed when connection fails.
   */
  private String unableToConnect;
  
  /**
   * Message displayed when connection fails.
   */
  private String noNetwork;
  
  /**
   * Message displayed when connection fails.
   */
  private String proxySettings;
  
  /**
   * True if the scene was created.
   */
  private volatile boolean created = false;
  
  /**
   * When {@link #created} was false and a currentPageId
   * was set, the requested page is registered here for later usage.
   * 
   * @see #created
   * @see #setCurrentPageID(String) 
   */
  private volatile String pageIdToLoadAfterCreation;

  /**
   * Proxy listener.
   */
  private OpenProxyHandler handler;
  /**
   * Kept here because the page holds the proxy listener it is given only weakly.
   */
  private final OpenProxyListener proxyListener;
  /**
   * Current page ID.
   */
  private String pageId;

  /**
   * The Web engine scale factor.
   */
  private float scaleFactor;
  
  /**
   * Checks the Internet availability.
   */
  private InternetConnectionChecker internetConnectionChecker;
  
  /**
   * Provides the URL for specific help pages.
   */
  private HelpURLProvider urlProvider;
  
  /**
   * Constructor.
   * 
   * @param urlProvider       Provides the URL for specific help pages.
   * @param internetConnectionChecker Checks the Internet availability.
   * @param handler           Proxy listener.
   * @param unableToConnect   Message displayed when connection fails.
   * @param noNetwork         Message displayed when connection fails.
   * @param proxySettings     Message displayed when connection fails.
   * @param scaleFactor the Web engine scale factor.
   */
  public JFXHelpPresenter(
      final HelpURLProvider urlProvider,
      final InternetConnectionChecker internetConnectionChecker,
      final OpenProxyHandler handler, String unableToConnect, 
      String noNetwork, String proxySettings, float scaleFactor) {
    super(new BorderLayout());
    this.urlProvider = urlProvider;
    this.internetConnectionChecker = internetConnectionChecker;
    this.handler = handler;
    this.proxyListener = new OpenProxyListener(handler);
    this.unableToConnect = unableToConnect;
    this.noNetwork = noNetwork;
    this.proxySettings = proxySettings;
    this.scaleFactor = scaleFactor;
  }
  
  /**
   * Creates the JavaFX scene and then loads the pending page.
   */
  private void createScene() {
    // The panel is created and added on the calling thread. Everything touching the WebView is
    // deferred to the JavaFX thread.
    final JFXPanel jfxPanel = new JFXPanel();
    add(jfxPanel, BorderLayout.CENTER);
    Platform.runLater(new Runnable() {
      @SuppressWarnings("synthetic-access")
      @Override
      public void run() {
        // Without this, the JavaFX runtime would shut down once its last window closes, and later
        // Platform.runLater calls from setCurrentPageID would never run.
        Platform.setImplicitExit(false);
        jfxBrowser = new WebView();
        jfxBrowser.getEngine().setUserAgent(OXYGEN_DYNAMIC_HELP_USER_AGENT);
        jfxPanel.setScene(new Scene(jfxBrowser));
        // Set before the call below so that setCurrentPageID takes the load branch instead of
        // creating another scene.
        created = true;
        // Loads the most recently requested id, since later requests made while the scene was
        // pending overwrite this field.
        setCurrentPageID(pageIdToLoadAfterCreation);
        jfxBrowser.setFontScale(scaleFactor);
      }
    });
  }
  
  /**
   * Explicitly sets the page that will be displayed in the current presenter.
   * 
   * @param pageId The new page.
   */
  @Override
  public void setCurrentPageID(String pageId) {
    // A null id is ignored completely, and the current id stays unchanged.
    if (pageId != null) {
      this.pageId = pageId;
      if (!created) {
        // A non-null pending id means createScene was already scheduled. Here only the pending id
        // is replaced, so the last request wins and only one JFXPanel is ever added.
        boolean creating = pageIdToLoadAfterCreation != null;
        this.pageIdToLoadAfterCreation = pageId;
        if (!creating) {
          createScene();
        }
      } else {
        // The URL is resolved on the calling thread; only the result is passed to the JavaFX
        // thread.
        final String fullPath = urlProvider.getURL(pageId);
        Platform.runLater(new Runnable() {
          
          @SuppressWarnings("synthetic-access")
          @Override
          public void run() {
            if (internetConnectionChecker.isEthernetReachable()) {
              jfxBrowser.getEngine().load(fullPath);
              // Cleared only after a real load. It is only read while created is false, so leaving
              // it set on the offline path has no effect.
              pageIdToLoadAfterCreation = null;
            } else {
              StringBuilder htmlMessage = new StringBuilder();
              htmlMessage.append("<html>");
              htmlMessage.append("<body>");
              // The unableToConnect pattern receives the line break, the opening anchor and the
              // URL as argument {0}. The anchor is closed at the next append. Per MessageFormat
              // rules, a single quote in the pattern must be doubled to appear literally.
              String message = MessageFormat.format(unableToConnect,
                  "<br> <a href=" + fullPath + ">" + fullPath);
              htmlMessage.append(message);
              htmlMessage.append("</a><br><br>");
              htmlMessage.append(noNetwork);
              // This id must match the getElementById lookup in the script run after the load
              // succeeds.
              htmlMessage.append("<a href='link' type=\"text\" id='oxygen_set_proxy'>");
              htmlMessage.append("<br><br><u>");
              htmlMessage.append(proxySettings);
              htmlMessage.append("</u></a>");
              htmlMessage.append("</body>");
              htmlMessage.append("</html>");
              
              jfxBrowser.getEngine().loadContent(htmlMessage.toString());
              jfxBrowser.getEngine().getLoadWorker().stateProperty().addListener(
                  new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                      // Only for the message page: removed once its load ends.
                      if (newState != Worker.State.SCHEDULED && newState != Worker.State.RUNNING) {
                        ov.removeListener(this);
                      }
                      if (newState == Worker.State.SUCCEEDED) {
                        // Runs only once the message document exists, so the link can be found.
                        // Clicking it calls listen() on the proxyListener exposed as
                        // window.proxySet.
                        String script =
                            "setProxy = function() { window.proxySet.listen();  }; " +
                                "var a = document.getElementById('oxygen_set_proxy');" +
                                "if (a != null) {a.addEventListener('click', setProxy);}";

                        JSObject window = (JSObject) jfxBrowser.getEngine().executeScript("window");
                        window.setMember("proxySet", proxyListener);
                        window.eval(script);
                      }
                    }
                  });
            }
          }
        });
      }
    }
  }

  /**
   * @return The current loaded page identifier.
   */
  @Override
  public String getCurrentPageID() {
    // This is the last non-null id requested, even if that page has not loaded yet or the offline
    // message was shown instead.
    return pageId;
  }

  /**
   * Provides the UI (always this panel).
   * 
   * @return The UI.
   */
  @Override
  public JComponent getComponent() {
    return this;
  }
  
  /**
   * Get the FX browser for tests / performance
   * 
   * @return a {@link WebView} object
   */
  public WebView getFXBrowserForTests() {
    return jfxBrowser;
  }
}
