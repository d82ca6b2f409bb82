package ro.dalvetec.basic.io;

import java.util.Set;

/**
 * URL protocol utilities.
 */
public final class ProtocolUtil {

  /**
   * The URL protocols that Java has built in handlers for.
   */
  public static final Set<String> BUILT_IN_PROTOCOLS = Set.of("file", "ftp", "http", "https", "jar", "jrt", "mailto");

  /**
   * Private constructor to overcome the initialization of the utility class.
   */
  private ProtocolUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
