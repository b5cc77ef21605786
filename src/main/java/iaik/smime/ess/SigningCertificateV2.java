package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateSet;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * A representation of the SigningCertificateV2 attribute.
 * 
 * 
 */
public class SigningCertificateV2 extends SigningCertificate {
  /**
   * Controls the debug mode.
   */
  private static boolean debugMode3 = false;

  /**
   * The object identifier for the SigningCertificateV2 attribute.
   */
  public final static ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2");

  /**
   * The cached Class-object for class SigningCertificateV2.
   */
  static Class signingCertificateV2Class;

  static {
    // Same pattern as the superclass: because the field starts as false, debug output stays off.
    // The superclass is initialized first, so both OIDs end up registered, each with its own
    // class.
    debugMode3 = DebugCMS.getDebugMode() && debugMode3;

    // register this ESSAttributeValue in the Attribute table
    Attribute.register(oid, (signingCertificateV2Class != null) ? signingCertificateV2Class : (signingCertificateV2Class = classForName("iaik.smime.ess.SigningCertificateV2")));
  }

  /**
   * Create an empty SigningCertificateV2.
   */
  public SigningCertificateV2() {
  }

  /**
   * Creates a SigningCertificateV2 from its ASN.1 representation.
   * 
   * @param asn1
   *          The ASN1 structure to be decoded.
   */
  public SigningCertificateV2(ASN1Object asn1) {
    // The superclass decode calls the overridden decodeCertID, so every entry is decoded as an
    // ESSCertIDv2.
    super(asn1);
  }

  /**
   * Create a SigningCertificateV2 from the given CertificateSet with the given
   * AlgorithmID and flag if the IssuerAndSerialNumber has to be added.
   * <p>
   * The signer's certificate MUST be the first certificate in the
   * CertificateSet.
   * 
   * @param certificates
   *          the certificate set the attribute is created for.
   * @param algID
   *          the AlgorithmID to be used to create the ESSCertIDs.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @exception NoSuchAlgorithmException
   *              if the specified algorithm is not available.
   * @exception CertificateException
   *              if the signer's certificate not given or if the certificates
   *              contained in the certificate set cannot be encoded or if no
   *              encoded ESS signing certificate can be built.
   * @see #createCertID(Certificate, AlgorithmID, boolean, SecurityProvider)
   */
  public SigningCertificateV2(CertificateSet certificates, AlgorithmID algID, boolean issuerAndSerialNumber) throws NoSuchAlgorithmException, CertificateException {
    // The given algID and a null provider go to the superclass constructor, which builds each
    // entry through this class's createCertID.
    this(certificates.getCertificates(), algID, issuerAndSerialNumber, null);
  }

  /**
   * Create a SigningCertificateV2 from the given CertificateSet using default
   * AlgorithmID and flag if the IssuerAndSerialNumber has to be added.
   * <p>
   * The signer's certificate MUST be the first certificate in the
   * CertificateSet.
   * 
   * @param certificates
   *          the certificate set the attribute is created for.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @exception NoSuchAlgorithmException
   *              if the default algorithm is not available.
   * @exception CertificateException
   *              if the signer's certificate not given or if the certificates
   *              contained in the certificate set cannot be encoded or if no
   *              encoded ESS signing certificate can be built.
   */
  public SigningCertificateV2(CertificateSet certificates, boolean issuerAndSerialNumber) throws NoSuchAlgorithmException, CertificateException {
    // The chain through the superclass ends in createCertID here with a null algID, giving
    // ESSCertIDv2 entries with the default hash.
    super(certificates, issuerAndSerialNumber);
  }

  /**
   * Create a SigningCertificateV2 from the given ESSCertIDv2.
   * 
   * @param essCertIDv2Attrs
   *          the ESSCertIDv2s.
   */
  public SigningCertificateV2(ESSCertIDv2[] essCertIDv2Attrs) {
    // The superclass calls checkCertIDs, which dispatches to the empty override here. The array
    // keeps its runtime type ESSCertIDv2[], so storing a plain ESSCertID into the array returned
    // by getESSCertIDs throws ArrayStoreException.
    super(essCertIDv2Attrs);
  }

  /**
   * Create a SigningCertificateV2 from the given Certificate array, using
   * default AlgorithmID.
   * 
   * @param certificates
   *          the certificate array the attribute is created for. The signer's
   *          certificate MUST be the first certificate in the array.
   * @exception NoSuchAlgorithmException
   *              if the default algorithm is not available.
   * @exception CertificateException
   *              if the certificates contained in the certificate set cannot be
   *              encoded.
   */
  public SigningCertificateV2(Certificate[] certificates) throws NoSuchAlgorithmException, CertificateException {
    // Although this passes through the v1 constructors, the entries are ESSCertIDv2 because
    // createCertID is overridden.
    super(certificates);
  }

  /**
   * Create a SigningCertificateV2 from the given Certificate array and flag if
   * the IssuerAndSerialNumber has to be added, using the specified
   * AlgorithmID.
   * <p>
   * The signer's certificate MUST be the first certificate in the array.
   * 
   * @param certificates
   *          the certificate array the attribute is created for.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @param algID
   *          the AlgorithmID to be used to create the ESSCertIDs.
   * @exception NoSuchAlgorithmException
   *              if the specified AlgorithmID is not available.
   * @exception CertificateException
   *              if the certificates contained in the certificate set cannot be
   *              encoded or if no encoded ESS signing certificate can be built.
   */
  public SigningCertificateV2(Certificate[] certificates, AlgorithmID algID, boolean issuerAndSerialNumber) throws NoSuchAlgorithmException, CertificateException {
    this(certificates, algID, issuerAndSerialNumber, null);
  }

