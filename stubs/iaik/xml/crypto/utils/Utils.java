// Stand-in for IAIK's iaik.xml.crypto.utils.Utils: called members only, written from the callers
// (checked list copies for the XMLDSig structures, exception message chaining).
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.List;

public class Utils {
  /** A modifiable copy of list whose elements are checked to be of one of the given types. */
  public static List copyList(List list, Class type, String name, boolean nullAllowed, boolean emptyAllowed) {
    return copyList(list, new Class[] {type}, name, nullAllowed, emptyAllowed);
  }

  public static List copyList(List list, Class[] types, String name, boolean nullAllowed, boolean emptyAllowed) {
    if (list == null) {
      if (nullAllowed) return new ArrayList();
      throw new NullPointerException("Argument '" + name + "' must not be null.");
    }
    if (list.isEmpty() && !emptyAllowed) throw new IllegalArgumentException("Argument '" + name + "' must not be empty.");
    List copy = new ArrayList(list.size());
    for (Object o : list) {
      boolean ok = false;
      for (Class t : types) ok |= t.isInstance(o);
      if (!ok) throw new ClassCastException("Element of '" + name + "' is not of the expected type: " + o);
      copy.add(o);
    }
    return copy;
  }

  public static List copyList(List list, Class type) {
    return copyList(list, type, "list", true, true);
  }

  /** The message followed by the cause, as one exception (for callers that print causes themselves). */
  public static Throwable exceptionChainingJDK13(String message, Throwable cause) {
    return new Exception(cause == null ? message : message + " (caused by: " + cause + ")", cause);
  }
}
