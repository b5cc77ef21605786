package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;

import java.math.BigInteger;

/**
 * The ASN1 type PKIStatus. <br> The following ASN1 definition is supported:
 *
 * <pre>
 * PKIStatus ::= INTEGER {
 *     granted(0)
 *     -- when the PKIStatus contains the value zero a Time Stamp Token, as requested, is present.
 *     grantedWithMods(1)
 *     -- when the PKIStatus contains the value one a Time Stamp Token, with modifications, is present.
 *     rejection(2)
 *     waiting(3)
 *     revocationWarning(4)
 *     -- this message contains a warning that a revocation is imminent
 *     revocationNotification(5)
 *     -- notification that a revocation has occurred
 *     }
 * </pre>
 */
public class PKIStatus {

  public static final int GRANTED = 0;

  public static final int GRANTED_WITH_MODS = 1;

  public static final int REJECTION = 2;

  public static final int WAITING = 3;

  public static final int REVOCATION_WARNING = 4;

  public static final int REVOCATION_NOTIFICATION = 5;

  public static final String GRANTED_TEXT = "granted, when the PKIStatus contains the value zero a Time Stamp Token, as requested, is present";

  public static final String GRANTED_WITH_MODS_TEXT = "granted with mods, when the PKIStatus contains the value one a Time Stamp Token, with modifications, is present";

  public static final String REJECTION_TEXT = "rejection";

  public static final String WAITING_TEXT = "waiting";

  public static final String REVOCATION_WARNING_TEXT = "revocationWarning, this message contains a warning that a revocation is imminent";

  public static final String REVOCATION_NOTIFICATION_TEXT = "revocationNotification, notification that a revocation has occurred";

  /**
   * 2 is REJECTION. Every constructor replaces it.
   */
  private int status = 2;

  public PKIStatus(int status) {
    testStatusBounds(status);
    this.status = status;
  }

  public PKIStatus(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Getter for property status.
   *
   * @return Value of property status.
   */
  public int getStatus() {
    return this.status;
  }

  /**
   * Maps the status number to its descriptive text.
   */
  public String getStatusString() {
    String statusString;
    switch (status) {
    case GRANTED:
      statusString = GRANTED_TEXT;
      break;
    case GRANTED_WITH_MODS:
      statusString = GRANTED_WITH_MODS_TEXT;
      break;
    case REJECTION:
      statusString = REJECTION_TEXT;
      break;
    case WAITING:
      statusString = WAITING_TEXT;
      break;
    case REVOCATION_WARNING:
      statusString = REVOCATION_WARNING_TEXT;
      break;
    case REVOCATION_NOTIFICATION:
      statusString = REVOCATION_NOTIFICATION_TEXT;
      break;
    default:
      statusString = "";
      break;
    }
    return statusString;
  }

  private void parse(ASN1Object asn1) throws CodingException {
    int status;
    if (!asn1.isA(ASN.INTEGER))
      throw new CodingException("No PKIStatus!");
    // BigInteger.intValue keeps only the low 32 bits, so wider values are refused before it runs.
    BigInteger value = (BigInteger) ((INTEGER) asn1).getValue();
    if (value.bitLength() > 31)
      throw new CodingException("Wrong status field value: " + value.toString());
    status = value.intValue();
    try {
      testStatusBounds(status);
    }
    catch (IllegalArgumentException e) {
      // Turned into a CodingException so callers of the ASN1 constructor see a decoding error.
      throw new CodingException("Wrong status field value: " + String.valueOf(status));
    }
    this.status = status;
  }

  /**
   * Setter for property status.
   *
   * @param status
   *        New value of property status.
   */
  public void setStatus(int status) {
    testStatusBounds(status);
    this.status = status;
  }

  /**
   * 0..5 covers exactly the six named constants. Since set and parse both pass through here,
   * getStatusString's default branch is not reached through these paths.
   */
  protected void testStatusBounds(int status) {
    if ((status < 0) || (status > 5))
      throw new IllegalArgumentException("Status must be between " + String.valueOf(0) + " and "
          + String.valueOf(5));
  }

  /**
   * Returns the ASN1 object of this ASN1 type.
   */
  public ASN1Object toASN1Object() {
    return new INTEGER(this.status);
  }

  public String toString() {
    StringBuffer str = new StringBuffer();
    str.append("<PKIStatus>\n	" + String.valueOf(this.status) + "\n	");
    str.append(getStatusString());
    str.append("\n</PKIStatus>");
    return str.toString();
  }
}