  /**
   * Create a SigningCertificateV2 from the given Certificate array, using the
   * specified AlgorithmID. If no AlgorithmID is specified (null), the default
   * ESSCertIDv2 constructors are used.
   * <p>
   * The signer's certificate MUST be the first certificate in the array.
   * 
   * @param certificates
   *          the certificate array the attribute is created for.
   * @param algID
   *          the AlgorithmID to be used to create the ESSCertIDs.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @param securityProvider
   *          the security provider for the hash function.
   * @exception NoSuchAlgorithmException
   *              if the specified algorithm is not available.
   * @exception CertificateException
   *              if the certificates contained in the certificate set cannot be
   *              encoded or if no encoded ESS signing certificate can be built.
   * @see #createCertID(Certificate, AlgorithmID, boolean, SecurityProvider)
   */
  public SigningCertificateV2(Certificate[] certificates, AlgorithmID algID, boolean issuerAndSerialNumber, SecurityProvider securityProvider) throws NoSuchAlgorithmException,
      CertificateException {
    super(certificates, algID, issuerAndSerialNumber, securityProvider);
  }

  /**
   * Create a SigningCertificateV2 from the given Certificate array and flag if
   * the IssuerAndSerialNumber has to be added, using default AlgorithmID.
   * <p>
   * The signer's certificate MUST be the first certificate in the array.
   * 
   * @param certs
   *          the certificate array the attribute is created for.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @exception NoSuchAlgorithmException
   *              if the default algorithm is not available.
   * @exception CertificateException
   *              if the certificates contained in the certificate set cannot be
   *              encoded or if no encoded ESS signing certificate can be built.
   */
  public SigningCertificateV2(Certificate[] certs, boolean issuerAndSerialNumber) throws NoSuchAlgorithmException, CertificateException {
    super(certs, issuerAndSerialNumber);
  }

  /**
   * Create a SigningCertificateV2 from the given Certificate array and flag if
   * the IssuerAndSerialNumber has to be added, using default AlgorithmID.
   * <p>
   * The signer's certificate MUST be the first certificate in the array.
   * 
   * @param certificates
   *          the certificate array the attribute is created for.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @param securityProvider
   *          the security provider for the hash function.
   * @exception NoSuchAlgorithmException
   *              if the default algorithm is not available.
   * @exception CertificateException
   *              if the certificates contained in the certificate set cannot be
   *              encoded or if no encoded ESS signing certificate can be built.
   */
  public SigningCertificateV2(Certificate[] certificates, boolean issuerAndSerialNumber, SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
    super(certificates, issuerAndSerialNumber, securityProvider);
  }

  /**
   * Accepts any ESSCertIDs; overrides the version 1 check of
   * SigningCertificate.
   * 
   * @param essCertIDs
   *          the ESSCertIDs(v2) to check.
   */
  void checkCertIDs(ESSCertID[] essCertIDs) {
    // no check needed: the ESSCertIDs of this attribute are created or
    // decoded as ESSCertIDv2 objects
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
      // Being static, this hides the superclass method, and the static initializer here resolves
      // to this one.
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Creates an ESSCertID(v2) from the supplied Certificate.
   * 
   * @param certificate
   *          the certificate.
   * @param algID
   *          the AlgorithmID to be used to create the ESSCertID.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @param securityProvider
   *          the security provider for the hash function.
   * @return the newly created ESSCertID.
   * @exception NoSuchAlgorithmException
   *              if the specified algorithm is not available.
   * @exception CertificateException
   *              if the supplied certificate is malformed.
   */
  ESSCertID createCertID(Certificate certificate, AlgorithmID algID, boolean issuerAndSerialNumber, SecurityProvider securityProvider) throws NoSuchAlgorithmException,
      CertificateException {
    ESSCertID essCertID;
    if (certificate instanceof X509Certificate) {
      // A null algID selects the ESSCertIDv2 constructors without an algorithm, which is how all
      // algID-less constructors reach the default hash. This method runs during superclass
      // construction and must not rely on fields of this class.
      essCertID = (algID == null) ? new ESSCertIDv2((X509Certificate) certificate, issuerAndSerialNumber, securityProvider) : new ESSCertIDv2(algID, (X509Certificate) certificate,
          issuerAndSerialNumber, securityProvider);
    } else if (certificate instanceof AttributeCertificate) {
      essCertID = (algID == null) ? new ESSCertIDv2((AttributeCertificate) certificate, issuerAndSerialNumber, securityProvider) : new ESSCertIDv2(algID, (AttributeCertificate) certificate,
          issuerAndSerialNumber, securityProvider);
    } else {
      // Same rule as the superclass: only X.509 and attribute certificates are accepted.
      throw new IllegalArgumentException("Cannot create CertID. Certificate has to be X509Certificte or AttributeCertificate!");
    }
    return essCertID;
  }

  /**
   * Returns the object identifier of this attribute.
   * 
   * @return The object identifier of this attribute.
   */
  public ObjectID getAttributeType() {
    // The static oid here hides the superclass one, and the superclass method names
    // SigningCertificate.oid explicitly. This override is therefore what makes the attribute carry
    // the V2 identifier.
    return oid;
  }

  /**
   * Decodes and returns an ESSCertID from the given ASN1Object.
   * 
   * @param essCertID
   *          the ASN.1 encoded ESSCertID.
   * @return the decoded ESSCertID.
   */
  ESSCertID decodeCertID(ASN1Object essCertID) {
    // Called from the superclass decode for each entry of the certs sequence.
    return new ESSCertIDv2(essCertID);
  }
} // SigningCertificateV2
