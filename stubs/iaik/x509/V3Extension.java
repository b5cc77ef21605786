// Stand-in for IAIK's iaik.x509.V3Extension: called members only, written from the callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** An X.509 v3 extension: subclasses decode (init) and encode (toASN1Object) the extnValue. */
public abstract class V3Extension {
  protected boolean critical;

  public V3Extension() {
  }

  public abstract ObjectID getObjectID();

  public abstract void init(ASN1Object obj) throws X509ExtensionException;

  public abstract ASN1Object toASN1Object() throws X509ExtensionException;

  public boolean isCritical() {
    return critical;
  }

  public void setCritical(boolean critical) {
    this.critical = critical;
  }

  public int hashCode() {
    return getObjectID().hashCode();
  }

  public String toString() {
    try {
      return getObjectID().getName() + (critical ? " (critical): " : ": ") + toASN1Object();
    } catch (X509ExtensionException e) {
      return getObjectID().getName();
    }
  }
}
