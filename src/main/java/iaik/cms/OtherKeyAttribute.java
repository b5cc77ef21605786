package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.HashMap;

/**
 * This class can be used to store IDs and specific values of key attributes not
 * already supported by the iaik.cms package.
 * For the supported formats have a look at iaik.cms.KeyAttribute
 * Implementations for non-supported formats may be added by implementing own
 * sub-classes of <code>KeyAttribute</code>.
 */
public class OtherKeyAttribute implements ASN1Type
{

  /**
   * Leaves the ID null. hashCode, equals, toString and toASN1Object dereference it, so decode must
   * run before them.
   */
  public OtherKeyAttribute()
  {
  }

  public OtherKeyAttribute(ASN1Object asn1)
  {
    decode(asn1);
  }

  public OtherKeyAttribute(ObjectID keyAttrID)
  {
    if (keyAttrID == null) {
      throw new IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
    keyAttributeID = keyAttrID;
  }

  /**
   * A null keyAttr fails with a NullPointerException on the getter call, before the ID check.
   */
  public OtherKeyAttribute(KeyAttribute keyAttr)
  {
    keyAttribute = keyAttr;
    keyAttributeID = keyAttr.getKeyAttributeID();

    if (keyAttributeID == null) {
      throw new IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
  }

  /**
   * Creates and returns a new KeyAttribute instance of the requested type.
   * Throws an InstantiationException if no such type is currently supported.
   *
   * @param    keyAttrID the ID of the requested key attribute
   *
   * @return   a new KeyAttribute instance
   *
   * @exception InstantiationException if the requested type is not supported.
   */
  public static KeyAttribute create(ObjectID keyAttrID) throws InstantiationException
  {
    Class type = (Class)implementations.get(keyAttrID);
    if (type == null) {
      throw new InstantiationException("No known implementation for " + keyAttrID.getName());
    }
    try {
      // The registered class needs a public no-arg constructor. An access failure is reported as
      // an InstantiationException, so decode falls back to UnknownKeyAttribute.
      return (KeyAttribute)type.newInstance();
    }
    catch (IllegalAccessException ex) {
      throw new InstantiationException("Error when trying to create a " + type +
                                       "instance for " + keyAttrID + ": " + ex.getMessage());
    }
  }


  /**
   * Decodes the given ASN.1 object into this OtherKeyAttribute.
   *
   * @param asn1 the given data represented as ASN.1 object.
   */
  public void decode(ASN1Object asn1)
  {
    try {
      // The first component must be an ObjectID. Anything else fails the cast, and the error is
      // rethrown unchecked.
      keyAttributeID = (ObjectID)asn1.getComponentAt(0);
      if (keyAttributeID == null) {
        throw new CodingException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
      }

      // The value is optional. Only a count of exactly two reads a value; any other count leaves
      // keyAttribute as it was, which is null for a new object.
      if (asn1.countComponents() == 2) {
        try {
          // there is an OpenType object
          keyAttribute = create(keyAttributeID);
          keyAttribute.decode(asn1.getComponentAt(1));
        }
        catch (InstantiationException ex) {
          // Unregistered IDs keep their raw value in an UnknownKeyAttribute, so it can still be
          // re-encoded.
          keyAttribute = new UnknownKeyAttribute(keyAttributeID);
          keyAttribute.decode(asn1.getComponentAt(1));
        }
      }
    }
    catch (Throwable ex) {
      throw throwUnchecked(ex);
    }
  }


  /**
   * Compare this OtherKeyAttribute with the given object.
   * Two KeyAttributes are equal, if the types (IDs) are identical and the
   * corresponding attributeValues are equal.
   * Two KeyAttributes with no attributeValue are considered to be equal.
   *
   * @param other the other object to compare this KeyAttribute to
   *
   * @return true if they are equal, false otherwise
   */
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }

    if (other instanceof OtherKeyAttribute) {
      OtherKeyAttribute otherREA = (OtherKeyAttribute)other;
      // IDs must match before values are compared. Two absent values count as equal, but one
      // absent value does not equal a present one.
      if (keyAttributeID.equals(otherREA.getKeyAttributeID())) {
        KeyAttribute otherKA = otherREA.getKeyAttribute();
        if ((keyAttribute == null) || (otherKA == null)) {
          return (keyAttribute == null && otherKA == null);
        }
        return otherKA.equals(keyAttribute);
      }
    }

    return false;
  }


  /**
   * Returns the KeyAttribute if present. Some kind of
   * KeyAttributes do not contain a KeyAttribute object,
   * so <code>null</code> is returned in such cases.
   *
   * @return the KeyAttribute.
   */
  public KeyAttribute getKeyAttribute()
  {
    return keyAttribute;
  }


  /**
   * Returns the ID identifying the type of this OtherKeyAttribute
   *
   * @return the ID of this attribute.
   */
  public ObjectID getKeyAttributeID()
  {
    return keyAttributeID;
  }


  /**
   * Returns a hashcode for this OtherKeyAttribute.
   *
   * @return the hashcode which is just the hashcode of the keyAttributeID.
   */
  public int hashCode()
  {
    // Hashing only the ID agrees with equals, because equal attributes always share the ID.
    return keyAttributeID.hashCode();
  }


  /**
   * Registers the given class to be used for objects with the given
   * key attribute ID. A class may be registered multiple times for different IDs.
   * Implementing classes must be sub-classes of <code>KeyAttribute</code>
   * and must have a public default constructor, that is used to instantiate
   * objects of such type.
   *
   * @param keyAttrID the ObjectID of the KeyAttribute to be registered.
   * @param cls the implementing class to be registered.
   */
  public static void register(ObjectID keyAttrID,
                              Class cls)
  {
    // Checked at registration so that the cast in create cannot fail. Registering the same ID
    // again replaces the earlier class.
    if (!KeyAttribute.class.isAssignableFrom(cls)) {
      throw new IllegalArgumentException("Only classes extended from " +
                                         "KeyAttribute can be registered!");
    }

    implementations.put(keyAttrID, cls);
  }

  /**
   * Returns the ASN.1 representation of this OtherKeyAttribute.
   *
   * @return the OtherKeyAttribute as ASN.1 SEQUENCE
   */
  public ASN1Object toASN1Object()
  {
    ConstructedType asn1 = new SEQUENCE();
    asn1.addComponent(keyAttributeID);
    // The value is omitted when absent, matching the one-component form that decode accepts.
    if (keyAttribute != null) {
      asn1.addComponent(keyAttribute.toASN1Object());
    }
    return asn1;
  }


  /**
   * Returns a String representing this OtherKeyAttribute.
   *
   * @return the String of the keyAttributeID and of the
   *         keyAttribute if there is any.
   */
  public String toString()
  {
    StringBuffer strBuff = new StringBuffer();

    strBuff.append(keyAttributeID.getName() + "\n");
    if (keyAttribute != null) {
      strBuff.append(keyAttribute);
    }

    return strBuff.toString();
  }

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
  {
    throw (T)thrown;
  }

  // registered KeyAttribute implementations, keyed by key attribute ID
  private static HashMap implementations = new HashMap(5);

  ObjectID keyAttributeID;
  KeyAttribute keyAttribute;
}
