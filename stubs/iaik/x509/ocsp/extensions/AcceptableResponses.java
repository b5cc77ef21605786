// Stand-in for IAIK's iaik.x509.ocsp.extensions.AcceptableResponses: called members only, written from the callers; decodes/encodes the SEQUENCE OF OBJECT IDENTIFIER (RFC 6960 4.4.3).
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Arrays;

public class AcceptableResponses extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.4", "AcceptableResponses");
  private ObjectID[] types = new ObjectID[0];

  public AcceptableResponses() {
  }

  public AcceptableResponses(ObjectID[] types) {
    this.types = types.clone();
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("AcceptableResponses is not a SEQUENCE");
    try {
      ObjectID[] t = new ObjectID[obj.countComponents()];
      for (int i = 0; i < t.length; i++) t[i] = (ObjectID) obj.getComponentAt(i);
      types = t;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid AcceptableResponses: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (ObjectID t : types) seq.addComponent(t);
    return seq;
  }

  public ObjectID[] getAcceptableResponseTypes() {
    return types.clone();
  }

  public String toString() {
    return Arrays.toString(types);
  }
}
