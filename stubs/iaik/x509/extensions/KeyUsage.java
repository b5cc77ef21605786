// Stand-in for IAIK's iaik.x509.extensions.KeyUsage: called members only, written from the callers; decodes/encodes the keyUsage BIT STRING (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/** Usages as bit masks: bit n of the BIT STRING is the value 1 << n. */
public class KeyUsage extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");
  public static final int digitalSignature = 1;
  public static final int nonRepudiation = 2;
  public static final int keyEncipherment = 4;
  public static final int dataEncipherment = 8;
  public static final int keyAgreement = 16;
  public static final int keyCertSign = 32;
  public static final int cRLSign = 64;
  public static final int encipherOnly = 128;
  public static final int decipherOnly = 256;

  private int usage;

  public KeyUsage() {
  }

  public KeyUsage(int usage) {
    this.usage = usage;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof BIT_STRING)) throw new X509ExtensionException("KeyUsage is not a BIT STRING");
    String bits = ((BIT_STRING) obj).getBinaryString();
    if (bits.length() > 9 && bits.indexOf('1', 9) >= 0) throw new X509ExtensionException("KeyUsage has unknown bits: " + bits);
    usage = 0;
    for (int i = 0; i < Math.min(9, bits.length()); i++) if (bits.charAt(i) == '1') usage |= 1 << i;
  }

  public ASN1Object toASN1Object() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 9; i++) sb.append((usage & (1 << i)) != 0 ? '1' : '0');
    int end = sb.length();
    while (end > 0 && sb.charAt(end - 1) == '0') end--;
    return new BIT_STRING(sb.substring(0, end));
  }

  public short get() {
    return (short) usage;
  }

  public boolean isSet(int bits) {
    return (usage & bits) == bits;
  }

  public String toString() {
    String[] names = {"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < names.length; i++) if ((usage & (1 << i)) != 0) sb.append(sb.length() > 0 ? ", " : "").append(names[i]);
    return sb.toString();
  }
}
