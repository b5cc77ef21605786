// Stand-in for IAIK's iaik.cms.DebugCMS: called members only; debug output is on when the system property iaik.cms.debug is "true".
package iaik.cms;

public final class DebugCMS {
  private DebugCMS() {
  }

  public static boolean getDebugMode() {
    return Boolean.getBoolean("iaik.cms.debug");
  }
}
