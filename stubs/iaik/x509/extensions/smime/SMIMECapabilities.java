// Stand-in for IAIK's iaik.x509.extensions.smime.SMIMECapabilities: called members only, written from the callers; decodes/encodes the SEQUENCE OF SMIMECapability.
package iaik.x509.extensions.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Arrays;

public class SMIMECapabilities extends V3Extension {
  public static final ObjectID oid = ObjectID.smimeCapabilities;
  private SMIMECapability[] capabilities = new SMIMECapability[0];

  public SMIMECapabilities() {
  }

  public SMIMECapabilities(SMIMECapability[] capabilities) {
    this.capabilities = capabilities;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("SMIMECapabilities is not a SEQUENCE");
    try {
      SMIMECapability[] c = new SMIMECapability[obj.countComponents()];
      for (int i = 0; i < c.length; i++) c[i] = new SMIMECapability(obj.getComponentAt(i));
      capabilities = c;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid SMIMECapabilities: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (SMIMECapability c : capabilities) seq.addComponent(c.toASN1Object());
    return seq;
  }

  public SMIMECapability[] getCapabilities() {
    return capabilities;
  }

  public String toString() {
    return Arrays.toString(capabilities);
  }
}
