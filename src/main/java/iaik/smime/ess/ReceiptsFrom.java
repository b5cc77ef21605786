package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;

import java.math.BigInteger;

/**
 * This class wraps the ESS ReceiptsFrom type.
 * 
 * It is used to <b>request</b> a receiptList (either from all recipients or
 * from first tier recipients) or from an explicit list of recipients.
 * 
 * <pre>
 *       ReceiptsFrom ::= CHOICE {
 *            allOrFirstTier [0] AllOrFirstTier,
 *            -- If allOrFirstTier is all, then the sender is requesting
 *            -- a receiptList from all recipients. If allOrFirstTier is
 *            -- firstTier, then the sender is requesting a receiptList
 *            -- only from recipient's referenced by entries in the
 *            -- firstTierRecipients field.
 *      
 *            receiptList [1] SEQUENCE OF GeneralNames }
 *      
 *       AllOrFirstTier ::= INTEGER { 
 *           all        (0),
 *           firstTier  (1) }
 * </pre>
 * 
 * 
 */
public class ReceiptsFrom {

  /**
   * First tier recipients.
   */
  public final static int FIRST_TIER_RECIPIENTS = 1;

  /**
   * All recipients.
   */
  public final static int ALL_RECIPIENTS = 0;

  /**
   * The value for allOrFirstTier. -1 if allOrFirstTier was not set.
   */
  private int allOrFirstTier = -1;

  /**
   * The list of receipts.
   */
  private GeneralNames[] receiptList;

  /**
   * The cached Class-object for class GeneralNames.
   */
  static Class generalNamesClass;

  /**
   * Creates an empty ReceiptsFrom object.
   */
  ReceiptsFrom() {
    // allOrFirstTier as initial value for ReceiptsFrom is not mentioned in the
    // spec. But it does not make sense to create an empty receiptList.
  }

