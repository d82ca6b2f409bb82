/*
 * Reaches into JavaFX internals by reflection to start or stop the animation timer held by a web
 * engine's nested PulseTimer class, and builds a text dump of every thread in the JVM's root
 * thread group. The two timer methods share the same lookup and differ only in the call made on
 * the timer. The class holds no state and cannot be instantiated.
 */
package ro.dalvetec.jfx.media.util;

import java.lang.reflect.Field;

import javafx.animation.AnimationTimer;
import javafx.scene.web.WebEngine;

import org.apache.log4j.Logger;

/**
 * Internal utilities for JavaFX.
 */
public class JFXComponentsInternalUtils {
  
  /**
   * Private constructor for JFXComponentsInternalUtils.
   */
  private JFXComponentsInternalUtils() {
    super();
  }

  /**
   * Logger.
   */
  private static final Logger logger = Logger.getLogger(JFXComponentsInternalUtils.class.getName());

  /**
   * Start the JavaFX pulse timer manually using reflection on JavaFX internals.
   * 
   * @param webEngine The WebEngine
   */
  public static void startJavaFxPulseTimer(WebEngine webEngine) {
    try {
      // The nested class name is built from the engine's runtime class plus "$PulseTimer", so it
      // depends on that class's internal layout rather than on any public API.
      Class<?> pulseClass = Class.forName(webEngine.getClass().getName() + "$PulseTimer");
      Field field = pulseClass.getDeclaredField("animation");
      // getDeclaredField also finds non-public fields, and setAccessible lets get read this one
      // whatever its access. Because the field is read through the Class object, it is treated as
      // static.
      field.setAccessible(true);
      ((AnimationTimer) field.get(pulseClass)).start();
    } catch (Exception e) {
      // Any lookup, access or cast failure is only logged, so callers carry on with the timer left
      // unchanged.
      logger.error(e, e);
    }
  }

  /**
   * Stop the JavaFX pulse timer manually using reflection on JavaFX internals.
   * 
   * @param webEngine The WebEngine
   */
  public static void stopJavaFxPulseTimer(WebEngine webEngine) {
    try {
      Class<?> pulseClass = Class.forName(webEngine.getClass().getName() + "$PulseTimer");
      Field field = pulseClass.getDeclaredField("animation");
      field.setAccessible(true);
      ((AnimationTimer) field.get(pulseClass)).stop();
    } catch (Exception e) {
      logger.error(e, e);
    }
  }

  /**
   * @param currentThread The thread.
   * @return dump of the threads
   */
  public static String dumpThreads(Thread currentThread) {
    StringBuilder buf = new StringBuilder(500);
    ThreadGroup tg = currentThread.getThreadGroup();
    ThreadGroup parentTG = null;
    // Climbing to the topmost group lets enumerate, called recursively, cover threads from every
    // subgroup.
    while (tg != null) {
        parentTG = tg;
        tg = tg.getParent();
    }
    buf.append("========================\n");
    buf.append("  Group: ");
    buf.append(parentTG.getName());
    buf.append("\n");
    buf.append("========================\n\n");
    // At most 100 threads are reported, and enumerate returns how many it stored, so cnt never
    // exceeds 100.
    Thread[] threads = new Thread[100];
    int cnt = parentTG.enumerate(threads, true);
    for(int i = 0; i < cnt; i++) {
        buf.append("======================\n");
        if (threads[i] != null) {
            buf.append(i);
            buf.append(" - Thread \"");
            buf.append(threads[i].getName());
            buf.append("\" [");
            buf.append(threads[i].getThreadGroup() != null ? threads[i].getThreadGroup().getName() :
            	"NULL Thread group, thread probably STOPPED");
            buf.append("]");
            buf.append(" - state: ");
            buf.append(threads[i].getState());
            buf.append("\n");
        }
        buf.append("----------------------\n");
        StackTraceElement[] ste = threads[i].getStackTrace();
        for (int j = 0; j < ste.length; j++) {
            buf.append(" ");
            buf.append(ste[j]);
            buf.append("\n");
        }
    }
    return buf.toString();
  }
  
}
