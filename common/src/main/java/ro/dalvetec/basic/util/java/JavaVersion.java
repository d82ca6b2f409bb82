package ro.dalvetec.basic.util.java;

/**
 * Java versions.
 */
public enum JavaVersion {
  /**
   * Java 12.
   */
  V_12(12);

  /**
   * The feature release number.
   */
  private final int feature;

  /**
   * Constructor.
   * 
   * @param feature The feature release number.
   */
  JavaVersion(int feature) {
    this.feature = feature;
  }

  /**
   * @return <code>true</code> if the running Java is this version or newer.
   */
  public boolean isCurrentVersionOrNewer() {
    return Runtime.version().feature() >= feature;
  }
}
