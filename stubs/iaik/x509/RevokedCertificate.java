// Stand-in for IAIK's iaik.x509.RevokedCertificate: called members only, written from the callers; wraps the JDK's CRL entry.
package iaik.x509;

import iaik.asn1.ObjectID;
import java.math.BigInteger;
import java.security.cert.X509CRLEntry;
import java.util.Date;

public class RevokedCertificate {
  private final X509CRLEntry entry;

  RevokedCertificate(X509CRLEntry entry) {
    this.entry = entry;
  }

  public BigInteger getSerialNumber() {
    return entry.getSerialNumber();
  }

  public Date getRevocationDate() {
    return entry.getRevocationDate();
  }

  /** The decoded CRL entry extension with this OID, or null. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return X509Certificate.decodeExtension(entry, oid);
  }

  public String toString() {
    return entry.toString();
  }
}
