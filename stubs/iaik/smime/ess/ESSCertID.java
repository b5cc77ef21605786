// Stand-in for IAIK's iaik.smime.ess.ESSCertID: called members only, written from the callers.
// ESSCertID ::= SEQUENCE { certHash OCTET STRING (SHA-1 of the certificate), issuerSerial IssuerSerial OPTIONAL } (RFC 2634).
package iaik.smime.ess;

import iaik.asn1.*;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

public class ESSCertID {
  protected AlgorithmID hashAlgorithm = AlgorithmID.sha1;
  protected byte[] certHash;
  protected ESSIssuerSerial issuerSerial;
  private SecurityProvider securityProvider;

  public ESSCertID() {
  }

  public ESSCertID(ASN1Object obj) {
    decode(obj);
  }

  public ESSCertID(Certificate cert, boolean issuerSerial, SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
    this(AlgorithmID.sha1, cert, issuerSerial, provider);
  }

  ESSCertID(AlgorithmID hash, Certificate cert, boolean withIssuerSerial, SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
    hashAlgorithm = hash;
    securityProvider = provider;
    certHash = getSecurityProvider().getHash(hash, cert.getEncoded());
    if (withIssuerSerial) issuerSerial = new ESSIssuerSerial(cert);
  }

  public void decode(ASN1Object obj) {
    int i = 0;
    if (getVersionNumber() == 2 && obj.getComponentAt(0).isA(ASN.SEQUENCE)) hashAlgorithm = new AlgorithmID(obj.getComponentAt(i++));
    else if (getVersionNumber() == 2) hashAlgorithm = AlgorithmID.sha256;
    certHash = (byte[]) obj.getComponentAt(i++).getValue();
    issuerSerial = obj.countComponents() > i ? new ESSIssuerSerial(obj.getComponentAt(i)) : null;
  }

  public int getVersionNumber() {
    return 1;
  }

  public byte[] getCertHash() {
    return certHash;
  }

  /** The JCA name of the hash algorithm ("SHA-1", "SHA-256", ...). */
  public String getHashAlgorithm() {
    try {
      return hashAlgorithm.getImplementationName();
    } catch (NoSuchAlgorithmException e) {
      return hashAlgorithm.getAlgorithm().getID();
    }
  }

  public ESSIssuerSerial getIssuerSerial() {
    return issuerSerial;
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider != null ? securityProvider : SecurityProvider.getSecurityProvider();
  }

  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider;
  }

  public boolean identifiesCert(Certificate cert) throws NoSuchAlgorithmException {
    try {
      if (!Arrays.equals(certHash, getSecurityProvider().getHash(hashAlgorithm, cert.getEncoded()))) return false;
    } catch (java.security.cert.CertificateEncodingException e) {
      return false;
    }
    return issuerSerial == null || issuerSerial.identifiesCert(cert);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (getVersionNumber() == 2 && !hashAlgorithm.getAlgorithm().equals(AlgorithmID.sha256.getAlgorithm())) seq.addComponent(hashAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(certHash));
    if (issuerSerial != null) seq.addComponent(issuerSerial.toASN1Object());
    return seq;
  }

  public boolean equals(Object o) {
    return o instanceof ESSCertID && Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((ESSCertID) o).toASN1Object()));
  }

  public int hashCode() {
    return Arrays.hashCode(certHash);
  }

  public String toString() {
    return "ESSCertID: " + getHashAlgorithm() + " " + org.bouncycastle.util.encoders.Hex.toHexString(certHash) + (issuerSerial != null ? " " + issuerSerial : "");
  }
}
