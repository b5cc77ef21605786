// Stand-in for IAIK's iaik.cms.SignerInfo: called members only, written from the callers; a CMS SignerInfo (RFC 5652)
// parsed and encoded with Bouncy Castle's ASN.1, signed and verified through the JCA.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.security.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Keeps the signer identifier, both algorithms, the two attribute lists and the signature value,
 * and is signed or verified by the enclosing SignedDataStream. With signed attributes, or with a
 * content type other than data, sign puts a contentType attribute first, replaces any
 * messageDigest with the given digest, and signs the DER of the attribute set under the combined
 * JCA name. Without them, it signs the digest itself under a NONEwith… name, first wrapping an RSA
 * digest in a DigestInfo. verify takes the same two paths, and a decoded SignerInfo keeps the
 * received attribute DER so the bytes it checks are the ones that were sent.
 */
public class SignerInfo {
  static {
    // let the attribute classes of the first commit register themselves for decoding
    for (String c : new String[] {"iaik.smime.ess.SigningCertificate", "iaik.smime.ess.SigningCertificateV2", "iaik.smime.ess.ReceiptRequest",
        "iaik.smime.ess.MLExpansionHistory", "iaik.smime.ess.MsgSigDigest", "iaik.smime.ess.ESSSecurityLabel", "iaik.smime.ess.EquivalentLabels",
        "iaik.smime.attributes.SMIMECapabilities", "iaik.smime.attributes.SMIMEEncryptionKeyPreference", "iaik.cms.attributes.SigningTime",
        "iaik.cms.attributes.CMSContentType", "iaik.cms.attributes.CounterSignature"}) {
      try {
        Class.forName(c, true, SignerInfo.class.getClassLoader());
      } catch (Throwable e) {
        // not present
      }
    }
  }

  private CertificateIdentifier sid;
  private AlgorithmID digestAlgorithm;
  private AlgorithmID signatureAlgorithm;
  private List<Attribute> signedAttrs;
  private List<Attribute> unsignedAttrs;
  private byte[] signedAttrsDer;
  private byte[] signatureValue;
  private byte[] signedDigest;
  private PrivateKey key;
  private SecurityProvider provider;

  public SignerInfo() {
  }

  public SignerInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public SignerInfo(CertificateIdentifier sid, AlgorithmID digestAlgorithm, PrivateKey key) {
    this(sid, digestAlgorithm, null, key);
  }

  public SignerInfo(CertificateIdentifier sid, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey key) {
    this.sid = sid;
    this.digestAlgorithm = digestAlgorithm;
    this.key = key;
    this.signatureAlgorithm = signatureAlgorithm != null ? signatureAlgorithm : defaultSignatureAlgorithm(digestAlgorithm, key);
  }

  public SignerInfo(X509Certificate cert, AlgorithmID digestAlgorithm, PrivateKey key) {
    this(new IssuerAndSerialNumber(cert), digestAlgorithm, key);
  }

  public SignerInfo(X509Certificate cert, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey key) {
    this(new IssuerAndSerialNumber(cert), digestAlgorithm, signatureAlgorithm, key);
  }

