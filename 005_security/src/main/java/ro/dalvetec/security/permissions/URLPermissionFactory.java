package ro.dalvetec.security.permissions;

import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.util.JreDetector;
import ro.dalvetec.security.manager.URLPermission;

/**
 * Factory for URL permissions. Uses java.net.URLPermission when available,
 * otherwise falls back to the local URLPermission implementation.
 */
@SuppressWarnings("deprecation")
public class URLPermissionFactory {

  /**
   * Logger
   */
  private static final Logger logger = Logger.getLogger(URLPermissionFactory.class.getName());

  /**
   * Create the appropriate URL permission for the current JRE.
   *
   * @param url the url as a string.
   * @param actions CONNECT or RESOLVE
   * @return The url permission
   */
  public static Permission newURLPermission(String url, String actions) {
    Permission perm = null;

    if (JreDetector.isJRE18OrGreater()) {
      perm = newURLPermissionFromJava18OrGreater(url, actions);
    }
    if (perm == null) {
      try {
        perm = new URLPermission(url, actions);
      } catch (IllegalArgumentException e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e, e);
        }
      }
    }

    return perm;
  }

  /**
   * Create a java.net.URLPermission instance with Reflection.
   * @param url the url as a string.
   * @param actions connect or resolve
   * @return The url permission, or <code>null</code> if it could not be created.
   */
  protected static Permission newURLPermissionFromJava18OrGreater(String url, String actions) {
    Permission perm = null;
    try {
      Class<?> urlPermissionClass = Class.forName("java.net.URLPermission");
      perm = (Permission) urlPermissionClass.getConstructor(String.class, String.class).newInstance(url, actions);
    } catch (ClassNotFoundException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    } catch (InstantiationException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    } catch (IllegalAccessException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    } catch (IllegalArgumentException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    } catch (InvocationTargetException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    } catch (NoSuchMethodException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    } catch (SecurityException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    }
    return perm;
  }
}
