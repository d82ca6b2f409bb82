package ro.dalvetec.jfx.media.browser;

import java.util.Map;

import ro.dalvetec.jfx.JFXException;

/**
 * Abstraction over a web engine.
 */
public interface IWebEngine {

  /**
   * Set a member onto the browser.
   * @param memberName The member name.
   * @param objectToSet The object to set.
   * 
   * @throws JFXException any JFX exception in implementation.
   */
  public void setMember(String memberName, Object objectToSet) throws JFXException;
  
  /**
   * Set a set of members.
   * @param members member map.
   * 
   * @throws JFXException any JFX exception in implementation.
   */
  public void setMembers(Map<String, Object> members) throws JFXException;
  
  /**
   * Call a script method and return result if any.
   * @param scriptMethod The script method.
   * @param scriptMethodParams The script method params.
   * @return any object as result.
   * 
   * @throws JFXException any JFX exception in implementation.
   */
  public Object call(String scriptMethod, Object... scriptMethodParams) throws JFXException;
  
  /**
   * Convert the given object to an array if possible.
   * @param maybeArrayFromJson The possible array.
   * @return the array of objects.
   * 
   * @throws JFXException any JFX exception in implementation.
   */
  public Object[] convertToArray(Object maybeArrayFromJson) throws JFXException;
  
}
