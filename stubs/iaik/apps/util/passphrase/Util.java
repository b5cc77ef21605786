// Stand-in for IAIK's iaik.apps.util.passphrase.Util: called members only, written from the callers (which log or show
// the result): control characters other than line breaks and tabs become spaces; null stays null.
package iaik.apps.util.passphrase;

public class Util {
  public static String fixString(String s) {
    if (s == null) return null;
    StringBuilder b = new StringBuilder(s.length());
    for (char c : s.toCharArray()) b.append(Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t' ? ' ' : c);
    return b.toString();
  }
}
