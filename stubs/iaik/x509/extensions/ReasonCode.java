// Stand-in for IAIK's iaik.x509.extensions.ReasonCode: called members only, written from the callers; decodes/encodes the CRLReason ENUMERATED.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class ReasonCode extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.21", "ReasonCode");
  private int code;

  public ReasonCode() {
  }

  public ReasonCode(int code) {
    this.code = code;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof ENUMERATED)) throw new X509ExtensionException("ReasonCode is not ENUMERATED");
    code = ((Number) obj.getValue()).intValue();
  }

  public ASN1Object toASN1Object() {
    return new ENUMERATED(code);
  }

  public int getReasonCode() {
    return code;
  }

  public String toString() {
    return String.valueOf(code);
  }
}
