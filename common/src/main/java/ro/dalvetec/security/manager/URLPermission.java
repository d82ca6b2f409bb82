package ro.dalvetec.security.manager;

import java.security.Permission;

/**
 * Permission to connect to an URL. Works like {@code java.net.URLPermission}, to which the URL and
 * actions matching is handed on, but can be granted and checked as a permission class of its own.
 */
public final class URLPermission extends Permission {

  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = 4164251417369917624L;

  /**
   * The permission that does the URL and actions matching.
   */
  private final java.net.URLPermission matcher;

  /**
   * Constructor.
   * 
   * @param url The URL, or top of an URL hierarchy, for which the permission is granted.
   * @param actions The request methods and headers (ex.: GET,POST:header-name).
   * 
   * @throws IllegalArgumentException if the URL or the actions are not valid.
   */
  public URLPermission(String url, String actions) {
    super(url);
    matcher = new java.net.URLPermission(url, actions);
  }

  @Override
  public boolean implies(Permission permission) {
    return permission instanceof URLPermission && matcher.implies(((URLPermission) permission).matcher);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof URLPermission && matcher.equals(((URLPermission) obj).matcher);
  }

  @Override
  public int hashCode() {
    return matcher.hashCode();
  }

  @Override
  public String getActions() {
    return matcher.getActions();
  }
}
