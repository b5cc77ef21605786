// Stand-in for IAIK's iaik.asn1.UNIString: called members only, written from the callers.
package iaik.asn1;

public class UNIString extends ASN1String {
  public UNIString(String v) {
    super(ASN.UNIString, v);
  }
}
