// Stand-in for IAIK's iaik.x509.extensions.SubjectDirectoryAttributes: called members only, written from the callers; decodes/encodes the SEQUENCE OF Attribute.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Arrays;

public class SubjectDirectoryAttributes extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.9", "SubjectDirectoryAttributes");
  private Attribute[] attributes = new Attribute[0];

  public SubjectDirectoryAttributes() {
  }

  public SubjectDirectoryAttributes(Attribute[] attributes) {
    this.attributes = attributes;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("SubjectDirectoryAttributes is not a SEQUENCE");
    try {
      Attribute[] a = new Attribute[obj.countComponents()];
      if (a.length == 0) throw new X509ExtensionException("Empty SubjectDirectoryAttributes");
      for (int i = 0; i < a.length; i++) a[i] = new Attribute(obj.getComponentAt(i));
      attributes = a;
    } catch (X509ExtensionException e) {
      throw e;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid SubjectDirectoryAttributes: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (Attribute a : attributes) seq.addComponent(a.toASN1Object());
    return seq;
  }

  public Attribute[] getAttributes() {
    return attributes;
  }

  public String toString() {
    return Arrays.toString(attributes);
  }
}
