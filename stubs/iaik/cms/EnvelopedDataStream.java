// Stand-in for IAIK's iaik.cms.EnvelopedDataStream: called members only, written from the callers.
// CMS EnvelopedData (RFC 5652 6): content encrypted with a fresh key through the JCA, the key wrapped per RecipientInfo
// when encoded; read with Bouncy Castle's ASN.1 and decrypted after setupCipher.
package iaik.cms;

import iaik.asn1.*;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.crypto.SecretKey;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class EnvelopedDataStream implements Content {
  public static final ObjectID envelopedData = new ObjectID("1.2.840.113549.1.7.3", "envelopedData");

  protected int blockSize_ = -1;
  private OriginatorInfo originatorInfo;
  private final List<RecipientInfo> recipientInfos = new ArrayList<>();
  private EncryptedContentInfoStream encryptedContentInfo;
  private SecurityProvider securityProvider;

  public EnvelopedDataStream() {
  }

  public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm) throws java.security.NoSuchAlgorithmException {
    this(content, contentEncryptionAlgorithm, 0);
  }

  public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm, int keyLength) throws java.security.NoSuchAlgorithmException {
    setContentEncryption(contentEncryptionAlgorithm, null, keyLength);
    encryptedContentInfo.setInputStream(content);
  }

  /** Prepares the encryption of the content (a fresh key unless one is given). */
  protected void setContentEncryption(AlgorithmID algorithm, SecretKey cek, int keyLength) throws java.security.NoSuchAlgorithmException {
    try {
      encryptedContentInfo = new EncryptedContentInfoStream(ObjectID.cms_data, algorithm, cek, keyLength);
    } catch (GeneralSecurityException e) {
      throw new java.security.NoSuchAlgorithmException("Cannot set up " + algorithm + ": " + e.getMessage(), e);
    }
  }

  /** Parses a ContentInfo with EnvelopedData, or a bare EnvelopedData. */
  public EnvelopedDataStream(InputStream in) throws CMSParsingException, IOException {
    decode(in);
  }

  private SecurityProvider prov() {
    return securityProvider != null ? securityProvider : SecurityProvider.getSecurityProvider();
  }

  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider;
  }

  public void setOriginatorInfo(OriginatorInfo info) {
    originatorInfo = info;
  }

  /** An envelope without OriginatorInfo reads as an empty one (the field stays null, so none is written). */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo != null ? originatorInfo : new OriginatorInfo();
  }

  public void setRecipientInfos(RecipientInfo[] infos) {
    recipientInfos.clear();
    recipientInfos.addAll(Arrays.asList(infos));
  }

  public void addRecipientInfo(RecipientInfo info) {
    recipientInfos.add(info);
  }

  public RecipientInfo[] getRecipientInfos() {
    return recipientInfos.toArray(new RecipientInfo[0]);
  }

  public RecipientInfo getRecipientInfo(X509Certificate cert) {
    for (RecipientInfo r : recipientInfos) if (r.isRecipientInfoFor(cert) != null) return r;
    return null;
  }

  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo;
  }

  /** Decrypts the content-encryption key of the recipient with the certificate and sets up the content's decryption. */
  public void setupCipher(Key key, X509Certificate cert) throws CMSException, InvalidKeyException {
    RecipientInfo r = getRecipientInfo(cert);
    if (r == null) throw new CMSException("No RecipientInfo for " + cert.getSubjectDN());
    setupCipher(r.decryptKey(key, r.isRecipientInfoFor(cert), rawName()));
  }

  public void setupCipher(Key cek) throws CMSException, InvalidKeyException {
    try {
      encryptedContentInfo.setupCipher((SecretKey) cek, prov());
    } catch (InvalidKeyException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new CMSException("Cannot set up the content cipher: " + e);
    }
  }

  private String rawName() throws CMSException {
    try {
      return encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new CMSException(e.getMessage());
    }
  }

  public ObjectID getContentType() {
    return envelopedData;
  }

  public int getBlockSize() {
    return blockSize_;
  }

  public void setBlockSize(int blockSize) {
    // The block size is stored but never read when encoding: toASN1Object always writes the
    // encrypted content as one primitive OCTET STRING, whereas in IAIK a positive block size
    // splits it into a constructed OCTET STRING of chunks of that size.
    blockSize_ = blockSize;
  }

  public void decode(InputStream in) throws CMSParsingException, IOException {
    decodeBC(new org.bouncycastle.asn1.ASN1InputStream(in).readObject());
  }

  public void decode(ASN1Object obj) throws CMSParsingException {
    decodeBC(Utils.bc(obj));
  }

  private void decodeBC(ASN1Primitive p) throws CMSParsingException {
    try {
      ASN1Sequence seq = ASN1Sequence.getInstance(p);
      if (seq.getObjectAt(0) instanceof org.bouncycastle.asn1.ASN1ObjectIdentifier) {
        org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(seq);
        if (!ci.getContentType().equals(CMSObjectIdentifiers.envelopedData)) throw new CMSParsingException("Not an EnvelopedData ContentInfo");
        seq = ASN1Sequence.getInstance(ci.getContent());
      }
      org.bouncycastle.asn1.cms.EnvelopedData ed = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(seq);
      if (ed.getOriginatorInfo() != null) originatorInfo = new OriginatorInfo(Utils.iaik(ed.getOriginatorInfo()));
      recipientInfos.clear();
      for (ASN1Encodable r : ed.getRecipientInfos()) {
        RecipientInfo ri = RecipientInfo.parseRecipientInfo(Utils.iaik(r.toASN1Primitive()), securityProvider);
        recipientInfos.add(ri);
      }
      org.bouncycastle.asn1.cms.EncryptedContentInfo eci = ed.getEncryptedContentInfo();
      encryptedContentInfo = new EncryptedContentInfoStream(new ObjectID(eci.getContentType().getId()), Utils.alg(eci.getContentEncryptionAlgorithm()),
          eci.getEncryptedContent() == null ? null : eci.getEncryptedContent().getOctets());
    } catch (CMSParsingException e) {
      throw e;
    } catch (Exception e) {
      throw new CMSParsingException("Not an EnvelopedData: " + e);
    }
  }

  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE();
    boolean v0 = originatorInfo == null;
    for (RecipientInfo r : recipientInfos) v0 &= r.getVersion() == 0;
    seq.addComponent(new INTEGER(v0 ? 0 : 2));
    if (originatorInfo != null) seq.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
    SecretKey cek = encryptedContentInfo.getKey();
    if (cek == null) throw new CMSException("No content-encryption key");
    for (RecipientInfo r : recipientInfos) r.encryptKey(cek);
    seq.addComponent(RecipientInfo.createRecipientInfos(new Vector<>(recipientInfos)));
    SEQUENCE eci = new SEQUENCE();
    eci.addComponent(encryptedContentInfo.getContentType());
    eci.addComponent(encryptedContentInfo.getContentEncryptionAlgorithm().toASN1Object());
    try {
      byte[] enc = encryptedContentInfo.readAll();
      if (enc != null) eci.addComponent(new CON_SPEC(0, new OCTET_STRING(enc), true));
    } catch (IOException e) {
      throw new CMSException("Cannot encrypt the content: " + e.getMessage());
    }
    seq.addComponent(eci);
    return seq;
  }

  public String toString(boolean detailed) {
    return "EnvelopedData: " + recipientInfos.size() + " recipient(s), " + (encryptedContentInfo == null ? "" : encryptedContentInfo.getContentEncryptionAlgorithm());
  }

  public String toString() {
    return toString(false);
  }
}
