package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

/**
 * Representation of an PKCS#9 CMS Attribute, consisting of a type
 * (an object identifier) and a set of attribute values. The attribute value is represented
 * by an instance of {@link iaik.asn1.structures.AttributeValue} or a subclass thereof.
 * <p>When accessing the values of this attribute,
 * unknown attribute value types are resolved using the
 * {@link iaik.cms.AttributeValueResolver}.
 * Values may internally be represented using
 * an object of class {@link iaik.cms.EncodedAttributeValue} also storing some cached
 * encoded form.
 *
 * @see iaik.asn1.structures.Attribute
 * @see iaik.cms.AttributeValueResolver
 */
public class CMSAttribute extends iaik.asn1.structures.Attribute {

  private static boolean cachingEnabled = true;

  /** Encoded data of attribute value. */
  private byte[] encodedCache;

  private boolean autoEncode;

  /**
   * Constructs an empty CMSAttribute.
   */
  CMSAttribute () {
    super();
    autoEncode = false;
  }

  /**
   * Constructs a CMSAttribute consisting of the given attribute type
   * and attribute values, which are given as ASN1Object.
   * @param type Attribute type
   * @param values Attribute values
   */
  CMSAttribute (ObjectID type, ASN1Object[] values) {
    super(type, values);
  }

  /**
   * Constructs a CMSAttribute for a given
   * attribute value. The attribute type will be
   * set by getting it from the attribute value object.
   * @param attributeValue the attribute value.
   */
  CMSAttribute (AttributeValue attributeValue) {
    super(attributeValue);
  }

  /**
   * Add an AttributeValue.
   * @param value is the AttributeValue to add.
   */
  public void addAttributeValue (AttributeValue value) {
    super.addAttributeValue(value);
    // Only the attribute's own cache is dropped. The caches of the existing values stay, since
    // those values did not change.
    clearEncoded(false);
  }

  /**
   * Removes the encoded cache for this attribute and all contained attribute values. The data are re-encoded
   * when retrieving them the next time. This method should be called after directly modifying one of the applicable
   * objects.
   * <p>Invoking this method is equivalent to invoking {@link #clearEncoded(boolean) this.clearEncoded(true)}.
   */
  public void clearEncoded () {
    clearEncoded(true);
  }

  /**
   * This method optionally removes the cached encoded bytes for this attribute, optionally including all
   * contained attribute values.
   * This must be done before modifying the object, to obtain a consistent encoding.
   * @param clearValues specifies whether the values's caches are also erased.
   */
  public void clearEncoded (boolean clearValues) {
    encodedCache = null;
    if (clearValues) {
      // With clearValues, the type's stored encoding is dropped too when the type is a
      // CMSObjectID, because toASN1Object reuses it.
      ObjectID type = getType();
      if (type instanceof CMSObjectID) {
        ((CMSObjectID)type).clearEncoded();
      }
      // Iterates the superclass array rather than getAttributeValues(). That method hands back
      // unwrapped values and so would never reach the EncodedAttributeValue caches.
      for (AttributeValue value : super.getAttributeValues()) {
        if (value instanceof EncodedAttributeValue) {
          ((EncodedAttributeValue)value).setEncoded((byte[])null);
        }
      }
    }
  }

  /**
   * Returns the first of the values of this attribute.
   * If the attribute contains an attribute value that could be interpreted by
   * the associated {@link iaik.cms.AttributeValueResolver} after unknown attribute
   * types (including values of unknown type) have been resolved,
   * then the appropriate representation of this value
   * is returned.
   * All further values are ignored.
   * @return the first value or <em>null</em>, if no values are present.
   */
  public AttributeValue getAttributeValue () {
    AttributeValue result = null;
    AttributeValue[] pavValues = getAttributeValues();
    // With no values the result is null, not an exception.
    if (pavValues.length > 0) {
      result = pavValues[0];
    }
    return result;
  }

  /** Return the values of this attribute.
   * @return the values of this attribute as array of
   *  iaik.asn1.structures.AttributeValue.
   * If an attribute value could be interpreted by
   * the associated {@link iaik.cms.AttributeValueResolver} after unknown attribute
   * types (including values of unknown type) have been resolved,
   * then the appropriate representation of this value
   * is returned in the array.
   */
  public AttributeValue[] getAttributeValues () {
    AttributeValue[] pavValues = super.getAttributeValues();
    AttributeValue[] retVal = null;

    // The result array is allocated only when the first EncodedAttributeValue is met, and the
    // entries before it are copied in. If no such value exists, the superclass array itself is
    // returned.
    for (int i=0; i < pavValues.length; i++){
      AttributeValue pavValue = pavValues[i];
      if (pavValue instanceof EncodedAttributeValue) {
        if (retVal == null) {
          retVal = new AttributeValue[pavValues.length];
          for (int i2 = 0; i2 < i; i2++) {
            retVal[i2] = pavValues[i2];
          }
        }
        AttributeValue unwrappedValue = ((EncodedAttributeValue)pavValue).getValue();
        if (unwrappedValue instanceof UnknownAttributeValue) {
          unwrappedValue = AttributeValueResolver.resolve((UnknownAttributeValue)unwrappedValue);
        }
        retVal[i] = unwrappedValue;
      }
      if (pavValue instanceof UnknownAttributeValue){
        // resolve unknown attribute values and keep the resolved value
        AttributeValue resolvedPavValue = AttributeValueResolver.resolve((UnknownAttributeValue)pavValue);
        // The resolved value is written back into pavValues, so it is also what the caller gets
        // when no copy was made.
        pavValues[i] = resolvedPavValue;
        if (retVal != null) {
          retVal[i] = resolvedPavValue;
        }
      }
    }

    if (retVal == null) {
      retVal = pavValues;
    }
    return retVal;
  }

