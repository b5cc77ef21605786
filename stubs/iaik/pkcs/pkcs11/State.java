// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.State: called members only; a session state (CKS_*).
package iaik.pkcs.pkcs11;

public class State {
  public static final State RO_USER_FUNCTIONS = new State(1L);
  public static final State RW_USER_FUNCTIONS = new State(3L);
  public static final State RW_SO_FUNCTIONS = new State(4L);

  private final long code;

  State(long code) {
    this.code = code;
  }

  public boolean equals(Object o) {
    return o instanceof State && ((State) o).code == code;
  }

  public int hashCode() {
    return Long.hashCode(code);
  }

  public String toString() {
    return "CKS " + code;
  }
}
