package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * This class represents a general SecurityCategory in the an ESS Security Label
 * security-categories set. It has a type attribute of SecurityCategory, which
 * identifies the format for the category. Implementing classes would implement
 * this interface in a manner appropriate to their format.
 * 
 */
public abstract class SecurityCategory implements ASN1Type {

  /**
   * Compares the specified object with this entry for equality. Returns true if
   * the given object is a SecurityCategory and has the same type.
   * 
   * @param other
   *          the object to be compared for equality with this object.
   * @return true if the specified object is equal to this object.
   */
  public boolean equals(Object other) {
    // Equality rests on the type alone, so two categories with the same ObjectID compare equal
    // even if their contents differ. Subclasses must return a non-null type from getType, because
    // equals, hashCode and getName dereference it.
    if (this == other) {
      return true;
    }
    if (!(other instanceof SecurityCategory)) {
      return false;
    }
    SecurityCategory secCat = (SecurityCategory) other;
    return this.getType().equals(secCat.getType());
  }

  /**
   * Returns the name of the security category. The name is obtained via the
   * security type's (ObjectID) getName() method.
   * 
   * @return the name of this security category.
   */
  public String getName() {
    return getType().getName();
  }

  /**
   * Returns the ObjectID that identifies the security category.
   * 
   * @return the ObjectID that identifies the security category.
   */
  public abstract ObjectID getType();

  /**
   * Returns a hash code value for this object.
   * 
   * @return a hash code value for this object.
   */
  public int hashCode() {
    // Hashes the same ObjectID that equals compares, keeping the two consistent.
    return getType().hashCode();
  }

  // ASN1Type interface methods:
  /**
   * Decodes the given ASN1Object as a SecurityCategory. Has to be implemented,
   * depending on the specific type. Users of this class must be aware of the
   * actual type of the specific security category.
   * 
   * @param asn1
   *          an ASN1Object that represents a SecurityCategory.
   */
  public abstract void decode(ASN1Object asn1);

  /**
   * Returns the ASN1Object of the specific security category. If the
   * alternative security format is ASN.1-based, it should use this method to
   * provide an ASN1Object representation of the syntax associated with the
   * security category.
   * 
   * @return the ASN1Object object.
   */
  public abstract ASN1Object toASN1Object();

  /**
   * Returns a string representation of this object.
   * 
   * @return the string representation of this object.
   */
  public abstract String toString();

} // end class SecurityCategory
