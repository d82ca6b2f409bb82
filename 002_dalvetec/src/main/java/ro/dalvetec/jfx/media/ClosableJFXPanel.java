package ro.dalvetec.jfx.media;

import java.awt.im.InputMethodRequests;

import javafx.embed.swing.JFXPanel;

/**
 * JFXPanel that can be marked as disposed.
 */
public class ClosableJFXPanel extends JFXPanel {
	
  /**
   * When <code>true</code> then return null as the disposed object is not usable anymore.
   */
  private boolean disposed;
  
  /**
   * Returns <code>null</code> once the panel is disposed.
   */
  @Override
  public InputMethodRequests getInputMethodRequests() {
    if (disposed) {
      return null;
    }
    return super.getInputMethodRequests();
  }
  
  /**
   * Marks the panel as disposed.
   */
  public void dispose() {
    disposed = true;
  }
  
}
