package iaik;

/**
 * Holds the library version constants and the debug switch; it has no instances, so the
 * constructor is private.
 */
public class DebugCMS {

  public static final String LIBRARY_VERSION_STRING = "3.2";
  public static final double LIBRARY_VERSION = 3.20;

  /**
   *  Is this a commercial or evaluation version?
   */
  public static final boolean COMMERCIAL_VERSION = true;

  /**
   * Does nothing.
   */
  static synchronized void initialize() {
  }

  /**
   * Get the version of the IAIK-PKI.
   *
   * @see #getVersion
   * @return the version as a string
   */
  public static String getVersionAsString() {
    return LIBRARY_VERSION_STRING;
  }

  /**
   * Get the version of the IAIK-PKI.
   *
   * @see #getVersionAsString
   * @return the version as a number
   */
  public static double getVersion() {
    return LIBRARY_VERSION;
  }

  /**
   * @return true, if the debug mode is switched on, false otherwise.
   */
  public static boolean getDebugMode() {
    return mode;
  }

  /**
   * Being a compile-time constant, every debug check that reads this flag is always false and its
   * guarded code is dead.
   */
  public static final boolean mode = false;

  private DebugCMS() {
  }
}
