package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * <p>
 * Class representing a KEKIdentifier
 * </p>
 * <p>
 * 
 * <pre>
 * <code>
 * KEKIdentifier ::= SEQUENCE {
 *    keyIdentifier OCTET STRING,
 *    date GeneralizedTime OPTIONAL,
 *    other OtherKeyAttribute OPTIONAL }
 * </code>
 * </pre>
 * 
 * </p>
 */
public class KEKIdentifier implements KeyIdentifier {

  private byte[] keyIdentifier;

  private Date date;

  private OtherKeyAttribute otherKeyAttribute;

  /**
   * Empty constructor to create a KEKIdentifier by calling the corresponding
   * set methods.
   */
  public KEKIdentifier() {
  }

  /**
   * Decodes an KEKIdentifer from the provided ASN1Object.
   * 
   * @param ans
   *          an ASN1Object holding the KEKIdentifer.
   */
  public KEKIdentifier(ASN1Object ans) {
    decode(ans);
  }

  /**
   * Constructs a KEKIdentifier from the provided byte array.
   * <p>
   * Note: The provided byte array is not copied.
   * 
   * @param keyIdentifier
   *          a byte array containing the key identifier.
   * @throws IllegalArgumentException
   *           if the provided array is null.
   */
  public KEKIdentifier(byte[] keyIdentifier) {
    if (keyIdentifier == null) {
      throw new IllegalArgumentException("Cannot create a KEKIdentifier with no key identifier");
    }
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Decode the contents of the given ASN1Object.
   * 
   * @param data
   *          the ASN1Object holding the KEKIdentifer.
   */
  public void decode(ASN1Object data) {
    try {
      int n = data.countComponents();
      // The key identifier is required; reading it happens before the component-count check.
      keyIdentifier = (byte[]) data.getComponentAt(0).getValue();
      if (keyIdentifier == null) {
        throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");
      }
      // At most keyIdentifier, date and other are allowed.
      if (n > 3) {
        throw new CodingException("Cannot create KEKIdentifier. Invalid number of components: " + n);
      }
      // Optional components are told apart by tag. A GeneralizedTime is accepted only at index 1.
      // Any other component is parsed as an OtherKeyAttribute.
      for (int i = 1; i < n; i++) {
        if (data.getComponentAt(i).isA(ASN.GeneralizedTime)) {
          if (i == 1) {
            date = new ChoiceOfTime(data.getComponentAt(i)).getDate();
          } else {
            throw new CodingException("Invalid KEKIdentifier. Date is not second component!");
          }
        } else {
          otherKeyAttribute = new OtherKeyAttribute(data.getComponentAt(i));
        }
      }
    } catch (Throwable thrown) {
      // Rethrows the CodingException, or any other Throwable, unchanged, even though decode
      // declares no checked exceptions.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Compares this KEKIdentifier object with another one.
   * 
   * @param obj
   *          the Object to compare this <code>KEKIdentifier</code> to.
   * @return true, if the given object is a KEKIdentifier with the same
   *         attributes as this one; false otherwise.
   */
  public boolean equals(Object obj) {
    // An identity match short-circuits the field-by-field comparison.
    if (this == obj) {
      return true;
    }
    if (obj instanceof KEKIdentifier) {
      KEKIdentifier kekId = (KEKIdentifier) obj;
      // All three fields must agree; a missing date or attribute matches only another missing one.
      if (!hasKeyIdentifier(kekId.getKeyIdentifier())) {
        return false;
      }
      if (!hasDate(kekId.getDate())) {
        return false;
      }
      return hasOtherKeyAttribute(kekId.getOtherKeyAttribute());
    }
    return false;
  }

  /**
   * Get the date of this KEKIdentifier object.
   * 
   * @return the date of this KEKIdentifier.
   */
  public Date getDate() {
    return date;
  }

  /**
   * Get the key id type of this KEKIdentifier object.
   * 
   * @return the keyIdType
   */
  public int getKeyIdType() {
    return 3;
  }

  /**
   * Get the name of the key id type of this KEKIdentifier object.
   * 
   * @return the keyIdType name
   */
  public String getKeyIdTypeName() {
    return "KEKIdentifier";
  }

  /**
   * Get the key identifier of this KEKIdentifier object.
   * 
   * @return the key identifier of this KEKIdentifier object.
   */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  /**
   * Get the optional OtherKeyAttribute of this KEKIdentifier object.
   * 
   * @return the OtherKeyAttribute of this KEKIdentifier object, or null if this
   *         attribute is not set.
   */
  public OtherKeyAttribute getOtherKeyAttribute() {
    return otherKeyAttribute;
  }

  /**
   * Check if the date of this KEKIdentifier equals the specified date.
   * 
   * @return true, if the date of this KEKIdentifier is equal to the provided
   *         date (including the case that no date is set for this
   *         KEKIdentifier, but the provided date is null).
   */
  public boolean hasDate(Date date) {
    if ((this.date != null) && (date != null)) {
      return this.date.equals(date);
    }
    // Two absent dates count as equal; one absent and one present do not.
    return this.date == null && date == null;
  }

  /**
   * Checks if the key identifier of this KEKIdentifier object equals the
   * specified key identifier.
   * 
   * @return true, if the specified key identifier is equal to the key
   *         identifier of this KEKIdentifier.
   */
  public boolean hasKeyIdentifier(byte[] keyIdentifier) {
    return CryptoUtils.equalsBlock(this.keyIdentifier, keyIdentifier);
  }

  /**
   * Check if the OtherKeyAttribute of this KEKIdentifier object equals the
   * specified OtherKeyAttribute.
   * 
   * @return true, if the specified OtherKeyAttribute is equal to the
   *         OtherKeyAattribute of this KEKIdentifier (including the case that
   *         no OtherKeyAttribute is set for this KEKIdentifier, but the
   *         provided OtherKeyAttribute is null).
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    if ((this.otherKeyAttribute != null) && (otherKeyAttribute != null)) {
      return this.otherKeyAttribute.equals(otherKeyAttribute);
    }
    // Two absent attributes count as equal; one absent and one present do not.
    return this.otherKeyAttribute == null && otherKeyAttribute == null;
  }

  /**
   * Calculates a hash code for this KEKIdentifier.
   * 
   * @return a hash code value for this KEKIdentifier object.
   */
  public int hashCode() {
    // The hash uses only the key identifier. This stays consistent with equals, since equal
    // objects always share the same key identifier bytes.
    return Util.calculateHashCode(keyIdentifier);
  }

  /**
   * Sets the date for this KEKIdentifier.
   * <p>
   * Note: This method makes no defensive copy of the provided date.
   * 
   * @param date
   *          the date for this KEKIdentifier.
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Set the OtherKeyAttribute for this KEKIdentifier.
   * <p>
   * Note: This method makes no defensive copy of the provided object.
   * 
   * @param otherKeyAttribute
   *          the otherKeyAttribute for this KEKIdentifier.
   */
  public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    this.otherKeyAttribute = otherKeyAttribute;
  }

  /**
   * Return an ASN1Object representing this KEKIdentifier.
   * 
   * @return the ASN1Object corresponding to this KEKIdentifier.
   */
  public ASN1Object toASN1Object() {
    ConstructedType data = new SEQUENCE();
    data.addComponent(new OCTET_STRING(keyIdentifier));
    if (date != null) {
      ChoiceOfTime chTime = new ChoiceOfTime(date);
      // Forced to GeneralizedTime because decode recognizes only that tag as the date. Any other
      // time encoding would be read back as an OtherKeyAttribute.
      chTime.setEncodingType(ASN.GeneralizedTime);
      data.addComponent(chTime.toASN1Object());
    }
    // Optional fields are appended only when set, keeping the date at index 1 whenever it is
    // present.
    if (otherKeyAttribute != null) {
      data.addComponent(otherKeyAttribute.toASN1Object());
    }
    return data;
  }

  /**
   * Returns a textual representation of this KEKIdentifier.
   * 
   * @return a String representation of this KEKIdentifier.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("keyIdentifier: " + Util.toString(keyIdentifier));
    if (date != null) {
      buff.append("\ndate: " + date.toString());
    }
    if (otherKeyAttribute != null) {
      buff.append("\nother: " + otherKeyAttribute.toString());
    }
    return buff.toString();
  }

  /**
   * Rethrows the given throwable unchanged, also a checked one, without
   * declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
