package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.CertificateSet;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CertificatePolicies;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * A representation of the SigningCertificate signed attribute.
 * 
 */
public class SigningCertificate extends ESSAttributeValue {

  /**
   * Controls the debug mode.
   */
  private static boolean debugMode = false;
  
  /**
   * The object identifier for the SigningCertificate attribute.
   */
  public final static ObjectID oid;

  /**
   * The cached Class-object for class SigningCertificate.
   */
  static Class signingCertificateClass;

  static {
    // Because the field starts as false, the conjunction keeps debug output off whatever DebugCMS
    // reports. The registration below maps the OID to this class so that attribute parsing can
    // create SigningCertificate values. The subclass registers its own OID the same way.
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // initialize static identifier
		oid = ObjectID.signingCertificate;

    // register this ESSAttributeValue in the Attribute table
    Attribute.register(oid, (signingCertificateClass != null) ? signingCertificateClass : (signingCertificateClass = classForName("iaik.smime.ess.SigningCertificate")));
  }

  /**
   * The ESSCertIDs.
   */
  private ESSCertID[] certIDs;

  /**
   * The PolicyInformation.
   */
  private PolicyInformation[] policies;

  /**
   * The SecurityProvider to be used.
   */
  private SecurityProvider securityProvider;

  /**
   * The cached ASN.1 encoding of this object.
   */
  ASN1Object cachedASN1;

  /**
   * Create an empty SigningCertificate.
   */
  public SigningCertificate() {
    // as not further mentioned by RFC2634, at least one certID MUST be added
    // for the signer's certificate.
  }

  /**
   * Convenience constructor that creates a new ESSSigningCertificate from its
   * ASN.1 encoding.
   * 
   * @param signingCertificate
   *          an ASN1Object that represents a SigningCertificate structure.
   */
  public SigningCertificate(ASN1Object signingCertificate) {
    this();
    // decode goes through the overridable decodeCertID, so a subclass constructor reaching here
    // gets its own ESSCertID type.
    decode(signingCertificate);
  }

  /**
   * Create a SigningCertificate from the given CertificateSet, using default
   * AlgorithmID (SHA-1).
   * <p>
   * The signer's certificate MUST be the first certificate in the
   * CertificateSet.
   * 
   * @param certificates
   *          the certificate set the attribute is created for.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @exception NoSuchAlgorithmException
   *              if the SHA-1 algorithm is not available.
   * @exception CertificateException
   *              if the signer's certificate not given or if the certificates
   *              contained in the certificate set cannot be encoded or if no
   *              encoded ESS signing certificate can be built.
   */
  public SigningCertificate(CertificateSet certificates, boolean issuerAndSerialNumber) throws NoSuchAlgorithmException, CertificateException {
    // Delegates through the Certificate[] constructors, which build every ESSCertID via the
    // overridable createCertID with a null algID.
    this(certificates.getCertificates(), issuerAndSerialNumber);
  }

  /**
   * Create a SigningCertificate from the given ESSCertIDs (v1).
   * 
   * @param essCertIDs
   *          the ESSCertIDs (v1).
   * @exception IllegalArgumentException
   *              if any of the given ESSCertIDs is not of version 1.
   */
  public SigningCertificate(ESSCertID[] essCertIDs) {
    this();
    // checkCertIDs is overridable and runs before subclass fields are initialized. The array is
    // kept without copying.
    checkCertIDs(essCertIDs);
    certIDs = essCertIDs;
  }

  /**
   * Create a SigningCertificate from the given Certificate array, using default
   * AlgorithmID (SHA-1).
   * 
   * @param certs
   *          the certificate array the attribute is created for. The signer's
   *          certificate MUST be the first certificate in the array.
   * @exception NoSuchAlgorithmException
   *              if the SHA-1 algorithm is not available.
   * @exception CertificateException
   *              if the certificates contained in the certificate set cannot be
   *              encoded.
   */
  public SigningCertificate(Certificate[] certs) throws NoSuchAlgorithmException, CertificateException {
    // create with default AlgId and issuerAndSerialNumber in the ESSCertIDs
    this(certs, true, null);
  }

