// Stand-in for IAIK's iaik.cms.KeyAgreeRecipientInfo: called members only, written from the callers (parsing and decryption).
// KeyAgreeRecipientInfo (RFC 5652 6.2.2, ECDH per RFC 5753): read with Bouncy Castle's ASN.1; the key-encryption key is agreed
// with Bouncy Castle's ECDH-with-KDF KeyAgreement over ECC-CMS-SharedInfo and the content-encryption key unwrapped with it.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.security.*;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import org.bouncycastle.asn1.cms.RecipientEncryptedKey;
import org.bouncycastle.asn1.cms.ecc.ECCCMSSharedInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;

public class KeyAgreeRecipientInfo extends RecipientInfo {
  private static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();
  private org.bouncycastle.asn1.cms.KeyAgreeRecipientInfo kari;
  private final List<CertificateIdentifier> rids = new ArrayList<>();
  private final List<byte[]> keys = new ArrayList<>();

  public KeyAgreeRecipientInfo(ASN1Object obj, SecurityProvider provider) {
    securityProvider_ = provider;
    decode(obj);
  }

  public void decode(ASN1Object obj) {
    kari = org.bouncycastle.asn1.cms.KeyAgreeRecipientInfo.getInstance(Utils.bc(obj));
    version_ = kari.getVersion().intValueExact();
    keyEncryptionAlgorithm_ = Utils.alg(kari.getKeyEncryptionAlgorithm());
    rids.clear();
    keys.clear();
    for (ASN1Encodable e : kari.getRecipientEncryptedKeys()) {
      RecipientEncryptedKey rek = RecipientEncryptedKey.getInstance(e);
      if (rek.getIdentifier().getIssuerAndSerialNumber() != null) rids.add(new IssuerAndSerialNumber(Utils.iaik(rek.getIdentifier().getIssuerAndSerialNumber())));
      else rids.add(new RecipientKeyIdentifier(Utils.iaik(rek.getIdentifier().getRKeyID())));
      keys.add(rek.getEncryptedKey().getOctets());
    }
  }

  private int index(KeyIdentifier id) {
    if (id == null) return rids.isEmpty() ? -1 : 0;
    for (int i = 0; i < rids.size(); i++) if (rids.get(i).equals(id)) return i;
    return -1;
  }

  public SecretKey decryptKey(Key key, KeyIdentifier recipient, String cekAlgorithm) throws CMSException, InvalidKeyException {
    int i = index(recipient);
    if (i < 0) throw new CMSException("No encrypted key for " + recipient);
    try {
      AlgorithmIdentifier wrapAlg = AlgorithmIdentifier.getInstance(kari.getKeyEncryptionAlgorithm().getParameters());
      Cipher wrap = Cipher.getInstance(wrapAlg.getAlgorithm().getId(), BC);
      int keyBits = wrapAlg.getAlgorithm().getId().startsWith("2.16.840.1.101.3.4.1.2") ? 192
          : wrapAlg.getAlgorithm().getId().startsWith("2.16.840.1.101.3.4.1.4") ? 256 : wrapAlg.getAlgorithm().getId().startsWith("2.16.840.1.101.3.4.1") ? 128 : 192;
      ASN1OctetString ukm = kari.getUserKeyingMaterial();
      byte[] sharedInfo = new ECCCMSSharedInfo(wrapAlg, ukm == null ? null : ukm.getOctets(),
          new byte[] {(byte) (keyBits >>> 24), (byte) (keyBits >>> 16), (byte) (keyBits >>> 8), (byte) keyBits}).getEncoded(ASN1Encoding.DER);
      KeyAgreement ka = KeyAgreement.getInstance(kari.getKeyEncryptionAlgorithm().getAlgorithm().getId(), BC);
      ka.init(key, new UserKeyingMaterialSpec(sharedInfo));
      ka.doPhase(originatorKey((PrivateKey) key), true);
      SecretKey kek = ka.generateSecret(wrapAlg.getAlgorithm().getId());
      wrap.init(Cipher.UNWRAP_MODE, kek);
      return (SecretKey) wrap.unwrap(keys.get(i), cekAlgorithm == null ? "RAW" : cekAlgorithm, Cipher.SECRET_KEY);
    } catch (GeneralSecurityException | IOException | RuntimeException e) {
      if (e instanceof InvalidKeyException) throw (InvalidKeyException) e;
      throw new CMSException("Key agreement decryption failed: " + e);
    }
  }

  private PublicKey originatorKey(PrivateKey key) throws GeneralSecurityException, CMSException {
    OriginatorIdentifierOrKey o = kari.getOriginator();
    if (o.getOriginatorKey() == null) throw new CMSException("Originator given by certificate identifier; its key is not known here");
    byte[] point = o.getOriginatorKey().getPublicKey().getOctets();
    if (!(key instanceof ECPrivateKey)) throw new CMSException("Only ECDH key agreement is supported");
    java.security.spec.ECParameterSpec params = ((ECPrivateKey) key).getParams();
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(org.bouncycastle.jce.ECPointUtil.decodePoint(params.getCurve(), point), params));
  }

  /**
   * Always throws in this stub, since its only constructor parses an existing structure; IAIK's
   * KeyAgreeRecipientInfo can also be built for new recipients and wrap a content-encryption key
   * for them.
   */
  public void encryptKey(SecretKey key) throws CMSException {
    throw new CMSException("A parsed KeyAgreeRecipientInfo cannot encrypt a new key");
  }

  public byte[] getEncryptedKey(KeyIdentifier recipient) throws CMSException {
    int i = index(recipient);
    if (i < 0) throw new CMSException("No encrypted key for " + recipient);
    return keys.get(i);
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return rids.toArray(new KeyIdentifier[0]);
  }

  public boolean isRecipientInfoFor(KeyIdentifier id) {
    return index(id) >= 0 && id != null;
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    for (CertificateIdentifier c : rids) if (c.identifiesCert(cert)) return c;
    return null;
  }

  public ASN1Object toASN1Object() {
    return Utils.iaik(kari);
  }

  public String toString() {
    return "KeyAgreeRecipientInfo: " + keyEncryptionAlgorithm_ + ", " + rids;
  }
}
