package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

/**
 * The ASN1 type PKIFailureInfo. <br> The following ASN1 definition is
 * supported:
 *
 * <pre>
 *  PKIFailureInfo ::= BIT STRING {
 *       badAlg(0)
 *       -- unrecognized or unsupported Algorithm Identifier
 *       badRequest(2)
 *       -- transaction not permitted or supported
 *       badDataFromat(5)
 *       -- the data submitted has the wrong format
 *       timeNotAvailable(14)
 *       -- the TSA's time source is not available
 *       unacceptedPolicy(15)
 *       -- the requested TSA policy is not supported by the TSA
 *       unacceptedExtension(16)
 *       -- the requested extension is not supported by the TSA
 *       addInfoNotAvailable(17)
 *       -- the additional information requested could not be understood
 *       -- or is not available
 *       systemFailure(25)
 *       -- the request cannot be handled due to system failure
 *       }
 * </pre>
 */
public class PKIFailureInfo {

  /**
   * Each constant is a bit string written as '0'/'1' characters, bit 0 first. Its single 1 sits at
   * the bit number of the named failure, e.g. BAD_DATA_FORMAT has its 1 at index 5 and
   * SYSTEM_FAILURE at index 25.
   */
  public static final String BAD_ALG = "1";

  public static final String BAD_REQUEST = "001";

  public static final String BAD_DATA_FORMAT = "000001";

  public static final String TIME_NOT_AVAILABLE = "000000000000001";

  public static final String UNACCEPTED_POLICY = "0000000000000001";

  public static final String UNACCEPTED_EXTENSION = "00000000000000001";

  public static final String ADD_INFO_NOT_AVAILABLE = "000000000000000001";

  public static final String SYSTEM_FAILURE = "00000000000000000000000001";

  protected static final String BAD_ALG_TEXT = "unrecognized or unsupported Algorithm Identifier";

  protected static final String BAD_REQUEST_TEXT = "transaction not permitted or supported";

  protected static final String BAD_DATA_FORMAT_TEXT = "the data submitted has the wrong format";

  protected static final String TIME_NOT_AVAILABLE_TEXT = "the TSA's time source is not available";

  protected static final String UNACCEPTED_POLICY_TEXT = "the requested TSA policy is not supported by the TSA";

  protected static final String UNACCEPTED_EXTENSION_TEXT = "the requested extension is not supported by the TSA";

  protected static final String ADD_INFO_NOT_AVAILABLE_TEXT = "the additional information requested could not be understood or is not available";

  protected static final String SYSTEM_FAILURE_TEXT = "the request cannot be handled due to system failure";

  /**
   * Every constructor overwrites this. "0" on its own would fail testFailureInfoBounds, since it
   * holds no 1.
   */
  private String failureInfo = "0";

  public PKIFailureInfo(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }

  public PKIFailureInfo(String failInfo) {
    testFailureInfoBounds(failInfo);
    this.failureInfo = failInfo;
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Getter for property failureInfo.
   *
   * @return Value of property failureInfo.
   */
  public String getFailureInfo() {
    return this.failureInfo;
  }

  private void parse(ASN1Object asn1) throws CodingException {
    if (!asn1.isA(ASN.BIT_STRING))
      throw new CodingException("No PKIFailureInfo!");
    try {
      // The bits come back in the same character form as the constants, so the bounds check below
      // can work on them directly.
      this.failureInfo = ((BIT_STRING) asn1).getBinaryString();
    }
    catch (NumberFormatException e) {
      throw new CodingException("No BIT_STRING!");
    }
    try {
      testFailureInfoBounds(this.failureInfo);
    }
    catch (IllegalArgumentException e) {
      throw new CodingException("Wrong failure info field value: "
          + String.valueOf(this.failureInfo));
    }
  }

  /**
   * Setter for property failureInfo.
   *
   * @param failureInfo
   *        New value of property failureInfo.
   */
  public void setFailureInfo(String failureInfo) {
    testFailureInfoBounds(failureInfo);
    this.failureInfo = failureInfo;
  }

  /**
   * Only the first '1' is examined, and it must be at one of the eight defined bit numbers. Later
   * 1s are ignored. A string with no 1 gives indexOf -1 and is rejected.
   */
  protected void testFailureInfoBounds(String failureInfo) {
    int i = failureInfo.indexOf('1');
    if ((i != 0) && (i != 2) && (i != 5) && (i != 14) && (i != 15) && (i != 16) && (i != 17)
        && (i != 25))
      throw new IllegalArgumentException("Illegale FailureInfo value.");
  }

  /**
   * Returns the ASN1 object of this ASN1 type.
   */
  public ASN1Object toASN1Object() {
    return new BIT_STRING(this.failureInfo);
  }

  public String toString() {
    StringBuffer str = new StringBuffer();
    str.append("<PKIFailureInfo>\n	" + String.valueOf(this.failureInfo) + "\n	");
    // Like the bounds check, the text describes only the first set bit.
    int index = this.failureInfo.indexOf('1');
    if (index == 0)
      str.append(BAD_ALG_TEXT);
    else if (index == 2)
      str.append(BAD_REQUEST_TEXT);
    else if (index == 5)
      str.append(BAD_DATA_FORMAT_TEXT);
    else if (index == 14)
      str.append(TIME_NOT_AVAILABLE_TEXT);
    else if (index == 15)
      str.append(UNACCEPTED_POLICY_TEXT);
    else if (index == 16)
      str.append(UNACCEPTED_EXTENSION_TEXT);
    else if (index == 17)
      str.append(ADD_INFO_NOT_AVAILABLE_TEXT);
    else if (index == 25)
      str.append(SYSTEM_FAILURE_TEXT);
    str.append("\n</PKIFailureInfo>");
    return str.toString();
  }
}
