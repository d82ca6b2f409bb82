/*
 * Tests the URLPermission wrapper. Implication follows java.net.URLPermission's URL and action
 * matching in one direction only, and never crosses to another permission class. Equal arguments
 * give equal objects and hash codes, and invalid actions raise IllegalArgumentException.
 */
package ro.dalvetec.security.manager;

import static org.junit.Assert.*;

import java.security.Permissions;

import org.junit.Test;

public class URLPermissionTest {

  @Test
  public void impliesNarrowerURLsAndActionsOnly() {
    URLPermission all = new URLPermission("http:*", "*:*");
    URLPermission get = new URLPermission("http://example.com/docs/*", "GET");
    assertTrue(all.implies(get));
    assertFalse(get.implies(all));
    assertTrue(get.implies(new URLPermission("http://example.com/docs/a", "GET")));
    assertFalse(get.implies(new URLPermission("http://example.com/docs/a", "PUT")));
    // The http:* URL covers only the http scheme, so an https URL is not implied even with all
    // methods and headers allowed.
    assertFalse(all.implies(new URLPermission("https://example.com/", "GET")));
    // The URL and method here fall within what "all" covers, but a java.net.URLPermission is not
    // the wrapper class, so implies returns false.
    assertFalse(all.implies(new java.net.URLPermission("http://example.com/", "GET")));
    assertEquals(new URLPermission("http://example.com/docs/*", "GET"), get);
    assertEquals(new URLPermission("http://example.com/docs/*", "GET").hashCode(), get.hashCode());
    // java.net.URLPermission normalises the actions to methods, a colon, then headers, so GET with
    // no headers reads back as "GET:".
    assertEquals("GET:", get.getActions());

    // A Permissions collection holding the broader wrapper must answer for the narrower one, which
    // it can only do through the wrapper's implies.
    Permissions perms = new Permissions();
    perms.add(all);
    assertTrue(perms.implies(get));
  }

  @Test(expected = IllegalArgumentException.class)
  public void badInputIsRefused() {
    new URLPermission("http://example.com/", "GET:bad header");
  }
}
