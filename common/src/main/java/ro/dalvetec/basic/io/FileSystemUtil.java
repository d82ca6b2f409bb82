package ro.dalvetec.basic.io;

import java.io.File;

/**
 * File system utilities.
 */
public final class FileSystemUtil {

  /**
   * Private constructor to overcome the initialization of the utility class.
   */
  private FileSystemUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @return The folder for the application's temporary files, under <code>java.io.tmpdir</code>.
   * It may not exist yet.
   */
  public static File getOxygenTempDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), ".oxygen");
  }
}
