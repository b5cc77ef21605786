// Stand-in for IAIK's iaik.x509.extensions.HoldInstructionCode: called members only, written from the callers; decodes/encodes the OBJECT IDENTIFIER.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class HoldInstructionCode extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.23", "HoldInstructionCode");
  private ObjectID code;

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof ObjectID)) throw new X509ExtensionException("HoldInstructionCode is not an OBJECT IDENTIFIER");
    code = (ObjectID) obj;
  }

  public ASN1Object toASN1Object() {
    return code;
  }

  public ObjectID getHoldInstructionCode() {
    return code;
  }

  public String toString() {
    return String.valueOf(code);
  }
}
