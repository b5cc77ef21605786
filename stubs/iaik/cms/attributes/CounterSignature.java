// Stand-in for IAIK's iaik.cms.attributes.CounterSignature: called members only, written from the callers.
// The countersignature attribute (RFC 5652 11.4): a SignerInfo signing the signature value of another SignerInfo.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSSignatureException;
import iaik.cms.CounterSignHelper;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignerInfo;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class CounterSignature extends AttributeValue {
  public static final ObjectID oid = ObjectID.countersignature;

  static {
    Attribute.register(oid, CounterSignature.class);
  }

  private SignerInfo info;

  public CounterSignature() {
    info = new SignerInfo();
  }

  public CounterSignature(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public CounterSignature(CertificateIdentifier sid, AlgorithmID digestAlgorithm, PrivateKey key) {
    info = new SignerInfo(sid, digestAlgorithm, key);
  }

  public CounterSignature(CertificateIdentifier sid, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey key) {
    info = new SignerInfo(sid, digestAlgorithm, signatureAlgorithm, key);
  }

  /** Signs the signature value of the given signer. */
  public void counterSign(SignerInfo signer) throws NoSuchAlgorithmException, SignatureException {
    counterSign(signer.getSignatureValue());
  }

  public void counterSign(CounterSignature signer) throws NoSuchAlgorithmException, SignatureException {
    counterSign(signer.getSignatureValue());
  }

  private void counterSign(byte[] value) throws NoSuchAlgorithmException, SignatureException {
    CounterSignHelper.sign(info, value);
  }

  public boolean verify(PublicKey key, SignerInfo signer) throws CMSSignatureException {
    return verify(key, signer.getSignatureValue());
  }

  public boolean verify(PublicKey key, CounterSignature signer) throws CMSSignatureException {
    return verify(key, signer.getSignatureValue());
  }

  private boolean verify(PublicKey key, byte[] value) throws CMSSignatureException {
    return CounterSignHelper.verify(info, key, value);
  }

  SignerInfo signerInfo() {
    return info;
  }

  public CertificateIdentifier getSignerIdentifier() {
    return info.getSignerIdentifier();
  }

  public AlgorithmID getDigestAlgorithm() {
    return info.getDigestAlgorithm();
  }

  public AlgorithmID getSignatureAlgorithm() {
    return info.getSignatureAlgorithm();
  }

  public byte[] getSignatureValue() {
    return info.getSignatureValue();
  }

  public byte[] getSignedDigest() {
    return info.getSignedDigest();
  }

  public void setSignedAttributes(Attribute[] a) {
    info.setSignedAttributes(a);
  }

  public void addSignedAttributes(Attribute[] a) {
    info.addSignedAttributes(a);
  }

  public Attribute[] getSignedAttributes() {
    return info.getSignedAttributes();
  }

  public Attribute[] getSignedAttributes(ObjectID type) {
    return info.getSignedAttributes(type);
  }

  public Attribute getSignedAttribute(ObjectID type) {
    return info.getSignedAttribute(type);
  }

  public void setUnsignedAttributes(Attribute[] a) {
    info.setUnsignedAttributes(a);
  }

  public void addUnsignedAttributes(Attribute[] a) {
    info.addUnsignedAttributes(a);
  }

  public void addUnSignedAttribute(Attribute a) {
    info.addUnSignedAttribute(a);
  }

  public Attribute[] getUnsignedAttributes() {
    return info.getUnsignedAttributes();
  }

  public Attribute[] getUnsignedAttributes(ObjectID type) {
    return info.getUnsignedAttributes(type);
  }

  public Attribute getUnsignedAttribute(ObjectID type) {
    return info.getUnsignedAttribute(type);
  }

  public void decode(ASN1Object obj) throws CodingException {
    info = new SignerInfo(obj);
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public ASN1Object toASN1Object() throws CodingException {
    return info.toASN1Object();
  }

  public boolean equals(Object o) {
    return o instanceof CounterSignature && info.equals(((CounterSignature) o).info);
  }

  public int hashCode() {
    return info.hashCode();
  }
}
