/*
 * Holds the seconds, millis and micros parts of an accuracy value and converts it to and from an
 * ASN.1 SEQUENCE. The constructor that takes an ASN1Object fills the three fields through parse,
 * the setters fill them one at a time with range checks, and toASN1Object and getEncoded write
 * them back out. Millis and micros must be 1..999 when set, so a value of 0 in either field means
 * absent, and that element is left out on encoding.
 */
package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * The ASN1 type Accuracy. <br> The following ASN1 definition is supported:
 *
 * <pre>
 *  Accuracy ::= SEQUENCE {
 *        seconds        INTEGER              OPTIONAL,
 *        millis     [0] INTEGER  (1..999)    OPTIONAL,
 *        micros     [1] INTEGER  (1..999)    OPTIONAL  }
 * </pre>
 */
public class Accuracy {

  /**
   * Zero by default, and toASN1Object writes it in every case, so an Accuracy whose seconds was
   * never set encodes as INTEGER 0.
   */
  private int seconds = 0;

  private int millis = 0;

  private int micros = 0;

  public Accuracy() {}

  public Accuracy(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }

  /**
   * The range checks are shared by the setters and parse; parse catches their
   * IllegalArgumentException and rethrows it as a CodingException.
   */
  protected void checkRangeOfMicros(int micros) {
    if ((micros < 1) || (micros > 999))
      throw new IllegalArgumentException("Micros " + String.valueOf(1) + ".." + String.valueOf(999));
  }

  protected void checkRangeOfMillis(int millis) {
    if ((millis < 1) || (millis > 999))
      throw new IllegalArgumentException("Millis " + String.valueOf(1) + ".." + String.valueOf(999));
  }

  protected void checkRangeOfSeconds(int seconds) {
    if (seconds < 0)
      throw new IllegalArgumentException("Seconds >= " + String.valueOf(0));
  }

  /**
   * Returns the DER encoded form of this ASN1 type.
   */
  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public int getMicros() {
    return this.micros;
  }

  public int getMillis() {
    return this.millis;
  }

  public int getSeconds() {
    return this.seconds;
  }

  /**
   * Walks the components in order with index, takes each optional element only if its type and tag
   * match, and returns as soon as index reaches the component count. Example: SEQUENCE { INTEGER
   * 2, [1] 500 } sets seconds to 2, passes the first tagged branch because its tag is not 0, sets
   * micros to 500 in the second, and ends with index 2 equal to the count.
   */
  private void parse(ASN1Object asn1) throws CodingException {
    SEQUENCE sequence;
    int index;
    INTEGER tmpInt;
    int tmp;
    CON_SPEC tmpCon;
    if (!asn1.isA(ASN.SEQUENCE))
      throw new CodingException("No Accuracy!");
    sequence = (SEQUENCE) asn1;
    if (sequence.countComponents() < 0)
      throw new CodingException("Too few elements.");
    if (sequence.countComponents() > 3)
      throw new CodingException("Too many elements.");
    // decode elements from SEQUENCE
    index = 0;
    if (index == sequence.countComponents())
      return;
    // first check for optional elements
    if (sequence.getComponentAt(index).isA(ASN.INTEGER)) {
      tmpInt = (INTEGER) sequence.getComponentAt(index);
      tmp = ((BigInteger) tmpInt.getValue()).intValue();
      try {
        checkRangeOfSeconds(tmp);
      }
      catch (IllegalArgumentException e) {
        throw new CodingException("Wrong seconds format");
      }
      this.seconds = tmp;
      index++;
      if (index == sequence.countComponents())
        return;
    }
    // optional millis, tagged [0]
    if (sequence.getComponentAt(index).isA(ASN.CON_SPEC)) {
      tmpCon = (CON_SPEC) sequence.getComponentAt(index);
      // An implicit tag hides the INTEGER type, so the content is reinterpreted as INTEGER before
      // getValue is cast.
      if (tmpCon.isImplicitlyTagged())
        tmpCon.forceImplicitlyTagged(ASN.INTEGER);
      if (tmpCon.getAsnType().getTag() == 0) {
        tmpInt = (INTEGER) tmpCon.getValue();
        tmp = ((BigInteger) tmpInt.getValue()).intValue();
        try {
          checkRangeOfMillis(tmp);
        }
        catch (IllegalArgumentException e) {
          throw new CodingException("Wrong millis format");
        }
        this.millis = tmp;
        index++;
        if (index == sequence.countComponents())
          return;
      }
    }
    // optional micros, tagged [1]
    if (sequence.getComponentAt(index).isA(ASN.CON_SPEC)) {
      tmpCon = (CON_SPEC) sequence.getComponentAt(index);
      if (tmpCon.isImplicitlyTagged())
        tmpCon.forceImplicitlyTagged(ASN.INTEGER);
      if (tmpCon.getAsnType().getTag() == 1) {
        tmpInt = (INTEGER) tmpCon.getValue();
        tmp = ((BigInteger) tmpInt.getValue()).intValue();
        try {
          checkRangeOfMillis(tmp);
        }
        catch (IllegalArgumentException e) {
          throw new CodingException("Wrong micros format");
        }
        this.micros = tmp;
        index++;
      }
      else {
        throw new CodingException("Wrong millis tag " + String.valueOf(tmpCon.getAsnType().getTag()));
      }
    }
    // A component left over after the optional elements, such as a second untagged INTEGER, makes
    // the whole input rejected.
    if (index != sequence.countComponents())
      throw new CodingException("No Accuracy!");
  }

  public void setMicros(int micros) {
    checkRangeOfMicros(micros);
    this.micros = micros;
  }

  public void setMillis(int millis) {
    checkRangeOfMillis(millis);
    this.millis = millis;
  }

  public void setSeconds(int seconds) {
    checkRangeOfSeconds(seconds);
    this.seconds = seconds;
  }

  /**
   * Returns the ASN1 object of this ASN1 type.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE tmpSeq = new SEQUENCE();
    tmpSeq.addComponent(new INTEGER(this.seconds));
    // Millis and micros are written only when positive, so an Accuracy with only seconds set
    // encodes as a one-element SEQUENCE.
    if (this.millis > 0)
      tmpSeq.addComponent(new CON_SPEC(0, new INTEGER(this.millis), true));
    if (this.micros > 0)
      tmpSeq.addComponent(new CON_SPEC(1, new INTEGER(this.micros), true));
    return tmpSeq;
  }

  public String toString() {
    StringBuffer tmpBuffer = new StringBuffer();
    tmpBuffer.append("<Accuracy>\n");
    tmpBuffer.append("	Seconds: " + String.valueOf(this.seconds) + "\n");
    tmpBuffer.append("	Millis: " + String.valueOf(this.millis) + "\n");
    tmpBuffer.append("	Micros: " + String.valueOf(this.micros) + "\n");
    tmpBuffer.append("</Accuracy>");
    return tmpBuffer.toString();
  }
}
