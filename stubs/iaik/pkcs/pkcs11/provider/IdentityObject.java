// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IdentityObject: called members only, written from the callers; a map key compared by the identity of what it holds.
package iaik.pkcs.pkcs11.provider;

public class IdentityObject {
  private final Object object;

  public IdentityObject(Object object) {
    this.object = object;
  }

  public Object getObject() {
    return object;
  }

  public boolean equals(Object o) {
    return o instanceof IdentityObject && ((IdentityObject) o).object == object;
  }

  public int hashCode() {
    return System.identityHashCode(object);
  }
}