  /**
   * Creates a new ReceiptsFrom from AllOrFirstTier with allOrFirstTier choice.
   * 
   * @param allOrFirstTier
   *          the choice for allOrFirstTier.
   */
  public ReceiptsFrom(int allOrFirstTier) {
    // The sentinel -1 marks the receiptList form. This constructor accepts only 0 or 1, so a set
    // value always selects the allOrFirstTier choice in toASN1Object, equals and toString.
    this();
    if (allOrFirstTier != ALL_RECIPIENTS && allOrFirstTier != FIRST_TIER_RECIPIENTS) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Illegal AllOrFirstTier value: "
        + allOrFirstTier);
    } else {
      this.allOrFirstTier = allOrFirstTier;
    }
  }

  /**
   * Convenient constructor that creates a ReceiptsFrom object from its ASN.1
   * representation.
   * 
   * @param receiptsFrom
   *          an ASN.1 encoded ReceiptsFrom structure.
   * @throws CodingException
   *           if the given ASN1Object does not represent a valid ReceiptsFrom
   *           structure.
   */
  public ReceiptsFrom(ASN1Object receiptsFrom) throws CodingException {
    this();
    decode(receiptsFrom);
  }

  /**
   * Creates a new ReceiptsFrom object with the specified GeneralNames array.
   * 
   * @param receiptList
   *          the list of receipts.
   */
  public ReceiptsFrom(GeneralNames[] receiptList) {
    this();
    if (receiptList == null) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Missing receiptList.");
    }
    // The array is stored as given, not copied, so later changes by the caller show up in the
    // encoding. An empty array is accepted here, unlike in the String[] constructor.
    this.receiptList = receiptList;
  }

  /**
   * Creates a new ReceiptsFrom object with the specified recipient addresses.
   * 
   * @param recipients
   *          the recipient's email addresses
   * @throws IllegalArgumentException
   *           if an invalid rfc822 email address is specified.
   */
  public ReceiptsFrom(String[] recipients) {
    this();
    // Both null and empty are rejected. A null element later fails in indexOf with a
    // NullPointerException.
    if (recipients == null || recipients.length == 0) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Missing receiptList.");
    }
    receiptList = new GeneralNames[recipients.length];

    for (int i = 0; i < recipients.length; i++) {
      // TODO: supply a more RFC2822 compliant mail address check?
      if (recipients[i].indexOf("@") != -1) {
        GeneralName gn = new GeneralName(GeneralName.rfc822Name, recipients[i]);
        receiptList[i] = new GeneralNames(gn);
      } else {
        throw new IllegalArgumentException("Invalid rfc822 email address: " + recipients[i]);
      }
    }
  }

  /**
   * Returns the Class object for the specified classname.
   * 
   * @param name
   *          the name of the class for which the Class object is wanted.
   * @return the class object for the given class name.
   */
  static Class classForName(String name) {
    try {
      // ClassNotFoundException is turned into an Error, so the lookup can be used inline in the
      // lazy field initialization inside decode.
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Parse this ReceiptsFrom object from the specified ASN.1 object.
   * 
   * @param asn
   *          the ASN.1 object to be parsed.
   * @exception CodingException
   *              if the parsing failed.
   */
  public void decode(ASN1Object asn) throws CodingException {
    if (!asn.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid ASN.1 type. Expected CON SPEC!");
    }
    CON_SPEC conSpec = (CON_SPEC) asn;
    int tag = asn.getAsnType().getTag();

    if (tag == 0) { // the allOrFirstTier
      // The tags are implicit, so the context tag replaces the INTEGER tag. Forcing the inner type
      // must happen before getValue; otherwise the content is not read as an INTEGER.
      conSpec.forceImplicitlyTagged(ASN.INTEGER);
      INTEGER integer = (INTEGER) asn.getValue();
      allOrFirstTier = ((BigInteger) integer.getValue()).intValue();

      // Only 0 and 1 pass; any other value fails the decoding with a CodingException.
      if (allOrFirstTier != ALL_RECIPIENTS && allOrFirstTier != FIRST_TIER_RECIPIENTS) {
        throw new CodingException("Illegal AllOrFirstTier value: " + allOrFirstTier);
      }
    } else if (tag == 1) { // the receiptList
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      ASN1Object sequenceOfValue = (ASN1Object) asn.getValue();
      // The Class object is looked up once and cached, and concurrent first calls only repeat the
      // lookup. Each element of the implicit SEQUENCE is parsed as GeneralNames.
      receiptList = (GeneralNames[]) ASN.parseSequenceOf(sequenceOfValue,
        (generalNamesClass != null) ? generalNamesClass : (generalNamesClass = classForName("iaik.asn1.structures.GeneralNames")));
    } else {
      // ReceiptsFrom is a CHOICE of just two alternatives, so any tag other than 0 or 1 is
      // rejected.
      throw new CodingException("Invalid tag for ReceiptsFrom encoding: " + tag);
    }
  }

  /**
   * Checks if these ReceiptsFrom objects are equal. Both objects are considered
   * to be equal if both contain the same allOrFirstTier value or alternatively
   * if both contain the same list of receipts.
   * 
   * @param object
   *          the object to compare with.
   * @return true if this and the object passed are equal, false otherwise.
   */
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof ReceiptsFrom)) {
      return false;
    }
    ReceiptsFrom other = (ReceiptsFrom) object;
    // if contains allOrFirstTier, only compare allOrFirstTier value
    if (allOrFirstTier != -1) {
      // When this object uses allOrFirstTier, receipt lists are ignored and only the same value
      // matches.
      if (allOrFirstTier != other.allOrFirstTier) {
        return false;
      }
      return true;
    }
    // if contains a receiptList compare entries
    if (receiptList == null || other.receiptList == null) {
      // else if at least one of both receiptLists is null, return true if both
      // lists are null!
      return (receiptList == null && other.receiptList == null);
    }
    // Lists are compared by their DER encodings, so entries must agree in order as well as in
    // content.
    try {
      // compare DER encoding
      byte[] thisEncoded = DerCoder.encode(ASN.createSequenceOf(receiptList));
      byte[] otherEncoded = DerCoder.encode(ASN.createSequenceOf(other.receiptList));
      return CryptoUtils.equalsBlock(thisEncoded, otherEncoded);
    } catch (CodingException ex) {
      // should not happen here
      return false;
    }
  }

  /**
   * Returns the choice for allOrFirstTier. If the allOrFirstTier was not set,
   * -1 will be returned.
   * 
   * @return ALL_RECIPIENTS or FIRST_TIER_RECIPIENTS or -1.
   */
  public int getAllOrFirstTier() {
    return allOrFirstTier;
  }

  /**
   * Gets the list of authorized receipts.
   * 
   * @return the list of receipts.
   */
  public GeneralNames[] getReceiptList() {
    return receiptList;
  }

  /**
   * Returns the array of rfc822 email addresses of the specified recipient
   * list. If the contained entries are no rfc822 email addresses, or the
   * receipt list of this ReceiptsFrom object is null or empty, null is
   * returned.
   * 
   * @return a String array containing the specified recipient's rfc822
   *         addresses.
   */
  public String[] getRecipientAddresses() {
    if (receiptList == null || receiptList.length == 0) {
      // An empty list gives null, the same as a missing one, never an empty array.
      return null;
    }
    return ESSUtil.getMailAddresses(receiptList);
  }

  /**
   * Returns a hash code value for this object based on the allOrFirstTier
   * value.
   * 
   * @return a hash code value for this object.
   */
  public int hashCode() {
    // All receiptList forms hash to -1, which keeps hashCode consistent with equals. Only the
    // allOrFirstTier forms spread over 0 and 1.
    return allOrFirstTier;
  }

  /**
   * Returns the ASN.1 encoding of this ReceiptsFrom object.
   * 
   * @return the ASN.1 encoding as an ASN1Object.
   */
  public ASN1Object toASN1Object() {
    if (allOrFirstTier != -1) {
      // allOrFirstTier takes precedence over any receiptList. The true flag requests implicit
      // tagging, matching the forceImplicitlyTagged calls in decode.
      return new CON_SPEC(0, new INTEGER(allOrFirstTier), true);
    }
    try {
      return new CON_SPEC(1, ASN.createSequenceOf(receiptList), true);

    } catch (CodingException ex) {
      // should never happen
      throw new InternalErrorException("Error building ASN.1 receiptList: " + ex.toString(), ex);
    }
  }

  /**
   * Obtains a string representation of this ReceiptsFrom object. Same as
   * toString(false).
   * 
   * @return a string representation of this object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Obtains a string representation of this ReceiptsFrom object.
   * 
   * @param verbose
   *          whether to list the single recipients of the receipt list
   * @return a string representation of this object.
   */
  public String toString(boolean verbose) {
    StringBuffer buffer = new StringBuffer();
    int entries;

    if (allOrFirstTier != -1) {
      // Any set value other than ALL_RECIPIENTS prints as first tier, which holds because only 0
      // and 1 are ever accepted.
      buffer.append("allOrFirstTier: " + allOrFirstTier
        + (allOrFirstTier == ALL_RECIPIENTS ? " (all receipts)" : " (first tier recipients)"));
    } else if (receiptList == null || receiptList.length <= 0) {
      buffer.append("Empty receiptList");
    } else {
      entries = receiptList.length;
      buffer.append("Request receipts from " + entries + (entries == 1 ? " recipient" : " recipients"));
      if (verbose) {
        buffer.append(":");
        for (int i = 0; i < entries; i++) {
          buffer.append("\nRecipient No " + (i + 1) + ": " + receiptList[i]);
        }
      }
    }
    return buffer.toString();
  }

}
