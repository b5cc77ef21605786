// Stand-in for IAIK's iaik.smime.SMimeType: called members only (only declared as a type by the callers);
// the smime-type parameter of an application/pkcs7-mime part.
package iaik.smime;

public class SMimeType {
  private final String name;

  public SMimeType(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
