/*
 * Checks that URLPermissionFactory.newURLPermission builds a plain java.net.URLPermission that
 * matches URLs and actions as one built directly would. It also checks that the factory returns
 * null for input the java.net.URLPermission constructor rejects: a URL with no scheme, or a header
 * name containing a space.
 */
package ro.dalvetec.security.permissions;

import static org.junit.Assert.*;

import java.security.Permission;

import org.junit.Test;

public class URLPermissionFactoryTest {

  @Test
  public void newURLPermission() {
    Permission perm = URLPermissionFactory.newURLPermission("https://example.com/docs/*", "GET,POST:Content-Type");
    assertEquals(java.net.URLPermission.class, perm.getClass());
    assertTrue(perm.implies(new java.net.URLPermission("https://example.com/docs/a", "POST:Content-Type")));
    assertFalse(perm.implies(new java.net.URLPermission("https://example.com/other", "GET")));
    assertNull(URLPermissionFactory.newURLPermission("no scheme", "GET"));
    assertNull(URLPermissionFactory.newURLPermission("https://example.com/", "GET:bad header"));
  }
}
