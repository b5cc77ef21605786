package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;

/**
 * The ASN1 type PKIStatusInfo. <br> The following ASN1 definition is
 * supported:
 *
 * <pre>
 *  PKIStatusInfo ::= SEQUENCE {
 *         status         PKIStatus,
 *         statusString   PKIFreeText       OPTIONAL,
 *         failInfo       PKIFailureInfo    OPTIONAL  }
 * </pre>
 */
public class PKIStatusInfo {

  private PKIStatus pkiStatus = null;

  private PKIFreeText pkiFreeText = null;

  private PKIFailureInfo pkiFailureInfo = null;

  /**
   * Create a new PKIStatusInfo by parsing the given ASN1 object.
   *
   * @param asn1
   *        The PKIStatusInfo SEQUENCE to be parsed.
   */
  public PKIStatusInfo(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }

  /**
   * Free text and failure info start null and are left out of the encoding until set.
   */
  public PKIStatusInfo(PKIStatus status) {
    if (status == null)
      throw new NullPointerException("Arguent \"satus\" must not be null");
    this.pkiStatus = status;
  }

  /**
   * Returns the DER encoded form of this ASN1 type.
   */
  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Getter for property pkiFailureInfo.
   *
   * @return Value of property pkiFailureInfo.
   */
  public PKIFailureInfo getPKIFailureInfo() {
    return this.pkiFailureInfo;
  }

  /**
   * Getter for property pkiFreeText.
   *
   * @return Value of property pkiFreeText.
   */
  public PKIFreeText getPKIFreeText() {
    return this.pkiFreeText;
  }

  /**
   * Getter for property pkiStatus.
   *
   * @return Value of property pkiStatus.
   */
  public PKIStatus getPKIStatus() {
    return this.pkiStatus;
  }

  /**
   * Components are told apart by ASN.1 type. The status comes first, then an optional SEQUENCE
   * taken as free text, then an optional BIT STRING taken as failure info, in that order.
   */
  private void parse(ASN1Object asn1) throws CodingException {
    SEQUENCE sequence;
    int index;
    if (!asn1.isA(ASN.SEQUENCE))
      throw new CodingException("No PKIStatusInfo!");
    sequence = (SEQUENCE) asn1;
    if (sequence.countComponents() < 1)
      throw new CodingException("Too few elements.");
    if (sequence.countComponents() > 3)
      throw new CodingException("Too many elements.");
    // decode elements from SEQUENCE
    this.pkiStatus = new PKIStatus(sequence.getComponentAt(0));
    // Component 0 is always the status. PKIStatus rejects anything that is not an INTEGER.
    index = 1;
    if (index == sequence.countComponents())
      return;
    // then check for optional elements
    if (sequence.getComponentAt(index).isA(ASN.SEQUENCE)) {
      this.pkiFreeText = new PKIFreeText(sequence.getComponentAt(index));
      index++;
      if (index == sequence.countComponents())
        return;
    }
    // Free text may be missing, so failure info can sit at index 1 or 2.
    if (sequence.getComponentAt(index).isA(ASN.BIT_STRING)) {
      this.pkiFailureInfo = new PKIFailureInfo(sequence.getComponentAt(index));
      index++;
    }
    // A component of any other type, or a BIT STRING placed before the SEQUENCE, stays unconsumed
    // and fails here.
    if (index != sequence.countComponents())
      throw new CodingException("No TimeStampReq!");
  }

  /**
   * Setter for property pkiFailureInfo.
   *
   * @param fail_info
   *        New value of property pkiFailureInfo.
   */
  public void setPKIFailureInfo(PKIFailureInfo fail_info) {
    // The setters refuse null, so an optional part, once set, cannot be cleared through them.
    if (fail_info == null)
      throw new NullPointerException("Argument \"fail_info\" must not be null");
    this.pkiFailureInfo = fail_info;
  }

  /**
   * Setter for property pkiFreeText.
   *
   * @param status_string
   *        New value of property pkiFreeText.
   */
  public void setPKIFreeText(PKIFreeText status_string) {
    if (status_string == null)
      throw new NullPointerException("Argument \"status_string\" must not be null");
    this.pkiFreeText = status_string;
  }

  /**
   * Setter for property pkiStatus.
   *
   * @param status
   *        New value of property pkiStatus.
   */
  public void setPKIStatus(PKIStatus status) {
    if (status == null)
      throw new NullPointerException("Argument \"status\" must not be null");
    this.pkiStatus = status;
  }

  /**
   * Returns the ASN1 object of this ASN1 type.
   */
  public ASN1Object toASN1Object() {
    // Writes status, free text, then failure info, the same order parse expects.
    SEQUENCE tmpSeq = new SEQUENCE();
    tmpSeq.addComponent(this.pkiStatus.toASN1Object());
    if (this.pkiFreeText != null)
      tmpSeq.addComponent(this.pkiFreeText.toASN1Object());
    if (this.pkiFailureInfo != null)
      tmpSeq.addComponent(this.pkiFailureInfo.toASN1Object());
    return tmpSeq;
  }

  public String toString() {
    StringBuffer tmpBuffer = new StringBuffer();
    tmpBuffer.append("<PKIStatusInfo>\n");
    tmpBuffer.append(this.pkiStatus.toString() + "\n");
    if (this.pkiFreeText != null)
      tmpBuffer.append(this.pkiFreeText.toString() + "\n");
    if (this.pkiFailureInfo != null)
      tmpBuffer.append(this.pkiFailureInfo.toString() + "\n");
    tmpBuffer.append("</PKIStatusInfo>");
    return tmpBuffer.toString();
  }
}
