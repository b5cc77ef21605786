// Stand-in for IAIK's iaik.cms.SubjectKeyID: called members only, written from the callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import java.util.Arrays;

/** SubjectKeyIdentifier ::= OCTET STRING (from the certificate's extension). */
public class SubjectKeyID implements CertificateIdentifier {
  private byte[] id;

  public SubjectKeyID(byte[] id) {
    this.id = id.clone();
  }

  public SubjectKeyID(ASN1Object obj) {
    id = (byte[]) obj.getValue();
  }

  public SubjectKeyID(X509Certificate cert) throws X509ExtensionException {
    id = keyIdOf(cert);
    if (id == null) throw new X509ExtensionException("Certificate has no SubjectKeyIdentifier extension");
  }

  static byte[] keyIdOf(java.security.cert.X509Certificate cert) {
    byte[] ext = cert.getExtensionValue("2.5.29.14");
    if (ext == null) return null;
    return org.bouncycastle.asn1.ASN1OctetString.getInstance(
        org.bouncycastle.asn1.ASN1OctetString.getInstance(ext).getOctets()).getOctets();
  }

  public byte[] getKeyIdentifier() {
    return id.clone();
  }

  public int getKeyIdType() {
    return SUBJECT_KEY_IDENTIFIER;
  }

  public String getKeyIdTypeName() {
    return "SubjectKeyIdentifier";
  }

  public boolean identifiesCert(X509Certificate cert) {
    return Arrays.equals(id, keyIdOf(cert));
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(id);
  }

  public boolean equals(Object o) {
    return o instanceof SubjectKeyID && Arrays.equals(id, ((SubjectKeyID) o).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }

  public String toString() {
    return "SubjectKeyID: " + org.bouncycastle.util.encoders.Hex.toHexString(id);
  }
}
