// Stand-in for IAIK's iaik.cms.UnknownOtherRecipientInfoValue: called members only; keeps an unregistered
// OtherRecipientInfo value as read (it cannot decrypt).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import java.security.Key;
import javax.crypto.SecretKey;

public class UnknownOtherRecipientInfoValue extends OtherRecipientInfoValue {
  private final ObjectID type;
  private ASN1Object value;

  public UnknownOtherRecipientInfoValue(ObjectID type) {
    this.type = type;
  }

  public ObjectID getType() {
    return type;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public SecretKey decryptKey(Key key, KeyIdentifier id, String alg) {
    throw new UnsupportedOperationException("Unknown OtherRecipientInfo type " + type.getNameAndID());
  }

  public void encryptKey(SecretKey key) {
    throw new UnsupportedOperationException("Unknown OtherRecipientInfo type " + type.getNameAndID());
  }

  public byte[] getEncryptedKey(KeyIdentifier id) {
    return null;
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[0];
  }

  public boolean isRecipientInfoFor(KeyIdentifier id) {
    return false;
  }

  public CertificateIdentifier isRecipientInfoFor(iaik.x509.X509Certificate cert) {
    return null;
  }

  public String toString() {
    return "OtherRecipientInfo " + type.getNameAndID();
  }
}
