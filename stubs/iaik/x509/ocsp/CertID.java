// Stand-in for IAIK's iaik.x509.ocsp.CertID: called members only, written from the callers; hashes as RFC 6960 4.1.1 says.
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertID {
  final org.bouncycastle.asn1.ocsp.CertID bc;

  /** issuerNameHash = H(DER of the issuer name), issuerKeyHash = H(issuer's subjectPublicKey bits). */
  public CertID(AlgorithmID hashAlgorithm, Name issuerName, PublicKey issuerKey, BigInteger serialNumber) throws NoSuchAlgorithmException {
    MessageDigest md = hashAlgorithm.getMessageDigestInstance();
    byte[] nameHash = md.digest(issuerName.getEncoded());
    byte[] keyHash = md.digest(SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded()).getPublicKeyData().getBytes());
    bc = new org.bouncycastle.asn1.ocsp.CertID(AlgorithmIdentifier.getInstance(OcspCoding.toBC(hashAlgorithm.toASN1Object())),
        new DEROctetString(nameHash), new DEROctetString(keyHash), new ASN1Integer(serialNumber));
  }

  CertID(org.bouncycastle.asn1.ocsp.CertID bc) {
    this.bc = bc;
  }

  public BigInteger getSerialNumber() {
    return bc.getSerialNumber().getValue();
  }

  public boolean equals(Object o) {
    return o instanceof CertID && Arrays.equals(OcspCoding.der(bc), OcspCoding.der(((CertID) o).bc));
  }

  public int hashCode() {
    return Arrays.hashCode(OcspCoding.der(bc));
  }

  public String toString() {
    return "CertID serial " + getSerialNumber();
  }
}
