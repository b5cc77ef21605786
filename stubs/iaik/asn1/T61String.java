// Stand-in for IAIK's iaik.asn1.T61String: called members only, written from the callers.
package iaik.asn1;

public class T61String extends ASN1String {
  public T61String(String v) {
    super(ASN.T61String, v);
  }
}
