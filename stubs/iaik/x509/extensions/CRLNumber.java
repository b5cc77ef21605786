// Stand-in for IAIK's iaik.x509.extensions.CRLNumber: called members only, written from the callers; decodes/encodes the INTEGER.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

public class CRLNumber extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.20", "CRLNumber");
  protected BigInteger number;

  public CRLNumber() {
  }

  public CRLNumber(BigInteger number) {
    this.number = number;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof INTEGER)) throw new X509ExtensionException(getObjectID().getName() + " is not an INTEGER");
    number = (BigInteger) obj.getValue();
  }

  public ASN1Object toASN1Object() {
    return new INTEGER(number);
  }

  public BigInteger getCRLNumber() {
    return number;
  }

  public String toString() {
    return String.valueOf(number);
  }
}
