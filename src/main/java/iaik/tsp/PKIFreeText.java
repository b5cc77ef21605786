/*
 * Holds an ordered list of strings that is read from and written as an ASN.1 SEQUENCE of
 * UTF8String. The strings sit in a Vector in insertion order: parse appends each decoded
 * component, addString and setStringAt change the list, and toASN1Object emits one UTF8String per
 * entry in that same order.
 */
package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Vector;

/**
 * The ASN1 type PKIFreeText. <br> The following ASN1 definition is supported:
 *
 * <pre>
 *  PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF [UTF8String]
 * </pre>
 */
public class PKIFreeText {

  /**
   * Positions in this Vector match component positions in the encoded SEQUENCE.
   */
  private Vector strings;

  public PKIFreeText(ASN1Object asn1) throws CodingException {
    this.strings = new Vector();
    parse(asn1);
  }

  /**
   * Starts the list with exactly one entry.
   */
  public PKIFreeText(String text) {
    if (text == null)
      throw new NullPointerException("Argument \"text\" must not be null");
    this.strings = new Vector();
    this.strings.addElement(text);
  }

  public void addString(String text) {
    this.strings.addElement(text);
  }

  /**
   * Returns the DER encoded form of this ASN1 type.
   */
  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public int getSize() {
    return this.strings.size();
  }

  public String getStringAt(int index) {
    return (String) this.strings.elementAt(index);
  }

  private void parse(ASN1Object asn1) throws CodingException {
    SEQUENCE sequence;
    int count, index;
    String str;
    ASN1Object asn1Obj;
    if (!asn1.isA(ASN.SEQUENCE))
      throw new CodingException("No PKIFreeText!");
    sequence = (SEQUENCE) asn1;
    count = sequence.countComponents();
    // An empty SEQUENCE is refused because at least one string is required.
    if (count < 1)
      throw new CodingException("To few elements.");
    str = null;
    for (index = 0; index < count; index++) {
      asn1Obj = sequence.getComponentAt(index);
      // Any component that is not a UTF8String rejects the whole input; the constructor then
      // throws, so no partly filled object is returned.
      if (!asn1Obj.isA(ASN.UTF8String))
        throw new CodingException("No UTF8String in PKIFreeText!");
      this.strings.addElement((String) ((UTF8String) asn1Obj).getValue());
    }
  }

  /**
   * index must already exist, since Vector.setElementAt throws ArrayIndexOutOfBoundsException
   * otherwise; use addString to grow the list.
   */
  public void setStringAt(String str, int index) {
    this.strings.setElementAt(str, index);
  }

  /**
   * Returns the ASN1 object of this ASN1 type.
   */
  public ASN1Object toASN1Object() {
    int index;
    SEQUENCE sequence;

    sequence = new SEQUENCE();
    for (index = 0; index < this.strings.size(); index++) {
      sequence.addComponent(new UTF8String((String) this.strings.elementAt(index)));
    }
    return sequence;
  }

  public String toString() {
    int index;
    StringBuffer tmpBuffer = new StringBuffer();
    tmpBuffer.append("<PKIFreeText>\n");
    for (index = 0; index < this.strings.size(); index++) {
      tmpBuffer.append("	[" + String.valueOf(index) + "] " + (String) this.strings.elementAt(index)
          + "\n");
    }
    tmpBuffer.append("</PKIFreeText>");
    return tmpBuffer.toString();
  }
}
