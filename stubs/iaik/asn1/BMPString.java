// Stand-in for IAIK's iaik.asn1.BMPString: called members only, written from the callers.
package iaik.asn1;

public class BMPString extends ASN1String {
  public BMPString(String v) {
    super(ASN.BMPString, v);
  }

  public BMPString() {
    asnType = ASN.BMPString;
  }
}
