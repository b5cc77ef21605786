// Stand-in for IAIK's iaik.x509.extensions.AuthorityInfoAccess: called members only, written from the callers; decodes/encodes the SEQUENCE OF AccessDescription.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class AuthorityInfoAccess extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");
  private final Vector<AccessDescription> descriptions = new Vector<>();

  public AuthorityInfoAccess() {
  }

  public AuthorityInfoAccess(AccessDescription description) {
    descriptions.add(description);
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("AuthorityInfoAccess is not a SEQUENCE");
    descriptions.clear();
    try {
      for (int i = 0; i < obj.countComponents(); i++) descriptions.add(new AccessDescription(obj.getComponentAt(i)));
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid AuthorityInfoAccess: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (AccessDescription d : descriptions) seq.addComponent(d.toASN1Object());
    return seq;
  }

  /** The first description with this access method, or null. */
  public AccessDescription getAccessDescription(ObjectID accessMethod) {
    for (AccessDescription d : descriptions) if (d.getAccessMethod().equals(accessMethod)) return d;
    return null;
  }

  public Enumeration<AccessDescription> getAccessDescriptions() {
    return Collections.enumeration(descriptions);
  }

  public String toString() {
    return descriptions.toString();
  }
}
