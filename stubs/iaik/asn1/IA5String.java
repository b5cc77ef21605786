// Stand-in for IAIK's iaik.asn1.IA5String: called members only, written from the callers.
package iaik.asn1;

public class IA5String extends ASN1String {
  public IA5String(String v) {
    super(ASN.IA5String, v);
  }
}
