// Stand-in for IAIK's iaik.x509.extensions.SubjectAltName: called members only, written from the callers; decodes/encodes the GeneralNames.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class SubjectAltName extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");
  private GeneralNames names;

  public SubjectAltName() {
  }

  public SubjectAltName(GeneralNames names) {
    this.names = names;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("SubjectAltName is not a SEQUENCE");
    try {
      if (obj.countComponents() == 0) throw new X509ExtensionException("Empty SubjectAltName");
      names = new GeneralNames(obj);
    } catch (X509ExtensionException e) {
      throw e;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid SubjectAltName: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    return names.toASN1Object();
  }

  public GeneralNames getGeneralNames() {
    return names;
  }

  public String toString() {
    return String.valueOf(names);
  }
}
