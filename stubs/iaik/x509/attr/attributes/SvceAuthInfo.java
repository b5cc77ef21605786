// Stand-in for IAIK's iaik.x509.attr.attributes.SvceAuthInfo: called members only, written from the callers.
package iaik.x509.attr.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;

/** SvceAuthInfo ::= SEQUENCE { service GeneralName, ident GeneralName, authInfo OCTET STRING OPTIONAL } (RFC 5755 4.4.1). */
public abstract class SvceAuthInfo extends AttributeValue {
  protected GeneralName service;
  protected GeneralName ident;
  protected OCTET_STRING authInfo;

  public SvceAuthInfo() {
  }

  public SvceAuthInfo(GeneralName service, GeneralName ident) {
    this.service = service;
    this.ident = ident;
  }

  /** An invalid structure gives IllegalArgumentException. */
  public SvceAuthInfo(ASN1Object obj) {
    decode(obj);
  }

  public void decode(ASN1Object obj) {
    try {
      service = new GeneralName(obj.getComponentAt(0));
      ident = new GeneralName(obj.getComponentAt(1));
      authInfo = obj.countComponents() > 2 ? (OCTET_STRING) obj.getComponentAt(2) : null;
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid SvceAuthInfo: " + e, e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(service.toASN1Object());
    seq.addComponent(ident.toASN1Object());
    if (authInfo != null) seq.addComponent(authInfo);
    return seq;
  }

  public GeneralName getService() {
    return service;
  }

  public GeneralName getIdent() {
    return ident;
  }

  public String toString() {
    return "service: " + service + ", ident: " + ident;
  }
}
