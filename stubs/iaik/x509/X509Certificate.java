// Stand-in for IAIK's iaik.x509.X509Certificate: called members only, written from the callers.
// Parsing and verification hand on to the JDK's CertificateFactory; extensions decode through X509Extensions.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import javax.security.auth.x500.X500Principal;

public class X509Certificate extends java.security.cert.X509Certificate {
  private final java.security.cert.X509Certificate cert;

  /** DER or PEM encoded certificate. */
  public X509Certificate(byte[] encoded) throws CertificateEncodingException {
    try {
      cert = parse(new ByteArrayInputStream(encoded));
    } catch (CertificateException e) {
      throw encodingException(e);
    }
  }

  /** Reads one certificate from the stream; at its end an EOFException. */
  public X509Certificate(InputStream in) throws IOException, CertificateException {
    java.io.PushbackInputStream pin = new java.io.PushbackInputStream(in, 1);
    int first = pin.read();
    if (first == -1) throw new java.io.EOFException("No more certificates");
    pin.unread(first);
    cert = parse(pin);
  }

  public X509Certificate(ASN1Object obj) throws CertificateException {
    this(DerCoder.encode(obj));
  }

  static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
    java.security.cert.X509Certificate c = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    if (c == null) throw new CertificateException("No certificate in the input");
    return c;
  }

  static CertificateEncodingException encodingException(Exception e) {
    CertificateEncodingException ce = new CertificateEncodingException(e.getMessage());
    ce.initCause(e);
    return ce;
  }

  /** The decoded extension with this OID, or null if the certificate has none. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return decodeExtension(cert, oid);
  }

  static V3Extension decodeExtension(java.security.cert.X509Extension holder, ObjectID oid) throws X509ExtensionInitException {
    byte[] octets = holder.getExtensionValue(oid.getID());
    if (octets == null) return null;
    Set<String> crit = holder.getCriticalExtensionOIDs();
    boolean critical = crit != null && crit.contains(oid.getID());
    byte[] value;
    try {
      value = (byte[]) DerCoder.decode(octets).getValue();
    } catch (CodingException e) {
      throw new X509ExtensionInitException("Extension " + oid.getID() + ": " + e.getMessage(), critical);
    }
    return X509Extensions.create(oid, value, critical);
  }

  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(getEncoded());
  }

  public byte[] getFingerprintSHA() {
    try {
      return getFingerprint("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public AlgorithmID getSignatureAlgorithm() {
    try {
      return new AlgorithmID(toASN1Object().getComponentAt(1));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public byte[] toByteArray() {
    return getEncoded();
  }

  static Name toName(X500Principal p) {
    try {
      return new Name(p.getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public Name getIssuerDN() {
    return toName(cert.getIssuerX500Principal());
  }

  public Name getSubjectDN() {
    return toName(cert.getSubjectX500Principal());
  }

  public X500Principal getIssuerX500Principal() {
    return cert.getIssuerX500Principal();
  }

  public X500Principal getSubjectX500Principal() {
    return cert.getSubjectX500Principal();
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public List<String> getExtendedKeyUsage() throws java.security.cert.CertificateParsingException {
    return cert.getExtendedKeyUsage();
  }

  public Collection<List<?>> getSubjectAlternativeNames() throws java.security.cert.CertificateParsingException {
    return cert.getSubjectAlternativeNames();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  /** The DER encoding (an unencodable certificate gives IllegalStateException). */
  public byte[] getEncoded() {
    try {
      return cert.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public PublicKey getPublicKey() {
    return cert.getPublicKey();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  public String toString() {
    return cert.toString();
  }
}
