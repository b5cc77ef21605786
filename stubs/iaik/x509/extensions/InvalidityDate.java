// Stand-in for IAIK's iaik.x509.extensions.InvalidityDate: called members only, written from the callers; decodes/encodes the GeneralizedTime.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Date;

public class InvalidityDate extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.24", "InvalidityDate");
  private Date date;

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      date = new ChoiceOfTime(obj).getDate();
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid InvalidityDate: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    return new ChoiceOfTime(date, iaik.asn1.ASN.GeneralizedTime).toASN1Object();
  }

  public Date getInvalidityDate() {
    return date;
  }

  public String toString() {
    return String.valueOf(date);
  }
}
