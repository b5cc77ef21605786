package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * <p>
 * Class representing an IssuerAndSerialNumber CMS data structure.
 * </p>
 * <p>
 * 
 * <pre>
 * <code>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *     issuer Name,
 *     serialNumber CertificateSerialNumber }
 * </code>
 * </pre>
 * 
 * where
 * 
 * <pre>
 * <code>
 * Name ::= RDNSequence
 * 
 * RDNSequence ::= SEQUENCE OF RelativeDistinguishedName
 * 
 * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue
 * 
 * AttributeTypeAndValue ::= SEQUENCE {
 *     type     AttributeType,
 *     value    AttributeValue }
 * 
 * AttributeType ::= OBJECT IDENTIFIER
 * 
 * AttributeValue ::= ANY -- DEFINED BY AttributeType
 *     DirectoryString ::= CHOICE {
 *         teletexString           TeletexString (SIZE (1..MAX)),
 *         printableString         PrintableString (SIZE (1..MAX)),
 *         universalString         UniversalString (SIZE (1..MAX)),
 *         utf8String              UTF8String (SIZE (1.. MAX)),
 *         bmpString               BMPString (SIZE (1..MAX)) 
 *     }
 * </code>
 * </pre>
 * 
 * and
 * 
 * <pre>
 * <code>
 * CertificateSerialNumber ::= INTEGER
 * </code>
 * </pre>
 * 
 * </p>
 */
public class IssuerAndSerialNumber implements CertificateIdentifier {

  /**
   * the debug flag
   */
  private static boolean debug = false;
  static {
    // Debug output needs both the global CMS debug mode and this class's own flag to be on.
    debug = DebugCMS.getDebugMode() && debug;
  }

  private Name issuer;

  private BigInteger serialNumber;

  /**
   * Default constructor: does nothing.
   */
  public IssuerAndSerialNumber() {
  }

  /**
   * Decodes an IssuerAndSerialNumber from the ans sequence.
   * 
   * @param ans
   *          an ASN.1 sequence containing an IssuerAndSerialNumber.
   */
  public IssuerAndSerialNumber(ASN1Object ans) {
    decode(ans);
  }

  /**
   * Creates an IssuerAndSerialNumber with the given issuer name and serial
   * number.
   * 
   * @param issuer_
   *          an <code>Name</code> representing the Name of the CA.
   * 
   * @param serialNumber_
   *          a <code>BigInteger</code> containing the certificate's serial
   *          number.
   */
  public IssuerAndSerialNumber(Name issuer_, BigInteger serialNumber_) {
    issuer = issuer_;
    serialNumber = serialNumber_;
  }

  /**
   * Creates an IssuerAndSerialNumber from the given certificate..
   * 
   * @param cert
   *          an X509Certificate object representing the certificate used for
   *          identifying.
   */
  public IssuerAndSerialNumber(X509Certificate cert) {
    initFromCertificate(cert);
  }

  /**
   * Decode the contents of the given ASN1 object.
   * 
   * @param data
   *          the ASN1 data that should be decoded.
   */
  public void decode(ASN1Object data) {
    // Component 0 is the issuer Name and component 1 the serial INTEGER, the same order
    // toASN1Object writes.
    issuer = new Name(data.getComponentAt(0));
    serialNumber = (BigInteger) data.getComponentAt(1).getValue();
  }

  /**
   * Compares this IssuerAndSerialNumber with another object.
   * 
   * @param obj
   *          the Object to compare this <code>IssuerAndSerialNumber</code>
   *          against.
   * @return true, if the given object is an IssuerAndSerialNumber containing
   *         the same certificate issuer name and certificate serial number as
   *         this one; false otherwise.
   */
  public boolean equals(Object obj) {
    if (obj instanceof IssuerAndSerialNumber) {
      IssuerAndSerialNumber ias = (IssuerAndSerialNumber) obj;
      // Both fields must be set by decode or a constructor first; a default-constructed instance
      // has null fields. The serial numbers are compared by numeric value.
      return (issuer.equals(ias.issuer)) && (serialNumber.compareTo(ias.serialNumber) == 0);
    }
    return false;
  }

  /**
   * Get the certificate issuer name.
   * 
   * @return the Name of the certificate issuer.
   */
  public Name getIssuer() {
    return issuer;
  }

  /**
   * Get the key id type of this IssuerAndSerialNumber object.
   * 
   * @return the keyIdType
   */
  public int getKeyIdType() {
    // Type code for this identifier kind, distinct from the 3 that KEKIdentifier returns.
    return 0;
  }

  /**
   * Get the name of the key id type of this IssuerAndSerialNumber
   * object.
   * 
   * @return the keyIdType name
   */
  public String getKeyIdTypeName() {
    return "IssuerAndSerialNumber";
  }

  /**
   * Get the serial number of the certificate.
   * 
   * @return a BigInteger containing the serial number of the certificate.
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /**
   * Calculate a hashCode for this IssuerAndSerialNumber object.
   * 
   * @return A hashcode for this IssuerAndSerialNumber object.
   */
  public int hashCode() {
    // Consistent with equals: equal objects have equal issuers and numerically equal serials, and
    // BigInteger's hash follows its value.
    return issuer.hashCode() + serialNumber.hashCode();
  }

  /**
   * returns true, if this IssuerAndSerialNumber's serial number and issuer name
   * match those of the given certificate; false otherwise
   */
  public boolean identifiesCert(X509Certificate cert) {
    // The certificate matches only when both the issuer DN and the serial number agree; this
    // instance's fields must be set.
    boolean equal = issuer.equals(cert.getIssuerDN())
        && (serialNumber.compareTo(cert.getSerialNumber()) == 0);
    return equal;
  }

  /**
   * init the object from the given certificate. Throws a NullPointerException
   * if the certificate is null.
   * 
   * @param cert
   *          the X509Certificate to use.
   */
  private void initFromCertificate(X509Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("cert must not be null!");
    }
    // The cast requires the certificate's issuer DN to be a Name instance; any other Principal
    // type throws ClassCastException.
    issuer = (Name) cert.getIssuerDN();
    serialNumber = cert.getSerialNumber();
  }

  /**
   * Check, if the given certificate is the one identified through this
   * IssuerAndSerialNumber object.
   * 
   * @param cert
   *          the X509Certificate to be checked
   * @return true, if issuer name and serial number of the given certificate
   *         match those of this object
   */
  public boolean isIssuerOf(X509Certificate cert) {
    // This runs exactly the same issuer and serial test as identifiesCert.
    return identifiesCert(cert);
  }

  /**
   * Return an ASN1 object representing this IssuerAndSerialNumber.
   * 
   * @return the ASN1 object corresponding to this IssuerAndSerialNumber.
   */
  public ASN1Object toASN1Object() {
    ConstructedType data = new SEQUENCE();
    data.addComponent(issuer.toASN1Object());
    // Written as an INTEGER so that decode reads it back as a BigInteger through getValue.
    data.addComponent(new INTEGER(serialNumber));
    return data;
  }

  /**
   * get a textual representation of this object.
   * 
   * @return a String representing this object.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("SerialNumber: " + serialNumber + "\n");
    buff.append("Issuer: " + issuer);
    return buff.toString();
  }

}
