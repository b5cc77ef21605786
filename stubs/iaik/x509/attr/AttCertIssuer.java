// Stand-in for IAIK's iaik.x509.attr.AttCertIssuer: called members only, written from the callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;

/** AttCertIssuer ::= CHOICE { v1Form GeneralNames, v2Form [0] V2Form }: getVForm() says which (1 or 2). */
public abstract class AttCertIssuer {
  public AttCertIssuer() {
  }

  public abstract int getVForm();

  public abstract ASN1Object toASN1Object();

  static AttCertIssuer decode(ASN1Object obj) {
    if (obj instanceof iaik.asn1.CON_SPEC) {
      ((iaik.asn1.CON_SPEC) obj).forceImplicitlyTagged(iaik.asn1.ASN.SEQUENCE);
      return new V2Form((ASN1Object) obj.getValue());
    }
    return new V1Form(new iaik.asn1.structures.GeneralNames(obj));
  }
}
