// Stand-in for IAIK's iaik.asn1.PrintableString: called members only, written from the callers.
package iaik.asn1;

public class PrintableString extends ASN1String {
  public PrintableString(String v) {
    super(ASN.PrintableString, v);
  }
}
