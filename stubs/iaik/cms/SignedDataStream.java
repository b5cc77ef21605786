// Stand-in for IAIK's iaik.cms.SignedDataStream: called members only, written from the callers.
// CMS SignedData (RFC 5652): the content is buffered; SignerInfos holding a private key are signed when the
// structure is encoded (between the listener's before/after calls). Parsing and encoding go through Bouncy Castle's ASN.1.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;
import java.io.*;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.*;
import org.bouncycastle.asn1.*;

/**
 * Holds the encapsulated content, digest algorithms, certificate set, CRLs and SignerInfos in
 * memory and builds or reads the whole structure through the Bouncy Castle CMS classes. Each
 * wrapper from getInputStream copies the bytes a caller reads into one shared buffer. Once that
 * stream ends, the buffer becomes the content that digest() hashes, unless setMessageDigest preset
 * a digest for that algorithm. A parsed structure takes its content, mode, certificates, CRLs and
 * SignerInfos from the decoded value, so the verify methods compare against stored digests.
 * toASN1Object signs any pending SignerInfo before it encodes anything.
 */
public class SignedDataStream implements Content {
  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  protected int mode_ = IMPLICIT;
  protected int blockSize_ = -1;
  protected ObjectID contentType_ = ObjectID.cms_data;
  protected SecurityProvider securityProvider_;

  private InputStream in;
  private ByteArrayOutputStream read;
  private byte[] content;
  private final List<AlgorithmID> digestAlgorithms = new ArrayList<>();
  private final Map<String, byte[]> presetDigests = new HashMap<>();
  private CertificateSet certificates = new CertificateSet();
  private final List<X509CRL> crls = new ArrayList<>();
  private final List<SignerInfo> signerInfos = new ArrayList<>();
  private SDSEncodeListener listener;

  public SignedDataStream() {
  }

  public SignedDataStream(InputStream in, int mode) {
    this(in, ObjectID.cms_data, mode);
  }

  public SignedDataStream(InputStream in, ObjectID contentType, int mode) {
    this.in = in;
    this.contentType_ = contentType;
    this.mode_ = mode;
  }

  /** For verifying a detached signature: the content and its digest algorithms; then decode the signature. */
  public SignedDataStream(InputStream in, AlgorithmID[] digestAlgorithms) {
    this.in = in;
    this.mode_ = EXPLICIT;
    this.digestAlgorithms.addAll(Arrays.asList(digestAlgorithms));
  }

  /** Parses a ContentInfo (or a bare SignedData). */
  public SignedDataStream(InputStream in) throws CMSParsingException, IOException {
    decode(in);
  }

  // ---- content ----

  byte[] content() throws IOException {
    // IAIK's SignedDataStream needs the caller to read the content stream fully before verifying.
    // Here content() drains whatever is still unread into the same buffer, so digest() and verify
    // also work when nothing was read first.
    if (content == null) {
      Utils.copyStream(getInputStream(), null, null);
      if (content == null) content = read.toByteArray();
    }
    return content;
  }

