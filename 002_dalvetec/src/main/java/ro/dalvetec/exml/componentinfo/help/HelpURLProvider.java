package ro.dalvetec.exml.componentinfo.help;

/**
 * Interface used to provide help URL's.
 */
public interface HelpURLProvider {
  
  /**
   * Converts a page id to a help URL.
   * 
   * @param pageId The given page id
   * 
   * @return the converted URL
   */
  public String getURL(String pageId);

}
