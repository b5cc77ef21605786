// Stand-in for IAIK's iaik.x509.extensions.ExtendedKeyUsage: called members only, written from the callers; decodes/encodes the SEQUENCE OF KeyPurposeId.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtendedKeyUsage extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");
  public static final ObjectID anyExtendedKeyUsage = new ObjectID("2.5.29.37.0", "anyExtendedKeyUsage");
  public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");
  public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");
  public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");
  public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");
  public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8", "timeStamping");
  public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "OCSPSigning");

  private final List<ObjectID> ids = new ArrayList<>();

  public ExtendedKeyUsage() {
  }

  public ExtendedKeyUsage(ObjectID keyPurposeId) {
    ids.add(keyPurposeId);
  }

  public ExtendedKeyUsage(ObjectID[] keyPurposeIds) {
    ids.addAll(Arrays.asList(keyPurposeIds));
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("ExtendedKeyUsage is not a SEQUENCE");
    ids.clear();
    try {
      if (obj.countComponents() == 0) throw new X509ExtensionException("Empty ExtendedKeyUsage");
      for (int i = 0; i < obj.countComponents(); i++) ids.add((ObjectID) obj.getComponentAt(i));
    } catch (X509ExtensionException e) {
      throw e;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid ExtendedKeyUsage: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (ObjectID id : ids) seq.addComponent(id);
    return seq;
  }

  public ObjectID[] getKeyPurposeIDs() {
    return ids.toArray(new ObjectID[0]);
  }

  public String toString() {
    return ids.toString();
  }
}
