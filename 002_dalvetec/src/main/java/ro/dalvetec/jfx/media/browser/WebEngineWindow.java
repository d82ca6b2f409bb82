package ro.dalvetec.jfx.media.browser;

import java.util.Map;

import javafx.scene.web.WebEngine;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import ro.dalvetec.jfx.JFXException;

/**
 * {@link IWebEngine} over the <code>window</code> object of the page loaded in a JavaFX web engine.
 * Must be used on the JavaFX thread.
 */
public class WebEngineWindow implements IWebEngine {

  /**
   * The web engine.
   */
  private final WebEngine webEngine;

  /**
   * Constructor.
   * 
   * @param webEngine The web engine.
   */
  public WebEngineWindow(WebEngine webEngine) {
    this.webEngine = webEngine;
  }

  /**
   * @return The <code>window</code> object of the current page.
   * 
   * @throws JFXException If the page has no window object.
   */
  private JSObject getWindow() throws JFXException {
    try {
      return (JSObject) webEngine.executeScript("window");
    } catch (JSException | ClassCastException e) {
      throw new JFXException("The page has no window object.", e);
    }
  }

  @Override
  public void setMember(String memberName, Object objectToSet) throws JFXException {
    try {
      getWindow().setMember(memberName, objectToSet);
    } catch (JSException e) {
      throw new JFXException("Cannot set the member " + memberName, e);
    }
  }

  @Override
  public void setMembers(Map<String, Object> members) throws JFXException {
    for (Map.Entry<String, Object> member : members.entrySet()) {
      setMember(member.getKey(), member.getValue());
    }
  }

  @Override
  public Object call(String scriptMethod, Object... scriptMethodParams) throws JFXException {
    try {
      return getWindow().call(scriptMethod, scriptMethodParams);
    } catch (JSException e) {
      throw new JFXException("Cannot call " + scriptMethod, e);
    }
  }

  @Override
  public Object[] convertToArray(Object maybeArrayFromJson) throws JFXException {
    if (maybeArrayFromJson instanceof Object[]) {
      return (Object[]) maybeArrayFromJson;
    }
    if (maybeArrayFromJson instanceof JSObject) {
      JSObject jsObject = (JSObject) maybeArrayFromJson;
      Object length = jsObject.getMember("length");
      if (length instanceof Number) {
        Object[] array = new Object[((Number) length).intValue()];
        for (int i = 0; i < array.length; i++) {
          array[i] = jsObject.getSlot(i);
        }
        return array;
      }
    }
    throw new JFXException("Not an array: " + maybeArrayFromJson);
  }
}
