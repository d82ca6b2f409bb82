package ro.dalvetec.exml.componentinfo.help;

import javax.swing.JComponent;

/**
 * Presents help pages.
 */
public interface HelpPresenter {

  /**
   * Sets the page that will be displayed.
   * 
   * @param pageId The page identifier.
   */
  void setCurrentPageID(String pageId);

  /**
   * @return The identifier of the displayed page.
   */
  String getCurrentPageID();

  /**
   * @return The UI of the presenter.
   */
  JComponent getComponent();
}
