// Stand-in for IAIK's iaik.cms.KeyTransRecipientInfo: called members only, written from the callers.
// KeyTransRecipientInfo ::= SEQUENCE { version, rid RecipientIdentifier, keyEncryptionAlgorithm, encryptedKey OCTET STRING };
// the content-encryption key is wrapped with the recipient's public key through the JCA (SecurityProvider.wrapKey).
package iaik.cms;

import iaik.asn1.*;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.SecretKey;

public class KeyTransRecipientInfo extends RecipientInfo {
  private CertificateIdentifier rid;
  private byte[] encryptedKey;
  private X509Certificate recipientCertificate;

  public KeyTransRecipientInfo(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm) {
    this(cert, CertificateIdentifier.ISSUER_AND_SERIALNUMBER, keyEncryptionAlgorithm);
  }

  public KeyTransRecipientInfo(X509Certificate cert, int ridType, AlgorithmID keyEncryptionAlgorithm) {
    recipientCertificate = cert;
    keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    if (ridType == CertificateIdentifier.SUBJECT_KEY_IDENTIFIER) {
      try {
        rid = new SubjectKeyID(cert);
        version_ = 2;
        return;
      } catch (iaik.x509.X509ExtensionException e) {
        // no key identifier: fall back to issuer and serial number
      }
    }
    rid = new IssuerAndSerialNumber(cert);
    version_ = 0;
  }

  private SecurityProvider prov() {
    return securityProvider_ != null ? securityProvider_ : SecurityProvider.getSecurityProvider();
  }

  public KeyTransRecipientInfo(ASN1Object obj) {
    decode(obj);
  }

  public void decode(ASN1Object obj) {
    version_ = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    ASN1Object r = obj.getComponentAt(1);
    rid = r.isA(ASN.CON_SPEC) ? new SubjectKeyID((ASN1Object) r.getValue()) : new IssuerAndSerialNumber(r);
    keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));
    encryptedKey = (byte[]) obj.getComponentAt(3).getValue();
  }

  public SecretKey decryptKey(Key key, KeyIdentifier recipient, String cekAlgorithm) throws CMSException, InvalidKeyException {
    String alg = cekAlgorithm == null ? "RAW" : cekAlgorithm;
    return prov().unwrapKey(encryptedKey, keyEncryptionAlgorithm_, key, null, alg);
  }

  public void encryptKey(SecretKey cek) throws CMSException {
    if (recipientCertificate == null) throw new CMSException("No recipient certificate to encrypt the key for");
    encryptedKey = prov().wrapKey(cek, keyEncryptionAlgorithm_, recipientCertificate.getPublicKey(), null);
  }

  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  public byte[] getEncryptedKey(KeyIdentifier recipient) {
    return encryptedKey;
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[] {rid};
  }

  public boolean isRecipientInfoFor(KeyIdentifier id) {
    return rid.equals(id);
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return rid.identifiesCert(cert) ? rid : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(rid instanceof SubjectKeyID ? new CON_SPEC(0, rid.toASN1Object(), true) : rid.toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }

  public String toString() {
    return "KeyTransRecipientInfo: " + rid + ", " + keyEncryptionAlgorithm_;
  }
}
