package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The ASN1 type MessageImprint. <br> The following ASN1 definition is
 * supported:
 *
 * <pre>
 *  MessageImprint ::= SEQUENCE {
 *        hashAlgorithm	AlgorithmID;
 *        hashedMessage	OCTET STRING  }
 * </pre>
 */
public class MessageImprint {

  /** Holds value of property hashAlgorithm. */
  private AlgorithmID hashAlgorithm = null;

  /** Holds value of property hashedMessage. */
  private byte[] hashedMessage = null;

  public MessageImprint(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }

  /**
   * The array is stored as given, not copied, so later changes by the caller show up in this
   * imprint.
   */
  public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
    if (hashAlgorithm == null)
      throw new NullPointerException("Argument \"hash_algorithm\" must not be null");
    if (hashedMessage == null)
      throw new NullPointerException("Argument \"hashed_message\" must not be null");
    this.hashAlgorithm = hashAlgorithm;
    this.hashedMessage = hashedMessage;
  }

  /**
   * This method calculates a hash value of given bytes.
   *
   * @param toBeHashed
   *        The bytes to be hashed.
   * @param hashAlgorithm
   *        The used hash algorithm.
   */
  public static byte[] calculateHash(byte[] toBeHashed, AlgorithmID hashAlgorithm)
      throws NoSuchAlgorithmException {
    if (toBeHashed == null)
      throw new NullPointerException("Argument \"toBeHashed\" must not be null");
    if (hashAlgorithm == null)
      throw new NullPointerException("Argument \"hashAlgorithm\" must not be null");

    // The digest is looked up by the algorithm's name through the installed JCA providers. A name
    // no provider knows gives NoSuchAlgorithmException.
    MessageDigest md = MessageDigest.getInstance(hashAlgorithm.getName());

    return md.digest(toBeHashed);
  }

  /**
   * Equality is by algorithm and by hash content byte for byte. hashCode combines the same two
   * fields, so equal imprints hash alike.
   */
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    if (!(obj instanceof MessageImprint))
      return false;
    MessageImprint tmp = (MessageImprint) obj;
    if (!hashAlgorithm.equals(tmp.hashAlgorithm))
      return false;
    // Checking lengths first keeps the loop's index inside both arrays.
    if (hashedMessage.length != tmp.hashedMessage.length)
      return false;
    for (int i = 0; i < hashedMessage.length; i++)
      if (hashedMessage[i] != tmp.hashedMessage[i])
        return false;
    return true;
  }

  /**
   * Returns the DER encoded form of this ASN1 type.
   */
  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Getter for property hashAlgorithm.
   *
   * @return Value of property hashAlgorithm.
   */
  public AlgorithmID getHashAlgorithm() {
    return this.hashAlgorithm;
  }

  /**
   * Getter for property hashedMessage.
   *
   * @return Value of property hashedMessage.
   */
  public byte[] getHashedMessage() {
    // Returns the internal array itself, so writing to it changes this imprint.
    return this.hashedMessage;
  }

  public int hashCode() {
    return hashAlgorithm.hashCode() + Util.calculateHashCode(hashedMessage);
  }

  private void parse(ASN1Object asn1) throws CodingException {
    SEQUENCE sequence;
    final int EXPECTED_MESSAGE_IMPRINT_COMPONENT_COUNT = 2;
    final int HASH_ALGORITHM_COMPONENT = 0;
    final int HASHED_MESSAGE_COMPONENT = 1;
    if (!asn1.isA(ASN.SEQUENCE))
      throw new CodingException("Parsed MessageImprint is not a SEQUENCE");
    sequence = (SEQUENCE) asn1;
    // Exactly two components are required, because neither field is optional.
    if (sequence.countComponents() != EXPECTED_MESSAGE_IMPRINT_COMPONENT_COUNT)
      throw new CodingException(
	  "Wrong number of elements in MessageImprint SEQUENCE. Found "
	      + sequence.countComponents() + " elements.");
    // AlgorithmID decodes the first component itself and throws if it is not an algorithm
    // identifier.
    this.hashAlgorithm = new AlgorithmID(sequence.getComponentAt(HASH_ALGORITHM_COMPONENT));
    if (!sequence.getComponentAt(HASHED_MESSAGE_COMPONENT).isA(ASN.OCTET_STRING))
      throw new CodingException("MessageImprint.hashedMessage is not a OCTET_STRING");
    // The octets are taken as decoded, with no check that their length fits the named algorithm.
    this.hashedMessage = (byte[]) sequence.getComponentAt(HASHED_MESSAGE_COMPONENT).getValue();
  }

  /**
   * Setter for property hashAlgorithm.
   *
   * @param hashAlgorithm
   *        New value of property hashAlgorithm.
   */
  public void setHashAlgorithm(AlgorithmID hashAlgorithm) {
    if (hashAlgorithm == null)
      throw new NullPointerException("Argument \"hash_algorithm\" must not be null");
    this.hashAlgorithm = hashAlgorithm;
  }

  /**
   * Setter for property hashedMessage.
   *
   * @param hashedMessage
   *        New value of property hashedMessage.
   */
  public void setHashedMessage(byte[] hashedMessage) {
    this.hashedMessage = hashedMessage;
  }

  /**
   * Returns the ASN1 object of this ASN1 type.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE tmpSeq = new SEQUENCE();
    tmpSeq.addComponent(this.hashAlgorithm.toASN1Object());
    tmpSeq.addComponent(new OCTET_STRING(this.hashedMessage));
    return tmpSeq;
  }

  public String toString() {
    StringBuffer tmpBuffer = new StringBuffer();
    tmpBuffer.append("<Message Imprint>\n");
    tmpBuffer.append("	Hash Algorithm: " + this.hashAlgorithm.toString() + "\n");
    tmpBuffer.append("	Hashed Message: " + Util.toString(this.hashedMessage) + "\n");
    tmpBuffer.append("</Message Imprint>");
    return tmpBuffer.toString();
  }
}