  public InputStream getInputStream() {
    if (content != null) return new ByteArrayInputStream(content);
    if (in == null) {
      content = new byte[0];
      return new ByteArrayInputStream(content);
    }
    if (read == null) read = new ByteArrayOutputStream();
    final InputStream src = in;
    return new FilterInputStream(src) {
      public int read() throws IOException {
        int b = super.read();
        if (b < 0) done();
        else read.write(b);
        return b;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n < 0) done();
        else read.write(b, off, n);
        return n;
      }

      private void done() {
        if (content == null) content = read.toByteArray();
      }
    };
  }

  public void setInputStream(InputStream in) {
    this.in = in;
    this.content = null;
    this.read = null;
  }

  public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest) {
    presetDigests.put(digestAlgorithm.getAlgorithm().getID(), digest.clone());
    addDigestAlgorithm(digestAlgorithm);
  }

  byte[] digest(AlgorithmID alg) throws NoSuchAlgorithmException, IOException {
    byte[] d = presetDigests.get(alg.getAlgorithm().getID());
    return d != null ? d : SignerInfo.messageDigest(alg).digest(content());
  }

  private void addDigestAlgorithm(AlgorithmID alg) {
    for (AlgorithmID a : digestAlgorithms) if (a.getAlgorithm().equals(alg.getAlgorithm())) return;
    digestAlgorithms.add(alg);
  }

  // ---- signers ----

  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    if (signerInfo.getSecurityProvider() == SecurityProvider.getSecurityProvider() && securityProvider_ != null) signerInfo.setSecurityProvider(securityProvider_);
    addDigestAlgorithm(signerInfo.getDigestAlgorithm());
    signerInfos.add(signerInfo);
  }

  public void setSignerInfos(SignerInfo[] infos) throws NoSuchAlgorithmException {
    signerInfos.clear();
    for (SignerInfo s : infos) addSignerInfo(s);
  }

  public SignerInfo[] getSignerInfos() {
    return signerInfos.toArray(new SignerInfo[0]);
  }

  public AlgorithmID[] getDigestAlgorithms() {
    return digestAlgorithms.toArray(new AlgorithmID[0]);
  }

  public byte[] getSignedDigest(int index) {
    return signerInfos.get(index).getSignedDigest();
  }

  void signPending() throws CMSException {
    for (SignerInfo s : signerInfos) {
      if (!s.isSigned() && s.getPrivateKey() != null) {
        try {
          s.sign(digest(s.getDigestAlgorithm()), contentType_);
        } catch (NoSuchAlgorithmException | SignatureException | IOException e) {
          throw new CMSException("Signing failed: " + e.getMessage());
        }
      }
    }
  }

  /** Drops the SignerInfos, or (second flag) only their signature values so that they are signed again. */
  public void clearSignatures(boolean removeSignerInfos, boolean clearSignatureValues) {
    if (removeSignerInfos) signerInfos.clear();
    else if (clearSignatureValues) for (SignerInfo s : signerInfos) s.clearSignature();
  }

  public void setSDSEncodeListener(SDSEncodeListener listener) {
    this.listener = listener;
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider_ != null ? securityProvider_ : SecurityProvider.getSecurityProvider();
  }

  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider_ = provider;
    for (SignerInfo s : signerInfos) s.setSecurityProvider(provider);
  }

  // ---- verification ----

  private SignerInfo verifyOne(SignerInfo s, PublicKey key) throws CMSSignatureException {
    try {
      s.verify(key, digest(s.getDigestAlgorithm()));
    } catch (NoSuchAlgorithmException | IOException e) {
      throw new CMSSignatureException(e, s.getSignerIdentifier());
    }
    return s;
  }

  public X509Certificate verify(int index) throws CMSSignatureException {
    if (index < 0 || index >= signerInfos.size()) throw new CMSSignatureException("No SignerInfo at index " + index);
    SignerInfo s = signerInfos.get(index);
    X509Certificate cert = certificates.getX509Certificate(s.getSignerIdentifier());
    if (cert == null) throw new CertificateNotFoundException("Signer certificate not included", s.getSignerIdentifier());
    verifyOne(s, cert.getPublicKey());
    return cert;
  }

  public SignerInfo verify(PublicKey key, int index) throws CMSSignatureException {
    if (index < 0 || index >= signerInfos.size()) throw new CMSSignatureException("No SignerInfo at index " + index);
    return verifyOne(signerInfos.get(index), key);
  }

  public SignerInfo verify(java.security.cert.X509Certificate cert) throws CMSSignatureException {
    for (SignerInfo s : signerInfos) if (s.isSignerCertificate(cert)) return verifyOne(s, cert.getPublicKey());
    throw new CertificateNotFoundException("No SignerInfo for certificate " + cert.getSubjectX500Principal());
  }

  // ---- certificates and CRLs ----

  public void setCertificates(Certificate[] certs) {
    certificates = new CertificateSet();
    certificates.setCertificates(certs);
  }

  public void addCertificates(Certificate[] certs) {
    for (Certificate c : certs) certificates.addCertificate(c);
  }

  public Certificate[] getCertificates() {
    return certificates.getCertificates();
  }

  public X509Certificate[] getX509Certificates() {
    return certificates.getX509Certificates();
  }

  public AttributeCertificate[] getAttributeCertificates() {
    return certificates.getAttributeCertificates();
  }

  public CertificateSet getCertificateSet() {
    return certificates;
  }

  public void setCertificateSet(CertificateSet set) {
    certificates = set == null ? new CertificateSet() : set;
  }

  public X509Certificate getCertificate(CertificateIdentifier id) throws CMSException {
    X509Certificate c = certificates.getX509Certificate(id);
    if (c == null) throw new CMSException("Certificate not found for " + id);
    return c;
  }

  public void setCRLs(X509CRL[] list) {
    crls.clear();
    if (list != null) crls.addAll(Arrays.asList(list));
  }

  public X509CRL[] getCRLs() {
    return crls.toArray(new X509CRL[0]);
  }

  // ---- Content ----

  public ObjectID getContentType() {
    return ObjectID.cms_signedData;
  }

  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }

  public int getMode() {
    return mode_;
  }

  public int getBlockSize() {
    return blockSize_;
  }

  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  public void decode(InputStream stream) throws CMSParsingException, IOException {
    try {
      decodeBC(new org.bouncycastle.asn1.ASN1InputStream(stream).readObject());
    } catch (RuntimeException e) {
      throw new CMSParsingException("Not a SignedData: " + e);
    }
  }

  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      decodeBC(Utils.bc(obj));
    } catch (RuntimeException e) {
      throw new CMSParsingException("Not a SignedData: " + e);
    }
  }

  private void decodeBC(ASN1Primitive p) throws CMSParsingException {
    if (p == null) throw new CMSParsingException("No data");
    ASN1Sequence seq = ASN1Sequence.getInstance(p);
    if (seq.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
      org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(seq);
      if (!ci.getContentType().equals(org.bouncycastle.asn1.cms.CMSObjectIdentifiers.signedData)) throw new CMSParsingException("Not a SignedData ContentInfo");
      seq = ASN1Sequence.getInstance(ci.getContent());
    }
    org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(seq);
    contentType_ = new ObjectID(sd.getEncapContentInfo().getContentType().getId());
    ASN1Encodable ec = sd.getEncapContentInfo().getContent();
    if (ec != null) {
      content = ASN1OctetString.getInstance(ec).getOctets();
      mode_ = IMPLICIT;
    } else {
      mode_ = EXPLICIT;
    }
    for (ASN1Encodable a : sd.getDigestAlgorithms()) addDigestAlgorithm(Utils.alg(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(a)));
    try {
      certificates = sd.getCertificates() != null ? new CertificateSet(sd.getCertificates()) : new CertificateSet();
      if (sd.getCRLs() != null)
        for (ASN1Encodable c : sd.getCRLs()) if (!(c instanceof ASN1TaggedObject)) crls.add(new X509CRL(c.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
      for (ASN1Encodable s : sd.getSignerInfos()) signerInfos.add(new SignerInfo(Utils.iaik(s)));
    } catch (CertificateException | CRLException | IOException | CodingException e) {
      throw new CMSParsingException("Cannot read SignedData: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(blockSize_);
  }

  public ASN1Object toASN1Object(int blockSize) throws CMSException {
    blockSize_ = blockSize;
    if (listener != null) listener.beforeComputeSignature(this);
    signPending();
    if (listener != null) listener.afterComputeSignature(this);
    try {
      ASN1EncodableVector digs = new ASN1EncodableVector();
      for (AlgorithmID a : digestAlgorithms) digs.add(Utils.alg(a));
      ASN1OctetString ec = mode_ == IMPLICIT ? new DEROctetString(content()) : null;
      org.bouncycastle.asn1.cms.ContentInfo eci = new org.bouncycastle.asn1.cms.ContentInfo(new ASN1ObjectIdentifier(contentType_.getID()), ec);
      ASN1EncodableVector crlv = new ASN1EncodableVector();
      for (X509CRL c : crls) crlv.add(ASN1Primitive.fromByteArray(c.getEncoded()));
      ASN1EncodableVector sis = new ASN1EncodableVector();
      for (SignerInfo s : signerInfos) sis.add(Utils.bc(s.toASN1Object()));
      org.bouncycastle.asn1.cms.SignedData sd = new org.bouncycastle.asn1.cms.SignedData(new DERSet(digs), eci,
          certificates.isEmpty() ? null : certificates.toBC(), crls.isEmpty() ? null : new DERSet(crlv), new DERSet(sis));
      return Utils.iaik(sd);
    } catch (IOException | CodingException e) {
      throw new CMSException("Cannot encode SignedData: " + e.getMessage());
    }
  }

  /** Writes the SignedData wrapped in a ContentInfo. */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(new ContentInfo(this).toASN1Object(), out);
    } catch (CMSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public String toString(boolean detailed) {
    StringBuilder sb = new StringBuilder("SignedData: content type ").append(contentType_.getName()).append(", ")
        .append(mode_ == IMPLICIT ? "implicit" : "explicit").append(", ").append(signerInfos.size()).append(" signer(s)");
    if (detailed) for (SignerInfo s : signerInfos) sb.append('\n').append(s);
    return sb.toString();
  }

  public String toString() {
    return toString(false);
  }
}