  /**
   * Create a SigningCertificate from the given Certificate array, using the
   * specified AlgorithmID.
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
  SigningCertificate(Certificate[] certificates, AlgorithmID algID, boolean issuerAndSerialNumber, SecurityProvider securityProvider) throws NoSuchAlgorithmException,
      CertificateException {
    this();
    if (certificates == null) {
      throw new NullPointerException("Cannot create SigningCertificate from null certificates!");
    }
    // first certificate in the signerInfo.certificates must be the signers certificate
    if (!(certificates[0] instanceof X509Certificate)) {
      // Only the first entry has to be an X.509 public key certificate, as it identifies the
      // signer. An empty array already fails on index 0 with ArrayIndexOutOfBoundsException.
      throw new CertificateException("Cannot create SigningCertificate attribute. First cert has to be an X.509 public key certificate!");
    }
    // The provider is kept and passed to every ESSCertID created below.
    this.securityProvider = securityProvider;

    // ESSCertIDs follow the array order, so certIDs[0] always belongs to the signer;
    // isSignerCertificate and the firstCertAllowed search rely on that position. createCertID is
    // overridable, so a subclass decides the ESSCertID version here.
    Vector essCertIDs = new Vector();

    // create certIDs for each supplied certificate
    essCertIDs.addElement(createCertID(certificates[0], algID, issuerAndSerialNumber, securityProvider));

    if (certificates.length > 1) {
      for (int i = 1; i < certificates.length; i++) {
        essCertIDs.addElement(createCertID(certificates[i], algID, issuerAndSerialNumber, securityProvider));
      }
    }
    this.certIDs = new ESSCertID[essCertIDs.size()];
    essCertIDs.copyInto(certIDs);
  }

  /**
   * Create a SigningCertificate from the given Certificate array and flag if
   * the IssuerAndSerialNumber has to be added, using default AlgorithmID
   * (SHA-1).
   * <p>
   * The signer's certificate MUST be the first certificate in the array.
   * 
   * @param certs
   *          the certificate array the attribute is created for.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @exception NoSuchAlgorithmException
   *              if the SHA-1 algorithm is not available.
   * @exception CertificateException
   *              if the certificates contained in the certificate set cannot be
   *              encoded or if no encoded ESS signing certificate can be built.
   */
  public SigningCertificate(Certificate[] certs, boolean issuerAndSerialNumber) throws NoSuchAlgorithmException, CertificateException {
    this(certs, issuerAndSerialNumber, null);
  }

  /**
   * Create a SigningCertificate from the given Certificate array and flag if
   * the IssuerAndSerialNumber has to be added, using default AlgorithmID.
   * <p>
   * The signer's certificate MUST be the first certificate in the array.
   * 
   * @param certs
   *          the certificate array the attribute is created for.
   * @param issuerAndSerialNumber
   *          flag if the IssuerAndSerial has to be added
   * @param securityProvider
   *          the security provider for the hash function.
   * @exception NoSuchAlgorithmException
   *              if the specified algorithm is not available.
   * @exception CertificateException
   *              if the certificates contained in the certificate set cannot be
   *              encoded or if no encoded ESS signing certificate can be built.
   */
  public SigningCertificate(Certificate[] certs, boolean issuerAndSerialNumber, SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
    // A null algID leaves the choice of hash to the ESSCertID constructors used by createCertID.
    this(certs, null, issuerAndSerialNumber, securityProvider);
  }

