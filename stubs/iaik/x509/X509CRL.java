// Stand-in for IAIK's iaik.x509.X509CRL: called members only, written from the callers.
// Parsing and verification hand on to the JDK's CertificateFactory; extensions decode through X509Extensions.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.IssuingDistributionPoint;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;
import javax.security.auth.x500.X500Principal;

public class X509CRL extends java.security.cert.X509CRL {
  private final java.security.cert.X509CRL crl;

  /** DER or PEM encoded CRL. */
  public X509CRL(byte[] encoded) throws CRLException {
    try {
      crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoded));
    } catch (java.security.cert.CertificateException e) {
      throw new CRLException(e);
    }
    if (crl == null) throw new CRLException("No CRL in the input");
  }

  /** The entry for this certificate's serial number, or null (issuer checks are the caller's). */
  public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
    X509CRLEntry e = crl.getRevokedCertificate(cert.getSerialNumber());
    return e == null ? null : new RevokedCertificate(e);
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return X509Certificate.decodeExtension(crl, oid);
  }

  /** True when the issuingDistributionPoint extension marks this CRL indirect. */
  public boolean isIndirectCRL() {
    try {
      IssuingDistributionPoint idp = (IssuingDistributionPoint) getExtension(IssuingDistributionPoint.oid);
      return idp != null && idp.getIndirectCRL();
    } catch (X509ExtensionInitException e) {
      return false;
    }
  }

  public Name getIssuerDN() {
    return X509Certificate.toName(crl.getIssuerX500Principal());
  }

  public X500Principal getIssuerX500Principal() {
    return crl.getIssuerX500Principal();
  }

  /** The DER encoding (an unencodable CRL gives IllegalStateException). */
  public byte[] getEncoded() {
    try {
      return crl.getEncoded();
    } catch (CRLException e) {
      throw new IllegalStateException(e);
    }
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, sigProvider);
  }

  public int getVersion() {
    return crl.getVersion();
  }

  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }

  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return crl.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl.getSignature();
  }

  public String getSigAlgName() {
    return crl.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl.getSigAlgParams();
  }

  public boolean isRevoked(Certificate cert) {
    return crl.isRevoked(cert);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return crl.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return crl.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl.getExtensionValue(oid);
  }

  public String toString() {
    return crl.toString();
  }
}
