package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/**
 * An object identifier that caches the ASN.1 encoding of this OID.
 */
public class CMSObjectID extends ObjectID {

  public static final ObjectID archiveTimestampV3 = new ObjectID("0.4.0.1733.2.4", "archiveTimestampV3");

  static final ObjectID atsHashIndex = new ObjectID("0.4.0.1733.2.5", "ats-hash-index");

  static final ObjectID atsHashIndexV3 = new ObjectID("0.4.0.19122.1.5", "ats-hash-index-v3");

  private byte[] encodedBytes;

  /**
   * Constructs an ObjectID for the given
   * object identifier together with its ASN.1 encoded form.
   * @param oid the object id.
   * @param bytes the ASN.1 encoded form of the object identifier.
   */
  CMSObjectID(ObjectID oid, byte[] bytes) {
    // Only the dotted ID is taken from oid, not its name. The bytes are taken as its encoding
    // without a check and are returned by getEncoded until clearEncoded runs.
    super(oid.getID());
    encodedBytes = bytes;
  } // CMSObjectID

  /**
   * Clears the cached encoded block.
   * This should be done before modifying the object.
   */
  public void clearEncoded()
  {
    encodedBytes = null;
  }

  /**
   * If available, return the cached ASN.1 encoded form of this ObjectID, otherwise a fresh encoding.
   * @return the encoded form.
   */
  public byte[] getEncoded() {
    // The stored array itself is returned, not a copy.
    return encodedBytes == null ? DerCoder.encode(this) : encodedBytes;
  }
} // CMSObjectID