  private static AlgorithmID defaultSignatureAlgorithm(AlgorithmID digest, PrivateKey key) {
    String ka = key == null ? "RSA" : key.getAlgorithm();
    if (ka == null || ka.toUpperCase().startsWith("RSA")) return (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    try {
      String d = jcaDigestName(digest).replace("-", "");
      String k = ka.toUpperCase().startsWith("EC") ? "ECDSA" : ka;
      return Utils.alg(new DefaultSignatureAlgorithmIdentifierFinder().find(d + "with" + k));
    } catch (RuntimeException e) {
      return (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    }
  }

  static String jcaDigestName(AlgorithmID digest) {
    try {
      return digest.getImplementationName();
    } catch (NoSuchAlgorithmException e) {
      return digest.getAlgorithm().getID();
    }
  }

  static MessageDigest messageDigest(AlgorithmID digest) throws NoSuchAlgorithmException {
    try {
      return MessageDigest.getInstance(digest.getAlgorithm().getID());
    } catch (NoSuchAlgorithmException e) {
      return MessageDigest.getInstance(digest.getAlgorithm().getID(), Security.getProvider("BC") != null ? Security.getProvider("BC") : new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      org.bouncycastle.asn1.cms.SignerInfo si = org.bouncycastle.asn1.cms.SignerInfo.getInstance(Utils.bc(obj));
      SignerIdentifier id = si.getSID();
      if (id.isTagged()) sid = new SubjectKeyID(ASN1OctetString.getInstance((ASN1TaggedObject) id.getId(), false).getOctets());
      else sid = new IssuerAndSerialNumber(Utils.iaik(id.getId()));
      digestAlgorithm = Utils.alg(si.getDigestAlgorithm());
      signatureAlgorithm = Utils.alg(si.getDigestEncryptionAlgorithm());
      signatureValue = si.getEncryptedDigest().getOctets();
      if (si.getAuthenticatedAttributes() != null) {
        signedAttrsDer = si.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
        signedAttrs = attrs(si.getAuthenticatedAttributes());
      }
      if (si.getUnauthenticatedAttributes() != null) unsignedAttrs = attrs(si.getUnauthenticatedAttributes());
    } catch (IOException | RuntimeException e) {
      throw new CodingException("Not a SignerInfo: " + e.getMessage());
    }
  }

  private static List<Attribute> attrs(ASN1Set set) throws CodingException {
    List<Attribute> out = new ArrayList<>();
    for (ASN1Encodable e : set) out.add(new Attribute(Utils.iaik(e)));
    return out;
  }

  private static ASN1Set bcSet(List<Attribute> list) {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (Attribute a : list) v.add(Utils.bc(a.toASN1Object()));
    return new DERSet(v);
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (signatureValue == null) throw new CodingException("SignerInfo not signed yet");
    SignerIdentifier id = sid instanceof SubjectKeyID ? new SignerIdentifier(new DEROctetString(((SubjectKeyID) sid).getKeyIdentifier()))
        : new SignerIdentifier(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(Utils.bc(sid.toASN1Object())));
    ASN1Set sa = null;
    if (signedAttrs != null) {
      try {
        sa = signedAttrsDer != null ? ASN1Set.getInstance(signedAttrsDer) : bcSet(signedAttrs);
      } catch (RuntimeException e) {
        sa = bcSet(signedAttrs);
      }
    }
    ASN1Set ua = unsignedAttrs == null || unsignedAttrs.isEmpty() ? null : bcSet(unsignedAttrs);
    return Utils.iaik(new org.bouncycastle.asn1.cms.SignerInfo(id, Utils.alg(digestAlgorithm), sa, Utils.alg(signatureAlgorithm), new DEROctetString(signatureValue), ua));
  }

  boolean isSigned() {
    return signatureValue != null;
  }

  void clearSignature() {
    if (key != null) {
      signatureValue = null;
      signedDigest = null;
    }
  }

  PrivateKey getPrivateKey() {
    return key;
  }

  private String jcaSignatureName() {
    AlgorithmIdentifier sig = Utils.alg(signatureAlgorithm);
    return new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(Utils.alg(digestAlgorithm), sig);
  }

  private String rawSignatureName() {
    String n = jcaSignatureName().toUpperCase();
    return "NONE" + n.substring(n.indexOf("WITH"));
  }

  private byte[] rawInput(byte[] digest) throws IOException {
    if (rawSignatureName().endsWith("RSA")) return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgorithm.getAlgorithm().getID()), DERNull.INSTANCE), digest).getEncoded(ASN1Encoding.DER);
    return digest;
  }