  /**
   * Checks the validity of the specified ESSCertIDs. Only ESSCertIDs of
   * version 1 are accepted. Overridden by SigningCertificateV2.
   * 
   * @param essCertIDs
   *          the ESSCertIDs to check.
   * @exception IllegalArgumentException
   *              if any of the given ESSCertIDs is not of version 1.
   */
  void checkCertIDs(ESSCertID[] essCertIDs) {
    // A null array passes. Otherwise every entry must report version number 1, or construction
    // fails.
    if (essCertIDs != null) {
      for (int i = 0; i < essCertIDs.length; i++) {
        if (essCertIDs[i].getVersionNumber() != 1) {
          throw new IllegalArgumentException("Only V1 ESSCertIDs allowed for SigningCertificate attribute");
        }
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
    // ClassNotFoundException is rethrown as an Error, so the lookup can be used inline in the
    // static initializer.
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Clears the cached ASN1Object data.
   */
  void clearCache() {
    cachedASN1 = null;
  }

  /**
   * Counts the number of policies.
   * 
   * @return the number of policies.
   */
  public int countPolicies() {
    // Null policies count as zero, matching the absent optional field in the encoding.
    return (policies == null) ? 0 : policies.length;
  }

  /**
   * Creates an ESSCertID(v1) from the supplied Certificate.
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
    // X.509 and attribute certificates are the only accepted kinds. Anything else fails with
    // IllegalArgumentException, not CertificateException.
    if (certificate instanceof X509Certificate) {
      essCertID = new ESSCertID((X509Certificate) certificate, issuerAndSerialNumber, securityProvider);
    } else if (certificate instanceof AttributeCertificate) {
      essCertID = new ESSCertID((AttributeCertificate) certificate, issuerAndSerialNumber, securityProvider);
    } else {
      throw new IllegalArgumentException("Cannot create CertID. Certificate has to be X509Certificte or AttributeCertificate!");
    }
    return essCertID;
  }

  /**
   * Parse this SigningCertificate from the given ASN1 encoded structure.
   * 
   * @param asn
   *          The ASN1 structure to be decoded.
   */
  public void decode(ASN1Object asn) {
    // Component 0 is the mandatory certs sequence. Each entry goes through decodeCertID, so
    // subclasses pick their ESSCertID type.
    ASN1Object essCertIDs = asn.getComponentAt(0);
    int numCertIDs = essCertIDs.countComponents();

    certIDs = new ESSCertID[numCertIDs];
    for (int i = 0; i < numCertIDs; i++) {
      certIDs[i] = decodeCertID(essCertIDs.getComponentAt(i));
    }

    // set policies, if present
    if (asn.countComponents() == 2) { // optional policies
      // A second component can only be the optional policies sequence. Without it, the policies
      // field keeps its prior value.
      ASN1Object policyInformations = asn.getComponentAt(1);
      int numPolicies = policyInformations.countComponents();
      policies = new PolicyInformation[numPolicies];
      for (int i = 0; i < numPolicies; i++) {
        policies[i] = new PolicyInformation(policyInformations.getComponentAt(i));
      }
    }
    // The received structure is cached and returned as is by toASN1Object until setPolicies or
    // clearCache drops it.
    cachedASN1 = asn;
  }

  /**
   * Checks if these SigningCertificates are equal. Both objects are considered
   * to be equal if their ASN.1 encodings are the same.
   * 
   * @param object
   *          the object to compare with.
   * @return true if this and the object passed are equal, false otherwise.
   * @see iaik.utils.CryptoUtils#equalsBlock(byte[], byte[])
   */
  public boolean equals(Object object) {
    // Comparison uses the full DER encoding, so certIDs and policies both count, in order.
    if (this == object) {
      return true;
    }
    if (!(object instanceof SigningCertificate)) {
      return false;
    }

    // compare the DER encodings
    byte[] thisEncoded = DerCoder.encode(toASN1Object());
    byte[] otherEncoded = DerCoder.encode(((SigningCertificate) object).toASN1Object());
    return CryptoUtils.equalsBlock(thisEncoded, otherEncoded);
  }

  /**
   * Returns the object identifier of this attribute.
   * 
   * @return The object identifier of this attribute.
   */
  public ObjectID getAttributeType() {
    return SigningCertificate.oid;
  }

  /**
   * Returns an array containing all the authorized certificates of the given
   * Certificate array.
   * 
   * @param certs
   *          the certificate chain to be checked
   * @return all the authorized certificates.
   */
  public Certificate[] getAuthorizedCertificates(Certificate[] certs) {
    // firstCertAllowed true makes the match start at certIDs[1], so the signer's ESSCertID is not
    // consulted here.
    return filterCertificates(certs, true);
  }

  /**
   * Returns an array containing all the authorized certificates of the given
   * array.
   * 
   * @param certificates
   *          the certificates to be checked
   * @param firstCertAllowed
   *          if true, the first ESSCertID (the one of the signer's
   *          certificate) is not used for matching.
   * @return the authorized certificates, sorted the same way as the original
   *         Certificate array entries.
   */
  private Certificate[] filterCertificates(Certificate[] certificates, boolean firstCertAllowed) {
    // With no certIDs, or only the signer's, every certificate counts as authorized, and the same
    // array instance is returned, not a copy.
    if (certIDs == null || certIDs.length <= 1) { // no certIDs or just signer's
      return certificates; // all certs authenticated
    }
    Vector approved = new Vector();
    // search for authenticated certs
    for (int i = 0; i < certificates.length; i++) {
      if (findCertID(certificates[i], firstCertAllowed) != null) {
        approved.addElement(certificates[i]);
      }
    }
    // No match yields null rather than an empty array.
    if (approved.isEmpty()) {
      return null;
    }
    Certificate[] authenticatedCerts = new Certificate[approved.size()];
    approved.copyInto(authenticatedCerts);
    return authenticatedCerts;
  }

  /**
   * Returns the ESSCertID of the specified certificate, if this SigningCertID
   * attribute contains one. Null is returned, if the certificate does not
   * correspond to any of the ESSCertIDs associated with this signing
   * certificate attribute.
   * 
   * @param cert
   *          the certificate for which the corresponding ESSCert ID is to
   *          be returned.
   * @return the ESSCertID of the certificate, or null.
   */
  public ESSCertID getESSCertID(Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("Certificate must not be null!");
    }
    // false makes the search include certIDs[0], so the signer's certificate can be found too.
    return findCertID(cert, false);
  }

  /**
   * Searches the the ESSCertID that identifies the specified certificate.
   * 
   * @param certificate
   *          the certificate to search the matching ESSCertID for.
   * @param firstCertAllowed
   *          if true, the search starts with the second ESSCertID, skipping
   *          the one of the signer's certificate.
   * @return the ESSCertID that identifies the certificate.
   */
  private ESSCertID findCertID(Certificate certificate, boolean firstCertAllowed) {
    ESSCertID retval = null;
    // An unavailable hash algorithm ends the search with null, so such a certificate counts as
    // unmatched rather than raising an error.
    try {
      // search for authenticated certs
      if (certIDs != null) {
        ESSCertID essCertID;
        // The first matching ESSCertID in array order wins.
        for (int c = (firstCertAllowed ? 1 : 0); c < certIDs.length; c++) {
          essCertID = certIDs[c];
          if (essCertID.identifiesCert(certificate)) {
            retval = essCertID;
            break;
          }
        }
      }
    } catch (NoSuchAlgorithmException ex) {
      // hash algorithm not available: no matching ESSCertID
    }
    return retval;
  }

  /**
   * Returns the array of ESSCertIDs contained in this SigningCertificate(v1)
   * attribute. The ESSCertIDs are in the same order in which they are located
   * in this object. Please note that this method returns the actual
   * ESSCertIDs, so any modification made to the returned ESSCertIDs will in
   * effect modify the ESSCertIDs contained by this object.
   * 
   * @return the ESSCertIDs contained by this object.
   */
  public ESSCertID[] getESSCertIDs() {
    return certIDs;
  }

  /**
   * Returns the list of policies.
   * 
   * @return the array od PolicyInformation object or null if no policies are
   *         defined.
   */
  public PolicyInformation[] getPolicies() {
    return policies;
  }

  /**
   * Returns an array containing all the certificates of the given certificate
   * chain whose PolicyInformation matches with that of this Signing Certificate
   * attribute.
   * 
   * @param certs
   *          the certificate chain to be checked
   * @return the certificates, sorted the same way as the original Certificate
   *         array entries or, null if no policy matching certificates have been
   *         found.
   */
  public Certificate[] getPolicyInformationCerts(Certificate[] certs) {
    // Without requested policies no filtering happens and the input is returned unchanged. A null
    // array is returned as null.
    if (policies == null || certs == null) {
      return certs;
    }

    // Here the signer's ESSCertID takes part in matching as well, unlike in
    // getAuthorizedCertificates.
    Certificate[] authenticatedCerts = filterCertificates(certs, false);
    if (authenticatedCerts == null) {
      return null;
    }
    Certificate[] policyCerts;
    PolicyInformation[] policyInformations;
    // search for authenticated certs
    Vector approved = new Vector();
    for (int i = 0; i < authenticatedCerts.length; i++) {
      policyInformations = getPolicyInformations(authenticatedCerts[i]);

      // A certificate is kept if any of its policies matches one of ours; which ones matched is
      // not recorded.
      if (policyInformations != null) { // matches
        approved.addElement(authenticatedCerts[i]);
      }
    }
    if (approved.isEmpty()) {
      return null;
    }
    policyCerts = new Certificate[approved.size()];
    approved.copyInto(policyCerts);
    return policyCerts;
  }

  /**
   * Returns the PolicyInformations of the specified certificate that match with
   * the PolicyInformations of this SigningCertificate attribute. An entry
   * matches if its policy identifier equals the policy identifier of any of
   * the policies of this SigningCertificate attribute. If this attribute
   * contains no policies, all PolicyInformations of the certificate are
   * returned.
   * <p>
   * PolicyQualifiers are not used for matching.
   * </p>
   * <p>
   * Any certIDs contained in this SigningCertificate attribute are ignored.
   * </p>
   * 
   * @param certificate
   *          the certificate to check the PolicyInformations for the matching
   *          policy information.
   * @return the matching PolicyInformations, or null if no matching
   *         PolicyInformations is present in the given certificate.
   */
  public PolicyInformation[] getPolicyInformations(Certificate certificate) {
    Vector matchingPolicyInfos = new Vector();
    CertificatePolicies certPolicies = null;

    try {
      if (certificate instanceof X509Certificate) {
        certPolicies = (CertificatePolicies) ((X509Certificate) certificate).getExtension(CertificatePolicies.oid);
      } else if (certificate instanceof AttributeCertificate) {
        certPolicies = (CertificatePolicies) ((AttributeCertificate) certificate).getExtension(CertificatePolicies.oid);
      } else {
        throw new IllegalArgumentException("Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
      }
    } catch (X509ExtensionInitException ex) {
      // An extension that cannot be parsed is treated like a missing one. The
      // IllegalArgumentException for other certificate kinds is not caught here.
      return null;
    }
    if (certPolicies != null) {
      // check certPolicies
      PolicyInformation[] candidateInfos = certPolicies.getPolicyInformation();
      // check if the signingCertificateAttribute defines Policies to be matched
      if (policies == null) {
        // no, no policy based matching. All policies are returned.
        return candidateInfos;
      }

      if (candidateInfos != null) { // compare PolicyInformations
        for (int candNum = 0; candNum < candidateInfos.length; candNum++) {
          // any of the policies has to match the policy of the certPolicies
          // extension.
          for (int reqNum = 0; reqNum < policies.length; reqNum++) {
            // check policy identifier
            if (candidateInfos[candNum].getPolicyIdentifier().equals(policies[reqNum].getPolicyIdentifier())) {
              // A candidate is added once per requested policy with the same identifier, so
              // duplicate identifiers in policies produce duplicate results. Qualifiers are never
              // compared.
              matchingPolicyInfos.addElement(candidateInfos[candNum]);
            }
          }
        }
      }
    }

    // A certificate without the extension, or with no identifier in common, gives null, never an
    // empty array.
    if (matchingPolicyInfos.isEmpty()) {
      return null;
    }

    PolicyInformation[] result = new PolicyInformation[matchingPolicyInfos.size()];
    matchingPolicyInfos.copyInto(result);

    return result;
  }

  /**
   * Returns the SecurityProvider used for creation of the signing certificate.
   * This SecurityProvider object is used by security-relevant methods.
   * 
   * @return the SecurityProvider.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Returns the hash code value for this SigningCertificate. The hash code is
   * the hash code of the first certIDs element. If no certIDs are contained,
   * the default hash code is returned.
   * 
   * @return the hash code value of this SigningCertificate.
   */
  public int hashCode() {
    if (certIDs != null && certIDs.length > 0) {
      // Only the first ESSCertID, the signer's, feeds the hash. Policies and further certIDs do
      // not.
      return certIDs[0].hashCode();
    }
    return super.hashCode();
  }

  /**
   * Checks whether the specified certificate matches the signing certificate.
   * 
   * @param signersCertificate
   *          the certificate to be checked
   * @return true if the certificate belongs to the signer of the message
   *         containing this signed attribute.
   * @exception NoSuchAlgorithmException
   *              if the hashmechanism defined by the algorithm of the ESSCertID
   *              is not present.
   */
  public boolean isSignerCertificate(X509Certificate signersCertificate) throws NoSuchAlgorithmException {
    if (certIDs != null && certIDs.length > 0) {
      // Only certIDs[0] is compared. With no certIDs there is nothing to compare against, so any
      // certificate is accepted.
      return certIDs[0].identifiesCert(signersCertificate);
    }
    return true;
  }

  /**
   * Decodes and returns an ESSCertID from the given ASN1Object.
   * 
   * @param essCertID
   *          the ASN.1 encoded ESSCertID.
   * @return the decoded ESSCertID.
   */
  ESSCertID decodeCertID(ASN1Object essCertID) {
    // Overridden by SigningCertificateV2 to decode ESSCertIDv2; decode calls it for every entry.
    return new ESSCertID(essCertID);
  }

  /**
   * Sets the PolicyInformation to be contained in the SigningCertificate
   * attribute.
   * 
   * @param policies
   *          array of the PolicyInformation.
   */
  public void setPolicies(PolicyInformation[] policies) {
    this.policies = policies;
    // Policies are part of the encoding, so the cached structure has to be dropped.
    cachedASN1 = null;
  }

  /**
   * Sets the SecurityProvider to be used for creation of the signing
   * certificate. This SecurityProvider object is used by security-relevant
   * methods.
   * 
   * @param securityProvider
   *          the SecurityProvider.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    // contained ESSCertIDs' securityProvider instance variables updated
    // accordingly
    if (certIDs != null && securityProvider != null) {
      // Only the ESSCertIDs present now are updated. A null provider clears the field but leaves
      // the existing ESSCertIDs untouched.
      for (int i = 0; i < certIDs.length; i++) {
        certIDs[i].setSecurityProvider(this.securityProvider);
      }
    }
  }

  /* ------------------------ creation methods ------------------------- */
  /**
   * Creates an ASN.1 encoded structure from this SigningCertificate.
   * 
   * @return an ASN.1 encoded SigningCertificate structure.
   */
  public ASN1Object toASN1Object() {
    // A cached structure, set by decode, wins over the current field values.
    if (cachedASN1 != null) {
      return cachedASN1;
    }
    // create attribute
    ConstructedType essCerts = new SEQUENCE();
    ConstructedType signingCertificate = new SEQUENCE();

    // create SigningCertificate
    // SigningCertificate ::= SEQUENCE {
    // certs SEQUENCE OF ESSCertID,
    // policies SEQUENCE OF PolicyInformation OPTIONAL}
    // do add the ESSCertIDs
    if (this.certIDs != null && this.certIDs.length > 0) {
      for (int i = 0; i < certIDs.length; i++) {
        essCerts.addComponent(this.certIDs[i].toASN1Object());
      }
    }
    // The certs sequence is added even when empty, since the field is mandatory. The order certs,
    // then policies matches the component indexes read in decode. An empty policies array still
    // produces an empty sequence.
    signingCertificate.addComponent(essCerts);
    if (policies != null) { // add policies if present
      SEQUENCE policyInformations = new SEQUENCE();
      for (int i = 0; i < policies.length; i++) {
        policyInformations.addComponent(policies[i].toASN1Object());
      }
      signingCertificate.addComponent(policyInformations);
    }
    return signingCertificate;
  }

  /**
   * Returns a description of this SigningCertificate.
   * 
   * @return the string representation of this object.
   */
  public String toString() {
    StringBuffer c = new StringBuffer();
    c.append("Signing Certificate:\n");
    if (certIDs != null) {
      for (int i = 0; i < certIDs.length; i++) {
        c.append("certID[" + i + "]: \n" + certIDs[i]);
      }
    }
    if (policies != null) {
      for (int i = 0; i < policies.length; i++) {
        c.append("policy[" + i + "]: \n" + policies[i] + "\n");
      }
    }
    return c.toString();
  }
} // SigningCertificate
