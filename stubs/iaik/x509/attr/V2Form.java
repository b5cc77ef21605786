// Stand-in for IAIK's iaik.x509.attr.V2Form: called members only, written from the callers.
package iaik.x509.attr;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.structures.GeneralNames;

/** V2Form ::= SEQUENCE { issuerName GeneralNames OPTIONAL, baseCertificateID [0] ..., objectDigestInfo [1] ... }. */
public class V2Form extends AttCertIssuer {
  private final ASN1Object encoded;
  private GeneralNames issuerName;

  V2Form(ASN1Object seq) {
    encoded = seq;
    if (seq.countComponents() > 0 && !(seq.getComponentAt(0) instanceof CON_SPEC)) issuerName = new GeneralNames(seq.getComponentAt(0));
  }

  public int getVForm() {
    return 2;
  }

  /** null when the V2Form has no issuerName. */
  public GeneralNames getIssuerName() {
    return issuerName;
  }

  public ASN1Object toASN1Object() {
    return new CON_SPEC(0, encoded, true);
  }

  public String toString() {
    return String.valueOf(issuerName);
  }
}
