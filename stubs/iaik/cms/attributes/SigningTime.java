// Stand-in for IAIK's iaik.cms.attributes.SigningTime: called members only, written from the callers.
// The signingTime attribute (RFC 5652 11.3): UTCTime before 2050, GeneralizedTime after.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import java.io.IOException;
import java.util.Date;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Time;

public class SigningTime extends AttributeValue {
  public static final ObjectID oid = ObjectID.signingTime;

  static {
    Attribute.register(oid, SigningTime.class);
  }

  private Date time;

  public SigningTime() {
    time = new Date((System.currentTimeMillis() / 1000) * 1000);
  }

  public SigningTime(Date time) {
    this.time = time;
  }

  public SigningTime(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public Date get() {
    return time;
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      time = Time.getInstance(ASN1Primitive.fromByteArray(iaik.asn1.DerCoder.encode(obj))).getDate();
    } catch (IOException | RuntimeException e) {
      throw new CodingException("Not a signing time: " + e.getMessage());
    }
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public ASN1Object toASN1Object() throws CodingException {
    try {
      return iaik.asn1.DerCoder.decode(new Time(time).toASN1Primitive().getEncoded());
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }
}
