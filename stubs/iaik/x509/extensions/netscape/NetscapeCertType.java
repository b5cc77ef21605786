// Stand-in for IAIK's iaik.x509.extensions.netscape.NetscapeCertType: called members only, written from the callers; decodes/encodes the BIT STRING.
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/** The type as an int whose low byte is the first byte of the BIT STRING (0x80 = SSL client ... 0x01 = object signing CA). */
public class NetscapeCertType extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");
  private int type;

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof BIT_STRING)) throw new X509ExtensionException("NetscapeCertType is not a BIT STRING");
    byte[] b = (byte[]) obj.getValue();
    type = b.length == 0 ? 0 : b[0] & 0xff;
  }

  public ASN1Object toASN1Object() {
    StringBuilder sb = new StringBuilder();
    for (int i = 7; i >= 0; i--) sb.append((type & (1 << i)) != 0 ? '1' : '0');
    int end = sb.length();
    while (end > 0 && sb.charAt(end - 1) == '0') end--;
    return new BIT_STRING(sb.substring(0, end));
  }

  public int getCertType() {
    return type;
  }
}