  /**
   * Returns the DER encoded form of this attribute.
   * @return The encoded form of this attribute.
   */
  public byte[] getEncoded() {
    // Unlike getEncodedBytes(false), this never returns null. Without a cache the attribute is
    // encoded now, and the result is not stored.
    return getEncodedBytes(true);
  }

  /**
   * Returns the cached encoded data of this attribute.
   * @param forceEncodingIfAbsent If the cached encoded data is not present, then this attribute is
   * DER encoded.
   * @return the cached encoded data, or <code>null</code> this is absent and <em>forceEncodingIfAbsent</em>
   * is false.
   */
  byte[] getEncodedBytes(boolean forceEncodingIfAbsent) {
    byte[] result = encodedCache;
    if ((result == null) && forceEncodingIfAbsent) {
      result = DerCoder.encode(toASN1Object());
    }
    return result;
  }

  /**
   * Returns the values of this attribute as array of objects of class
   * {@link iaik.cms.EncodedAttributeValue}. This method allows low-level access to the values
   * of this attribute <em>without</em> automatic resolution of unknown types.
   * @return the values for this attribute, guaranteed to be non-<code>null</code>
   */
  public EncodedAttributeValue[] getEncodedAttributeValues() {
    AttributeValue[] pavValues = super.getAttributeValues();
    // Values that are not yet EncodedAttributeValue are wrapped in new objects on every call, and
    // the wrappers are not stored in the attribute. With no values the array is empty, never null.
    EncodedAttributeValue[] retVal = new EncodedAttributeValue[pavValues.length];
    for (int i = 0; i < retVal.length; i++) {
      AttributeValue pavValue = pavValues[i];

      // wrap values that are not yet encoded attribute values
      EncodedAttributeValue resolvedValue;
      if (pavValue instanceof EncodedAttributeValue) {
        resolvedValue = (EncodedAttributeValue)pavValue;
      } else {
        resolvedValue = new EncodedAttributeValue(pavValue);
      }
      retVal[i] = resolvedValue;
    }

    return retVal;
  }

  /** Return the value of this attribute.
   * @return the value of this attribute as ASN1Object
   */
  public ASN1Object[] getValue ()
  {
    ASN1Object[] result = null;
    AttributeValue[] attributeValues = getAttributeValues();
    if (attributeValues != null) {
      result = new ASN1Object[attributeValues.length];
      for (int i = 0; i < attributeValues.length; i++) {
        try {
          // A CodingException from a value is rethrown unchecked, since this method declares none.
          result[i] = attributeValues[i].toASN1Object();
        } catch (CodingException ex) {
          throw new RuntimeException("ASN.1 component error: " + ex.toString());
        }
      }
    }
    return result;
  }

  /**
   * Set a single value for this attribute.
   * @param attributeValue to set as attribute value
   */
  public void setAttributeValue (AttributeValue attributeValue) {
    super.setAttributeValue(attributeValue);
    // As in addAttributeValue, only the attribute's own cache is dropped.
    clearEncoded(false);
  }

  /**
   * Caches the encoded data of this attribute. The given data
   * <em>must</em> be the encoded bytes of this attribute, i.e., the DER encoding of
   * this object. No additional checks are performed.
   * @param encoded the encoded data of this attribute
   */
  void setEncodedCache(byte[] encoded) {
    // Until clearEncoded runs, getEncoded and toASN1Object prefer these bytes over the type and
    // values.
    this.encodedCache = encoded;
  }

  /**
   * Returns this attribute as ASN1Object.
   * @param explicit If <em>true</em>, the set of values is tagged explicitly.
   * @return this attribute as ASN1Object.
   */
  public ASN1Object toASN1Object (boolean explicit)
  {
    ASN1Object result = null;
    if (encodedCache != null) {
      // When the cache is used, the explicit flag has no effect; it only applies to the SET built
      // below.
      result = Utils.decodeASN1(encodedCache, null);
    }

    if (result == null) {
      try {
        result = new SEQUENCE();
        ObjectID type = getType();
        if (type instanceof CMSObjectID) {
          // For a CMSObjectID type, its getEncoded is used, which returns the type's stored bytes
          // when present.
          ASN1Object typeER = Utils.decodeASN1(((CMSObjectID)type).getEncoded(), type);
          result.addComponent(typeER);
        } else {
          result.addComponent(type);
        }
        SET set = new SET(explicit);

        // Values go through getEncodedAttributeValues, so each one, wrapped or not, is added
        // through an EncodedAttributeValue.
        EncodedAttributeValue[] attributeValues = getEncodedAttributeValues();
        for (int i = 0; i < attributeValues.length; i++) {
          set.addComponent(attributeValues[i].toASN1Object());
        }

        result.addComponent(set);
      } catch (CodingException ex) {
        throw new RuntimeException("ASN.1 component error: " + ex.toString());
      }
    }

    return result;
  }

  /**
   * Returns a string containing information about
   * the contents of this attribute.
   * @return A string representation of the contents of this attribute.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    ObjectID type = getType();
    if (type != null) {
      sb.append(type.getName() + ":\n");
    }

    try {
      AttributeValue[] attributeValues = getAttributeValues();
      if (attributeValues != null && attributeValues.length > 0) {
        for (int i = 0; i < attributeValues.length; i++) {
          sb.append(attributeValues[i].toString());
        }
      }
    } catch (Exception ex) {
      // On any failure while resolving or printing values, the whole output is replaced by the
      // superclass string, including the type line already built.
      return super.toString();
    }

    return sb.toString();
  }

} // CMSAttribute
