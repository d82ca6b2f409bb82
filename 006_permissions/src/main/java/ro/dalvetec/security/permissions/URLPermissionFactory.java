package ro.dalvetec.security.permissions;

import java.security.Permission;

import org.apache.log4j.Logger;

/**
 * Factory used to abstract the instantiation of {@code java.net.URLPermission}
 * introduced in Java 8. A {@code java.net.URLPermission} instance is returned when it can be created, else a
 * {@link ro.dalvetec.security.manager.URLPermission} object is returned.
 *
 */
public class URLPermissionFactory {

  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(URLPermissionFactory.class.getName());

  /**
   * Constructs a URL Permission for the given {@code url} and given {@code actions}.<p>
   * <strong>Note:</strong> an instance of {@code java.net.URLPermission} is constructed first; if that fails,
   * a {@link ro.dalvetec.security.manager.URLPermission} is constructed instead.
   * @param url Singular URL or top of a URL hierarchy for which the permission is granted. They must have the
   * format <code>scheme://authority/path</code>. The path is optional. It may be a full path
   * name or a partial path name with the asterisk symbol to indicate a wild card. For example,<br/>
   * <ul>
   *   <li><code>http://www.foo.com/*</code> denotes all URLs on host <code>www.foo.com</code>.</li>
   *   <li><code>http://www.foo.com/bar</code> denotes the URL <code>http://www.foo.com/bar</code>.</li>
   * </ul>
   * However, URL query components or fragments may not be specified.
   * @param actions The action string for the URL. The format of the action string is a comma separated
   * list of the method types (GET, POST, etc) followed by a colon, followed by a comma separated
   * list of request headers. For example, <code>GET:x-my-request,x-other:*</code>
   * @return The created permission, or <code>null</code> if no permission could be created.
   */
  public static Permission newURLPermission(final String url, final String actions) {
    // The JDK permission is always tried first, so the fallback class is only built when that
    // attempt returns null, whether from rejected input or a SecurityException.
    Permission perm = newURLPermissionFromJava18OrGreater(url, actions);
    if(perm == null) {
      try {
        // The fallback may reject the same input; perm then stays null and null reaches the
        // caller.
        perm = new ro.dalvetec.security.manager.URLPermission(url, actions);
      } catch(IllegalArgumentException e) {
        // Failures are swallowed and only seen at debug level, so a wrong URL or action string
        // shows up only as a null return.
        if(logger.isDebugEnabled()) {
          logger.debug(e, e);
        }
      }
    }

    // Null only when both constructors rejected the arguments.
    return perm;
  }

  /**
   * Instantiates a {@code java.net.URLPermission}.<p>
   * <strong>Note:</strong> this method may return <code>null</code> if it isn't able to create the permission due to an invalid
   * URL, scheme or request headers, or due to a security restriction.
   * @param url Singular URL or top of a URL hierarchy for which the permission is granted. They must have the
   * format <code>scheme://authority/path</code>. The path is optional. It may be a full path
   * name or a partial path name with the asterisk symbol to indicate a wild card. For example,<br/>
   * <ul>
   *   <li><code>http://www.foo.com/*</code> denotes all URLs on host <code>www.foo.com</code>.</li>
   *   <li><code>http://www.foo.com/bar</code> denotes the URL <code>http://www.foo.com/bar</code>.</li>
   * </ul>
   * However, URL query components or fragments may not be specified.
   * @param actions The action string for the URL. The format of the action string is a comma separated
   * list of the method types (GET, POST, etc) followed by a colon, followed by a comma separated
   * list of request headers. For example, <code>GET:x-my-request,x-other:*</code>
   * @return The URLPermission instance, or <code>null</code>.
   */
  protected static Permission newURLPermissionFromJava18OrGreater(final String url, final String actions) {
    // Stays null unless the constructor below completes.
    Permission perm = null;

    try {
      perm = new java.net.URLPermission(url, actions);
    } catch (IllegalArgumentException e) {
      if(logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    } catch (SecurityException e) {
      // A SecurityException is handled like bad input: no throw, just null, which triggers the
      // fallback in newURLPermission.
      if(logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
    }

    return perm;
  }
}
