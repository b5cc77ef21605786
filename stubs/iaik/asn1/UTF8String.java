// Stand-in for IAIK's iaik.asn1.UTF8String: called members only, written from the callers.
package iaik.asn1;

public class UTF8String extends ASN1String {
  public UTF8String(String v) {
    super(ASN.UTF8String, v);
  }
}
