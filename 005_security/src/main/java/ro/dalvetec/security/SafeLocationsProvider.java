package ro.dalvetec.security;

import java.io.File;

/**
 * Safe locations
 */
public interface SafeLocationsProvider {
  /**
   * Return an array of safe locations.
   * 
   * @return safe locations array
   */
  File[] getSafeLocations();
}