  private byte[] signedAttributesEncoding() {
    if (signedAttrsDer == null) {
      try {
        signedAttrsDer = bcSet(signedAttrs).getEncoded(ASN1Encoding.DER);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return signedAttrsDer;
  }

  /** Signs the digest of the content (contentType null for a counter signature). */
  void sign(byte[] digest, ObjectID contentType) throws NoSuchAlgorithmException, SignatureException {
    if (key == null) throw new SignatureException("No private key to sign with");
    signedDigest = digest.clone();
    SecurityProvider p = getSecurityProvider();
    try {
      boolean withAttrs = signedAttrs != null || (contentType != null && !contentType.equals(ObjectID.cms_data));
      Signature s;
      if (withAttrs) {
        if (signedAttrs == null) signedAttrs = new ArrayList<>();
        if (contentType != null && getSignedAttribute(ObjectID.contentType) == null) signedAttrs.add(0, new Attribute(new CMSContentType(contentType)));
        removeAll(signedAttrs, ObjectID.messageDigest);
        signedAttrs.add(new Attribute(ObjectID.messageDigest, new ASN1Object[] {new OCTET_STRING(digest)}));
        signedAttrsDer = null;
        s = p.getSignature(jcaSignatureName(), SecurityProvider.SIGNATURE_SIGN, key);
        s.update(signedAttributesEncoding());
      } else {
        s = p.getSignature(rawSignatureName(), SecurityProvider.SIGNATURE_SIGN, key);
        s.update(rawInput(digest));
      }
      signatureValue = s.sign();
    } catch (InvalidKeyException | IOException e) {
      throw new SignatureException("Signing failed: " + e.getMessage(), e);
    }
  }

  /** Verifies the signature over the content digest (null: skip the messageDigest check). */
  boolean verify(PublicKey pub, byte[] digest) throws CMSSignatureException {
    try {
      Signature s;
      if (signedAttrs != null) {
        Attribute md = getSignedAttribute(ObjectID.messageDigest);
        if (md == null) throw new CMSSignatureException("No messageDigest attribute", sid);
        byte[] signed = (byte[]) md.getValue()[0].getValue();
        if (digest != null && !Arrays.equals(signed, digest)) throw new CMSSignatureException(new InvalidContentHashException("Content hash mismatch", sid), sid);
        signedDigest = signed;
        s = getSecurityProvider().getSignature(jcaSignatureName(), SecurityProvider.SIGNATURE_VERIFY, pub);
        s.update(signedAttributesEncoding());
      } else {
        signedDigest = digest;
        s = getSecurityProvider().getSignature(rawSignatureName(), SecurityProvider.SIGNATURE_VERIFY, pub);
        s.update(rawInput(digest));
      }
      if (!s.verify(signatureValue)) throw new CMSSignatureException(new InvalidSignatureValueException("Invalid signature value", sid), sid);
      return true;
    } catch (GeneralSecurityException | IOException e) {
      if (e instanceof CMSSignatureException) throw (CMSSignatureException) e;
      throw new CMSSignatureException(e, sid);
    }
  }

  private static void removeAll(List<Attribute> list, ObjectID type) {
    list.removeIf(a -> a.getType().equals(type));
  }

  private static Attribute[] select(List<Attribute> list, ObjectID type) {
    if (list == null) return null;
    List<Attribute> out = new ArrayList<>();
    for (Attribute a : list) if (type == null || a.getType().equals(type)) out.add(a);
    return type != null && out.isEmpty() ? null : out.toArray(new Attribute[0]);
  }

  public int getVersion() {
    return sid instanceof SubjectKeyID ? 3 : 1;
  }

  public CertificateIdentifier getSignerIdentifier() {
    return sid;
  }

  public boolean isSignerCertificate(java.security.cert.X509Certificate cert) {
    try {
      return sid.identifiesCert(cert instanceof X509Certificate ? (X509Certificate) cert : new X509Certificate(cert.getEncoded()));
    } catch (java.security.cert.CertificateException e) {
      return false;
    }
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public byte[] getSignatureValue() {
    return signatureValue;
  }

  public byte[] getSignedDigest() {
    if (signedDigest == null && signedAttrs != null) {
      Attribute md = getSignedAttribute(ObjectID.messageDigest);
      if (md != null) signedDigest = (byte[]) md.getValue()[0].getValue();
    }
    return signedDigest;
  }

  public SecurityProvider getSecurityProvider() {
    return provider != null ? provider : SecurityProvider.getSecurityProvider();
  }

  public void setSecurityProvider(SecurityProvider provider) {
    this.provider = provider;
  }

  public void setSignedAttributes(Attribute[] attributes) {
    signedAttrs = attributes == null ? null : new ArrayList<>(Arrays.asList(attributes));
    signedAttrsDer = null;
  }

  public void addSignedAttribute(Attribute attribute) {
    if (signedAttrs == null) signedAttrs = new ArrayList<>();
    signedAttrs.add(attribute);
    signedAttrsDer = null;
  }

  public void addSignedAttributes(Attribute[] attributes) {
    for (Attribute a : attributes) addSignedAttribute(a);
  }

  public Attribute[] getSignedAttributes() {
    return select(signedAttrs, null);
  }

  public Attribute[] getSignedAttributes(ObjectID type) {
    return select(signedAttrs, type);
  }

  public Attribute getSignedAttribute(ObjectID type) {
    Attribute[] a = select(signedAttrs, type);
    return a == null ? null : a[0];
  }

  public AttributeValue getSignedAttributeValue(ObjectID type) throws CMSException {
    Attribute a = getSignedAttribute(type);
    return a == null ? null : a.getAttributeValue();
  }

  public void setUnsignedAttributes(Attribute[] attributes) {
    unsignedAttrs = attributes == null ? null : new ArrayList<>(Arrays.asList(attributes));
  }

  public void addUnSignedAttribute(Attribute attribute) {
    if (unsignedAttrs == null) unsignedAttrs = new ArrayList<>();
    unsignedAttrs.add(attribute);
  }

  public void addUnsignedAttributes(Attribute[] attributes) {
    for (Attribute a : attributes) addUnSignedAttribute(a);
  }

  public Attribute[] getUnsignedAttributes() {
    return unsignedAttrs == null ? new Attribute[0] : select(unsignedAttrs, null);
  }

  public Attribute[] getUnsignedAttributes(ObjectID type) {
    return select(unsignedAttrs, type);
  }

  public Attribute getUnsignedAttribute(ObjectID type) {
    Attribute[] a = select(unsignedAttrs, type);
    return a == null ? null : a[0];
  }

  public Attribute removeUnSignedAttribute(ObjectID type) {
    Attribute a = getUnsignedAttribute(type);
    if (a != null) removeAll(unsignedAttrs, type);
    return a;
  }

  public boolean equals(Object o) {
    if (!(o instanceof SignerInfo)) return false;
    SignerInfo s = (SignerInfo) o;
    return sid.equals(s.sid) && Arrays.equals(signatureValue, s.signatureValue);
  }

  public int hashCode() {
    return Arrays.hashCode(signatureValue);
  }

  public String toString() {
    return "SignerInfo{" + sid + ", " + digestAlgorithm + ", " + signatureAlgorithm + "}";
  }
}
