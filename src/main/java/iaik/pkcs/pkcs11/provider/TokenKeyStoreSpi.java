/*
 * Presents the objects on a PKCS#11 token as a Java KeyStore. Most engine methods first rebuild
 * in-memory alias tables from the token when its state looks changed, answer from those tables,
 * and then release the sessions they opened. A rebuild reads all token objects and links private
 * keys to certificate chains through a shared ID attribute. Leftover public keys, secret keys and
 * certificates are then filed under aliases taken from their labels. Writes create or destroy
 * token objects through a write session and keep the alias tables in step. A token manager must be
 * set, by the constructor or by engineLoad, before any other call.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509AttributeCertificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;

public class TokenKeyStoreSpi
  extends KeyStoreSpi
  implements PKCS11EngineClass
{
  public static final String KEY_STORE_TYPE = "TokenKeyStoreSpi";
  /**
   * Source of sessions, login and the provider; null only between the no-argument constructor and
   * engineLoad.
   */
  protected TokenManager tokenManager_;
  /**
   * Session used for searching; it may be the same object as writeSession_, because
   * openReadSession reuses an open write session, which is why releaseSessions and finalize
   * dispose it only once.
   */
  protected Session readSession_;
  /**
   * Read-write session opened by ensureWriteSession; releaseSessions sets both session fields back
   * to null at the end of each public call.
   */
  protected Session writeSession_;
  /**
   * Union of the aliases in keys_, certificateChains_ and trustedCertificates_; one alias may sit
   * in several of them, e.g. a private key together with its chain.
   */
  protected HashSet aliases_;
  /**
   * Alias to the provider key wrapper (IAIKPKCS11Key) for that token key object.
   */
  protected Hashtable keys_;
  /**
   * Alias to an X509Certificate array with the user certificate first; the matching array of token
   * objects sits under the same alias in certificateChainAliasToPkcs11ObjectsTable_.
   */
  protected Hashtable certificateChains_;
  /**
   * Alias to a certificate stored without a key, including attribute certificates and CA
   * certificates found on the token.
   */
  protected Hashtable trustedCertificates_;
  /**
   * Alias to the token key object behind the entry in keys_; deleteKey and engineSetKeyEntry
   * destroy objects through it.
   */
  protected Hashtable keyAliasToPkcs11ObjectTable_;
  /**
   * Alias to token objects parallel to the chain array, index for index.
   */
  protected Hashtable certificateChainAliasToPkcs11ObjectsTable_;
  /**
   * Alias to the token object behind the entry in trustedCertificates_.
   */
  protected Hashtable trustedCertificateAliasToPkcs11ObjectTable_;
  /**
   * Set by updateTables after a full scan and cleared by setUpToDate(false); isUpToDate also
   * clears it when the token's info differs from infoOfRecentToken_.
   */
  protected boolean isUpToDate_;
  /**
   * When true, read sessions are logged in before scanning; it is the inverse of the provider's
   * login-on-demand setting and of getReadProtectedKeyOnDemand.
   */
  protected boolean useUserSession_;
  /**
   * Token info captured at the start of the last scan, null after the token was seen absent;
   * isUpToDate and tokenChanged compare against it field by field.
   */
  protected TokenInfo infoOfRecentToken_;
  /**
   * Last ID handed out by generateNewID; a later request without a seed counts up from it, so
   * consecutive calls give increasing IDs.
   */
  protected byte[] lastNewID_;
  /**
   * Provider used for digests and key factories, reread from the token manager's provider by
   * ensureSupportProvider; null means the default provider lookup.
   */
  protected String supportProviderName_;
  protected Mechanism[] usedMechanisms_;
  protected MechanismInfo[] usedMechanismInfos_;
  /**
   * PIN given to engineLoad; engineStore passes it as the old PIN when setting a new one and then
   * replaces it.
   */
  protected char[] userPIN_;
  /**
   * Class objects for key spec types, each loaded once on first use by class$ in the
   * createXxxKeySpec methods and cached here.
   */
  static Class rsaPrivateCrtKeySpecClass;
  static Class rsaPrivateKeySpecClass;
  static Class dsaPrivateKeySpecClass;
  static Class pkcs8EncodedKeySpecClass;
  static Class dhPrivateKeySpecClass;
  static Class rsaPublicKeySpecClass;
  static Class dsaPublicKeySpecClass;
  static Class x509EncodedKeySpecClass;
  static Class dhPublicKeySpecClass;
  static Class desedeKeySpecClass;
  static Class desKeySpecClass;
  static Class secretKeySpecClass;
  
  /**
   * Leaves the token manager and every table null; engineLoad must run before any other method,
   * since it sets the manager and calls initialize.
   */
  public TokenKeyStoreSpi() {}
  
  /**
   * Ready for use at once: initialize creates the tables and registers the store with the manager.
   */
  public TokenKeyStoreSpi(TokenManager tokenManager)
  {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    }
    tokenManager_ = tokenManager;
    initialize();
  }
  
  /**
   * Loads a class by name and turns a missing class into NoClassDefFoundError; used to fill the
   * static Class fields.
   */
  static Class class$(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Empties all seven tables without touching token objects; called before each rescan so that
   * aliases of removed objects vanish.
   */
  protected synchronized void clearTables()
  {
    aliases_.clear();
    keys_.clear();
    certificateChains_.clear();
    trustedCertificates_.clear();
    keyAliasToPkcs11ObjectTable_.clear();
    certificateChainAliasToPkcs11ObjectsTable_.clear();
    trustedCertificateAliasToPkcs11ObjectTable_.clear();
  }
  
  /**
   * Builds a certificate template and creates it as a token object in the write session, returning
   * the new object. X.509 certificates become public-key certificate objects and attribute
   * certificates become attribute certificate objects; any other type raises KeyStoreException.
   * Token and security exceptions are rethrown as KeyStoreException carrying the original message.
   */
  protected synchronized iaik.pkcs.pkcs11.objects.Object createCertificate(Certificate certificate, byte[] id, char[] label)
    throws KeyStoreException
  {
    if (certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    try
    {
      // Opens and logs in the write session if needed; the create call at the end depends on it.
      ensureWriteSession();
    }
    catch (TokenException e)
    {
      throw new KeyStoreException(e.toString());
    }
    try
    {
      iaik.pkcs.pkcs11.objects.Certificate certificateObject;
      if ((certificate instanceof X509Certificate))
      {
        // A certificate from another provider is reparsed from its encoding so the IAIK calls
        // below, such as getFingerprint and the Name casts, can be used.
        iaik.x509.X509Certificate x509Certificate = (certificate instanceof iaik.x509.X509Certificate) ? (iaik.x509.X509Certificate)certificate : new iaik.x509.X509Certificate(certificate.getEncoded());
        byte[] certificateId;
        // Without a given ID, one is derived from the public key: SHA-1 of the RSA modulus, of the
        // DSA y value, or the certificate's SHA-1 fingerprint for other key types. generateNewID
        // then increments that hash until no token object carries it, so the stored ID is never
        // the bare hash.
        if (id == null)
        {
          MessageDigest digest = null;
          PublicKey publicKey = x509Certificate.getPublicKey();
          byte[] keyHash;
          if ((publicKey instanceof RSAPublicKey))
          {
            // BigInteger.toByteArray gives the two's complement form, so a modulus with its top
            // bit set gains a leading zero byte before hashing.
            byte[] modulus = ((RSAPublicKey)publicKey).getModulus().toByteArray();
            if (digest == null) {
              if (supportProviderName_ != null) {
                digest = MessageDigest.getInstance("SHA-1", supportProviderName_);
              } else {
                digest = MessageDigest.getInstance("SHA-1");
              }
            }
            keyHash = digest.digest(modulus);
          }
          else if ((publicKey instanceof DSAPublicKey))
          {
            byte[] y = ((DSAPublicKey)publicKey).getY().toByteArray();
            if (digest == null) {
              if (supportProviderName_ != null) {
                digest = MessageDigest.getInstance("SHA-1", supportProviderName_);
              } else {
                digest = MessageDigest.getInstance("SHA-1");
              }
            }
            keyHash = digest.digest(y);
          }
          else
          {
            keyHash = x509Certificate.getFingerprint("SHA-1");
          }
          certificateId = generateNewID(keyHash);
        }
        else
        {
          certificateId = id;
        }
        X509PublicKeyCertificate publicKeyCertificate = new X509PublicKeyCertificate();
        byte[] serialNumber = x509Certificate.getSerialNumber().toByteArray();
        Name subject = (Name)x509Certificate.getSubjectDN();
        Name issuer = (Name)x509Certificate.getIssuerDN();
        // The default label joins subject and issuer common names; e.g. subject CN "Web Server"
        // and issuer CN "Test CA" give "Web Server's Test CA Certificate". Without an issuer CN
        // the middle part is dropped, and a missing subject CN appears as the text "null".
        if (label == null)
        {
          String subjectCommonName = subject.getRDN(ObjectID.commonName);
          String issuerCommonName = issuer.getRDN(ObjectID.commonName);
          String issuerPart = "";
          if (issuerCommonName != null) {
            issuerPart = issuerCommonName + ' ';
          }
          String labelString = subjectCommonName + "'s " + issuerPart + "Certificate";
          label = labelString.toCharArray();
        }
        // TOKEN true makes a persistent token object rather than a session object; PRIVATE false
        // lets it be read without login.
        publicKeyCertificate.getToken().setBooleanValue(Boolean.TRUE);
        publicKeyCertificate.getPrivate().setBooleanValue(Boolean.FALSE);
        publicKeyCertificate.getLabel().setCharArrayValue(label);
        publicKeyCertificate.getId().setByteArrayValue(certificateId);
        byte[] encodedSubject = subject.getEncoded();
        publicKeyCertificate.getSubject().setByteArrayValue(encodedSubject);
        byte[] encodedIssuer = issuer.getEncoded();
        publicKeyCertificate.getIssuer().setByteArrayValue(encodedIssuer);
        publicKeyCertificate.getSerialNumber().setByteArrayValue(serialNumber);
        publicKeyCertificate.getValue().setByteArrayValue(x509Certificate.getEncoded());
        certificateObject = publicKeyCertificate;
      }
      else if ((certificate instanceof AttributeCertificate))
      {
        AttributeCertificate attributeCertificate = (AttributeCertificate)certificate;
        X509AttributeCertificate attributeCertificateObject = new X509AttributeCertificate();
        byte[] serialNumber = attributeCertificate.getSerialNumber().toByteArray();
        if (label == null) {
          label = "Attribute Certificate".toCharArray();
        }
        // Holder and issuer are stored DER-encoded; the attribute types go in as one DER SEQUENCE
        // of the type OIDs, in the order the certificate lists its attributes.
        byte[] encodedHolder = DerCoder.encode(attributeCertificate.getHolder().toASN1Object());
        byte[] encodedIssuer = DerCoder.encode(attributeCertificate.getIssuer().toASN1Object());
        ConstructedType attributeTypes = new SEQUENCE();
        Enumeration attributes = attributeCertificate.getAttributes();
        while (attributes.hasMoreElements()) {
          attributeTypes.addComponent(((Attribute)attributes.nextElement()).getType());
        }
        byte[] encodedAttributeTypes = DerCoder.encode(attributeTypes);
        attributeCertificateObject.getToken().setBooleanValue(Boolean.TRUE);
        attributeCertificateObject.getPrivate().setBooleanValue(Boolean.FALSE);
        attributeCertificateObject.getLabel().setCharArrayValue(label);
        attributeCertificateObject.getOwner().setByteArrayValue(encodedHolder);
        attributeCertificateObject.getAcIssuer().setByteArrayValue(encodedIssuer);
        attributeCertificateObject.getSerialNumber().setByteArrayValue(serialNumber);
        attributeCertificateObject.getAttrTypes().setByteArrayValue(encodedAttributeTypes);
        attributeCertificateObject.getValue().setByteArrayValue(attributeCertificate.getEncoded());
        certificateObject = attributeCertificateObject;
      }
      else
      {
        throw new KeyStoreException("Unsupported certificate type: " + certificate.getClass().getName());
      }
      return writeSession_.createObject(certificateObject);
    }
    catch (TokenException e)
    {
      throw new KeyStoreException(e.toString());
    }
    catch (GeneralSecurityException e)
    {
      throw new KeyStoreException(e.toString());
    }
  }
  
  /**
   * Walks from userCertificate up through issuers looked up by RFC 2253 issuer name in
   * subjectToCertificatesMap and returns the path, userCertificate first. Map values are a single
   * certificate or a Vector of certificates with the same subject; a Vector is consumed from the
   * front, so the map is changed and later calls on the same map may receive other candidates.
   * Name or extension errors are printed and end the walk with what has been collected so far.
   */
  protected synchronized iaik.x509.X509Certificate[] createCertificateChain(iaik.x509.X509Certificate userCertificate, Map subjectToCertificatesMap)
  {
    if (userCertificate == null) {
      throw new NullPointerException("Argument \"userCertificate\" must not be null.");
    }
    if (subjectToCertificatesMap == null) {
      throw new NullPointerException("Argument \"subjectToCertificatesMap\" must not be null.");
    }
    Vector chain = new Vector(4);
    chain.add(userCertificate);
    iaik.x509.X509Certificate currentCertificate = userCertificate;
    // An issuer cycle such as A to B to A would otherwise loop forever; the counter caps the chain
    // at 101 certificates, the user certificate plus 100 steps.
    int remainingSteps = 100;
    try
    {
      String issuerName = ((Name)currentCertificate.getIssuerDN()).getRFC2253String();
      Object candidates = subjectToCertificatesMap.get(issuerName);
      iaik.x509.X509Certificate issuerCertificate;
      // Candidate selection, repeated at the end of each step: a Vector [A, B] yields A and leaves
      // [B]; the next lookup yields B, empties the Vector and stores B itself under the name, so
      // every later lookup of that name returns B.
      if (candidates == null)
      {
        issuerCertificate = null;
      }
      else if ((candidates instanceof Vector))
      {
        Vector candidateList = (Vector)candidates;
        issuerCertificate = (iaik.x509.X509Certificate)candidateList.remove(0);
        if (candidateList.size() == 0) {
          subjectToCertificatesMap.put(issuerName, issuerCertificate);
        }
      }
      else
      {
        issuerCertificate = (iaik.x509.X509Certificate)candidates;
      }
      // Stops when no issuer is known, when the certificate is its own issuer as with a
      // self-signed root, or when the step limit runs out.
      while ((issuerCertificate != null) && 
        (!currentCertificate.equals(issuerCertificate)) && (remainingSteps-- > 0))
      {
        AuthorityKeyIdentifier authorityKeyIdentifier = (AuthorityKeyIdentifier)currentCertificate.getExtension(AuthorityKeyIdentifier.oid);
        SubjectKeyIdentifier subjectKeyIdentifier = (SubjectKeyIdentifier)issuerCertificate.getExtension(SubjectKeyIdentifier.oid);
        // When both key identifier extensions are present and differ, the candidate is not the
        // issuer and the chain ends here; with either one missing, the name match alone decides.
        if ((authorityKeyIdentifier != null) && (subjectKeyIdentifier != null) && 
          (!Arrays.equals(authorityKeyIdentifier.getKeyIdentifier(), subjectKeyIdentifier.get()))) {
          break;
        }
        chain.add(issuerCertificate);
        currentCertificate = issuerCertificate;
        issuerName = ((Name)currentCertificate.getIssuerDN()).getRFC2253String();
        candidates = subjectToCertificatesMap.get(issuerName);
        if (candidates == null)
        {
          issuerCertificate = null;
        }
        else if ((candidates instanceof Vector))
        {
          Vector candidateList = (Vector)candidates;
          issuerCertificate = (iaik.x509.X509Certificate)candidateList.remove(0);
          if (candidateList.size() == 0) {
            subjectToCertificatesMap.put(issuerName, issuerCertificate);
          }
        }
        else
        {
          issuerCertificate = (iaik.x509.X509Certificate)candidates;
        }
      }
    }
    catch (RFC2253NameParserException e)
    {
      e.printStackTrace(IAIKPkcs11.errorStream_);
    }
    catch (X509ExtensionException e)
    {
      e.printStackTrace(IAIKPkcs11.errorStream_);
    }
    return (iaik.x509.X509Certificate[])chain.toArray(new iaik.x509.X509Certificate[chain.size()]);
  }
  
  /**
   * Turns a token key object into a template for creating the key on another token. The clone
   * leaves baseKey unchanged. Attributes that the token sets itself during creation are marked not
   * present, so they stay out of the create call.
   */
  protected Key createKeyCreationTemplate(Key baseKey)
  {
    if (baseKey == null) {
      throw new NullPointerException("Argument \"baseKey\" must not be null.");
    }
    Key template = (Key)baseKey.clone();
    template.getKeyGenMechanism().setPresent(false);
    template.getLocal().setPresent(false);
    if ((template instanceof PrivateKey))
    {
      PrivateKey privateKeyTemplate = (PrivateKey)template;
      privateKeyTemplate.getAuthPinFlags().setPresent(false);
      privateKeyTemplate.getAlwaysSensitive().setPresent(false);
      privateKeyTemplate.getNeverExtractable().setPresent(false);
      if ((template instanceof DHPrivateKey)) {
        ((DHPrivateKey)template).getValueBits().setPresent(false);
      }
    }
    else if ((template instanceof iaik.pkcs.pkcs11.objects.PublicKey))
    {
      if ((template instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey)) {
        ((iaik.pkcs.pkcs11.objects.RSAPublicKey)template).getModulusBits().setPresent(false);
      }
    }
    else if ((template instanceof SecretKey))
    {
      SecretKey secretKeyTemplate = (SecretKey)template;
      secretKeyTemplate.getAlwaysSensitive().setPresent(false);
      secretKeyTemplate.getNeverExtractable().setPresent(false);
      // VALUE_LEN is fetched from the attribute table and may be absent, so it is dropped only
      // when found.
      iaik.pkcs.pkcs11.objects.Attribute valueLength = (iaik.pkcs.pkcs11.objects.Attribute)secretKeyTemplate.getAttributeTable().get(iaik.pkcs.pkcs11.objects.Attribute.VALUE_LEN);
      if (valueLength != null) {
        valueLength.setPresent(false);
      }
    }
    return template;
  }
  
  /**
   * Extracts keySpecClass from key through a KeyFactory for the key's algorithm, trying the
   * support provider first. If that provider is missing or lacks the algorithm, the default
   * provider list is used, and a failure there propagates to the caller.
   */
  protected KeySpec createKeySpec(java.security.Key key, Class keySpecClass)
    throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }
    KeyFactory keyFactory = null;
    try
    {
      if (supportProviderName_ != null) {
        keyFactory = KeyFactory.getInstance(key.getAlgorithm(), supportProviderName_);
      } else {
        keyFactory = KeyFactory.getInstance(key.getAlgorithm());
      }
    }
    catch (NoSuchAlgorithmException|NoSuchProviderException e)
    {
      keyFactory = KeyFactory.getInstance(key.getAlgorithm());
    }
    return keyFactory.getKeySpec(key, keySpecClass);
  }
  
  /**
   * Picks the key spec class by algorithm name, ignoring case. RSA CRT keys keep all CRT fields
   * and other RSA keys only modulus and exponent; ECDSA keys go through their PKCS#8 encoding. Any
   * other algorithm raises KeyStoreException.
   */
  protected KeySpec createPrivateKeySpec(java.security.Key key)
    throws KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    String algorithm = key.getAlgorithm();
    Class keySpecClass;
    if (algorithm.equalsIgnoreCase("RSA"))
    {
      if ((key instanceof RSAPrivateCrtKey)) {
        keySpecClass = rsaPrivateCrtKeySpecClass != null ? rsaPrivateCrtKeySpecClass : (rsaPrivateCrtKeySpecClass = class$("java.security.spec.RSAPrivateCrtKeySpec"));
      } else {
        keySpecClass = rsaPrivateKeySpecClass != null ? rsaPrivateKeySpecClass : (rsaPrivateKeySpecClass = class$("java.security.spec.RSAPrivateKeySpec"));
      }
    }
    else if (algorithm.equalsIgnoreCase("DSA")) {
      keySpecClass = dsaPrivateKeySpecClass != null ? dsaPrivateKeySpecClass : (dsaPrivateKeySpecClass = class$("java.security.spec.DSAPrivateKeySpec"));
    } else if (algorithm.equalsIgnoreCase("ECDSA")) {
      keySpecClass = pkcs8EncodedKeySpecClass != null ? pkcs8EncodedKeySpecClass : (pkcs8EncodedKeySpecClass = class$("java.security.spec.PKCS8EncodedKeySpec"));
    } else if (algorithm.equalsIgnoreCase("DH")) {
      keySpecClass = dhPrivateKeySpecClass != null ? dhPrivateKeySpecClass : (dhPrivateKeySpecClass = class$("javax.crypto.spec.DHPrivateKeySpec"));
    } else {
      throw new KeyStoreException("No means to convert key of algorithm: " + algorithm);
    }
    return createKeySpec(key, keySpecClass);
  }
  
  /**
   * Public-key counterpart of createPrivateKeySpec; here ECDSA keys go through their X.509
   * encoding.
   */
  protected KeySpec createPublicKeySpec(java.security.Key key)
    throws KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    String algorithm = key.getAlgorithm();
    Class keySpecClass;
    if (algorithm.equalsIgnoreCase("RSA")) {
      keySpecClass = rsaPublicKeySpecClass != null ? rsaPublicKeySpecClass : (rsaPublicKeySpecClass = class$("java.security.spec.RSAPublicKeySpec"));
    } else if (algorithm.equalsIgnoreCase("DSA")) {
      keySpecClass = dsaPublicKeySpecClass != null ? dsaPublicKeySpecClass : (dsaPublicKeySpecClass = class$("java.security.spec.DSAPublicKeySpec"));
    } else if (algorithm.equalsIgnoreCase("ECDSA")) {
      keySpecClass = x509EncodedKeySpecClass != null ? x509EncodedKeySpecClass : (x509EncodedKeySpecClass = class$("java.security.spec.X509EncodedKeySpec"));
    } else if (algorithm.equalsIgnoreCase("DH")) {
      keySpecClass = dhPublicKeySpecClass != null ? dhPublicKeySpecClass : (dhPublicKeySpecClass = class$("javax.crypto.spec.DHPublicKeySpec"));
    } else {
      throw new KeyStoreException("No means to convert key of algorithm: " + algorithm);
    }
    return createKeySpec(key, keySpecClass);
  }
  
  /**
   * DESede and DES use their dedicated spec classes and every other algorithm the generic
   * SecretKeySpec. Unlike createKeySpec there is no fallback, so a missing support provider raises
   * NoSuchProviderException.
   */
  protected KeySpec createSecretKeySpec(javax.crypto.SecretKey key)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    String algorithm = key.getAlgorithm();
    Class keySpecClass;
    if (algorithm.equalsIgnoreCase("DESede")) {
      keySpecClass = desedeKeySpecClass != null ? desedeKeySpecClass : (desedeKeySpecClass = class$("javax.crypto.spec.DESedeKeySpec"));
    } else if (algorithm.equalsIgnoreCase("DES")) {
      keySpecClass = desKeySpecClass != null ? desKeySpecClass : (desKeySpecClass = class$("javax.crypto.spec.DESKeySpec"));
    } else {
      keySpecClass = secretKeySpecClass != null ? secretKeySpecClass : (secretKeySpecClass = class$("javax.crypto.spec.SecretKeySpec"));
    }
    SecretKeyFactory secretKeyFactory = null;
    if (supportProviderName_ != null) {
      secretKeyFactory = SecretKeyFactory.getInstance(algorithm, supportProviderName_);
    } else {
      secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
    }
    return secretKeyFactory.getKeySpec(key, keySpecClass);
  }
  
  /**
   * Builds an alias for pkcs11Object that is not in usedAliases, without adding it to the set. The
   * base is the object's label; a storage object whose label value is null uses its handle, and an
   * object without a label attribute uses its class name. A taken base gets the handle in
   * parentheses, and if that is taken too a counter from 2 is appended: with "Key" and "Key(7)"
   * used, handle 7 gives "Key(7)[2]".
   */
  protected synchronized String createUniqueAlias(iaik.pkcs.pkcs11.objects.Object pkcs11Object, Set usedAliases)
  {
    if (pkcs11Object == null) {
      throw new NullPointerException("Argument \"pkcs11Object\" must not be null.");
    }
    if (usedAliases == null) {
      throw new NullPointerException("Argument \"usedAliases\" must not be null.");
    }
    String alias;
    if ((pkcs11Object instanceof Storage))
    {
      CharArrayAttribute labelAttribute = ((Storage)pkcs11Object).getLabel();
      if (labelAttribute != null)
      {
        char[] label = labelAttribute.getCharArrayValue();
        alias = label != null ? new String(label) : String.valueOf(pkcs11Object.getObjectHandle());
      }
      else
      {
        alias = new String(iaik.pkcs.pkcs11.objects.Object.getObjectClassName(pkcs11Object.getObjectClass().getLongValue()));
      }
    }
    else
    {
      alias = new String(iaik.pkcs.pkcs11.objects.Object.getObjectClassName(pkcs11Object.getObjectClass().getLongValue()));
    }
    if (usedAliases.contains(alias))
    {
      StringBuffer buffer = new StringBuffer(alias.length() + 16);
      buffer.append(alias).append('(').append(pkcs11Object.getObjectHandle()).append(')');
      alias = buffer.toString();
    }
    // The suffix is appended to the base each time, not to the previous candidate, so the
    // candidates run "X[2]", "X[3]" and so on.
    int i = 2;
    String candidate = alias;
    while (usedAliases.contains(candidate))
    {
      StringBuffer buffer = new StringBuffer(alias.length() + 4);
      buffer.append(alias).append('[').append(i).append(']');
      candidate = buffer.toString();
      i++;
    }
    return candidate;
  }
  
  /**
   * Needs an open write session. Destroys the trusted certificate's token object if one is
   * recorded, then drops the alias from both certificate tables; aliases_ is left to the caller.
   */
  protected synchronized void deleteCertificate(String alias)
  {
    if (alias != null)
    {
      iaik.pkcs.pkcs11.objects.Object certificateObject = (iaik.pkcs.pkcs11.objects.Object)trustedCertificateAliasToPkcs11ObjectTable_.get(alias);
      if (certificateObject != null)
      {
        writeSession_.destroyObject(certificateObject);
        trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
      }
      trustedCertificates_.remove(alias);
    }
  }
  
  /**
   * Destroys only those chain objects whose label equals the alias, so chain certificates stored
   * under another label stay on the token; the chain's table entries are removed either way. Needs
   * an open write session.
   */
  protected synchronized void deleteChertificateChain(String alias)
  {
    if (alias != null)
    {
      iaik.pkcs.pkcs11.objects.Object[] chainObjects = (iaik.pkcs.pkcs11.objects.Object[])certificateChainAliasToPkcs11ObjectsTable_.get(alias);
      if (chainObjects != null)
      {
        for (int i = 0; i < chainObjects.length; i++) {
          if (chainObjects[i] != null)
          {
            char[] label = ((Storage)chainObjects[i]).getLabel().getCharArrayValue();
            if ((label != null) && (alias.equals(new String(label)))) {
              writeSession_.destroyObject(chainObjects[i]);
            }
          }
        }
        certificateChainAliasToPkcs11ObjectsTable_.remove(alias);
      }
      certificateChains_.remove(alias);
    }
  }
  
  /**
   * Destroys the key's token object if one is recorded and removes the alias from both key tables;
   * needs an open write session.
   */
  protected synchronized void deleteKey(String alias)
  {
    if (alias != null)
    {
      iaik.pkcs.pkcs11.objects.Object keyObject = (iaik.pkcs.pkcs11.objects.Object)keyAliasToPkcs11ObjectTable_.get(alias);
      if (keyObject != null)
      {
        writeSession_.destroyObject(keyObject);
        keyAliasToPkcs11ObjectTable_.remove(alias);
      }
      keys_.remove(alias);
    }
  }
  
  /**
   * Returns an enumeration over a copy of the alias set, so later changes to the store do not
   * affect it. Like the other query methods it refreshes the tables when stale and always releases
   * the sessions afterwards.
   */
  public synchronized Enumeration engineAliases()
  {
    ensureSupportProvider();
    HashSet aliases = null;
    try
    {
      ensureCurrentTables();
      aliases = (HashSet)aliases_.clone();
    }
    finally
    {
      releaseSessions();
    }
    return Collections.enumeration(aliases);
  }
  
  /**
   * The lookup runs after the sessions are released, since it only reads the in-memory set.
   */
  public synchronized boolean engineContainsAlias(String alias)
  {
    ensureSupportProvider();
    try
    {
      ensureCurrentTables();
    }
    finally
    {
      releaseSessions();
    }
    return aliases_.contains(alias);
  }
  
  /**
   * The alias check uses the tables as refreshed from the token. The token
   * objects for the key, the chain and the trusted certificate are all destroyed.
   */
  public synchronized void engineDeleteEntry(String alias)
    throws KeyStoreException
  {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    ensureSupportProvider();
    try
    {
      ensureCurrentTables();
    }
    finally
    {
      releaseSessions();
    }
    if (aliases_.contains(alias))
    {
      try
      {
        // deleteKey, deleteChertificateChain and deleteCertificate use writeSession_ directly, so
        // it is opened and logged in before any of them runs.
        ensureWriteSession();
        if (keyAliasToPkcs11ObjectTable_.containsKey(alias)) {
          deleteKey(alias);
        }
        if (certificateChainAliasToPkcs11ObjectsTable_.containsKey(alias)) {
          deleteChertificateChain(alias);
        }
        if (trustedCertificateAliasToPkcs11ObjectTable_.containsKey(alias)) {
          deleteCertificate(alias);
        }
        aliases_.remove(alias);
      }
      catch (TokenException e)
      {
        throw new KeyStoreException(e.toString());
      }
      finally
      {
        releaseSessions();
      }
    }
    else
    {
      throw new KeyStoreException("No entry with alias \"" + alias + "\".");
    }
  }
  
  /**
   * A key entry's user certificate wins over a trusted certificate with the same alias; the result
   * is null if neither exists.
   */
  public synchronized Certificate engineGetCertificate(String alias)
  {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    ensureSupportProvider();
    Certificate certificate = null;
    try
    {
      ensureCurrentTables();
      Certificate[] chain = (Certificate[])certificateChains_.get(alias);
      if ((chain != null) && (chain.length > 0)) {
        certificate = chain[0];
      } else {
        certificate = (Certificate)trustedCertificates_.get(alias);
      }
    }
    finally
    {
      releaseSessions();
    }
    return certificate;
  }
  
  /**
   * Searches key entries first, comparing only the first certificate of each chain, then trusted
   * certificates. With several matches the one met first in hashtable order wins; null if none
   * match.
   */
  public synchronized String engineGetCertificateAlias(Certificate certificate)
  {
    if (certificate == null) {
      throw new NullPointerException("argument \"certificate\" must not be null");
    }
    ensureSupportProvider();
    String foundAlias = null;
    try
    {
      ensureCurrentTables();
      Enumeration chainAliases = certificateChains_.keys();
      while (chainAliases.hasMoreElements())
      {
        String alias = chainAliases.nextElement().toString();
        Certificate[] chain = (Certificate[])certificateChains_.get(alias);
        if ((chain != null) && (chain.length > 0) && (certificate.equals(chain[0])))
        {
          foundAlias = alias;
          break;
        }
      }
      if (foundAlias == null)
      {
        Enumeration trustedAliases = trustedCertificates_.keys();
        while (trustedAliases.hasMoreElements())
        {
          String alias = trustedAliases.nextElement().toString();
          if (certificate.equals((Certificate)trustedCertificates_.get(alias)))
          {
            foundAlias = alias;
            break;
          }
        }
      }
    }
    finally
    {
      releaseSessions();
    }
    return foundAlias;
  }
  
  /**
   * An alias without a chain, including a trusted-certificate alias, yields an empty array rather
   * than null.
   */
  public synchronized Certificate[] engineGetCertificateChain(String alias)
  {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    ensureSupportProvider();
    X509Certificate[] chain = null;
    try
    {
      ensureCurrentTables();
      chain = (X509Certificate[])certificateChains_.get(alias);
      if (chain == null) {
        chain = new X509Certificate[0];
      }
    }
    finally
    {
      releaseSessions();
    }
    return chain;
  }
  
  /**
   * Always returns null.
   */
  public Date engineGetCreationDate(String alias)
  {
    return null;
  }
  
  /**
   * Looks the key up in the refreshed tables; password is not used. If the key is absent and a
   * token is present, the session is logged in, and when that login reports true the tables are
   * marked stale. The second ensureCurrentTables then rescans with the authorized session before
   * the second lookup. TokenException becomes IAIKPkcs11Exception.
   */
  public synchronized java.security.Key engineGetKey(String alias, char[] password)
  {
    ensureSupportProvider();
    java.security.Key key = null;
    try
    {
      ensureCurrentTables();
      key = (java.security.Key)keys_.get(alias);
      if (key == null) {
        try
        {
          if (tokenManager_.isTokenPresent())
          {
            if (loginSession()) {
              setUpToDate(false);
            }
            ensureCurrentTables();
            key = (java.security.Key)keys_.get(alias);
          }
        }
        catch (TokenException e)
        {
          throw new IAIKPkcs11Exception(e.toString());
        }
      }
    }
    finally
    {
      releaseSessions();
    }
    return key;
  }
  
  /**
   * True only for aliases in the trusted certificate table.
   */
  public synchronized boolean engineIsCertificateEntry(String alias)
  {
    ensureSupportProvider();
    try
    {
      ensureCurrentTables();
    }
    finally
    {
      releaseSessions();
    }
    return trustedCertificates_.containsKey(alias);
  }
  
  /**
   * An alias counts as a key entry if it has a key or a certificate chain.
   */
  public synchronized boolean engineIsKeyEntry(String alias)
  {
    ensureSupportProvider();
    try
    {
      ensureCurrentTables();
    }
    finally
    {
      releaseSessions();
    }
    return (keys_.containsKey(alias)) || (certificateChains_.containsKey(alias));
  }
  
  /**
   * A non-null stream holds a provider name, as written by engineStore, and selects whose token
   * manager is used; an unknown name raises IAIKPkcs11Exception. With no stream an already set
   * manager is kept, otherwise the first provider instance supplies one. A non-null PIN logs the
   * user in and is kept for engineStore. initialize then builds empty tables marked stale.
   */
  public synchronized void engineLoad(InputStream stream, char[] userPIN)
    throws IOException
  {
    if (stream != null)
    {
      String providerName = readProviderName(stream);
      int providerInstanceNumber = IAIKPkcs11.getProviderInstanceNumber(providerName);
      if (providerInstanceNumber <= 0) {
        throw new IAIKPkcs11Exception("The IAIKPkcs11 provider with the given name does not exist: " + providerName);
      }
      tokenManager_ = IAIKPkcs11.getProviderInstance(providerInstanceNumber).getTokenManager();
    }
    else if (tokenManager_ == null)
    {
      IAIKPkcs11 providerInstance = IAIKPkcs11.getProviderInstance(1);
      if (providerInstance == null) {
        throw new UnsupportedOperationException("Cannot initialize key store. Could not find a IAIKPkcs11 provider.");
      }
      tokenManager_ = providerInstance.getTokenManager();
    }
    if (userPIN != null) {
      try
      {
        tokenManager_.loginUser(null, userPIN);
        userPIN_ = userPIN;
      }
      catch (TokenException e)
      {
        throw new IAIKPkcs11Exception("Failed to login the user with the provided PIN: " + e);
      }
    }
    initialize();
  }
  
  /**
   * Stores certificate as a new token object labelled with the alias and files it as a trusted
   * entry. An existing trusted certificate under the alias is destroyed first; if the table holds
   * no token object for it, only the mapping is cleared. Keys or chains under the same alias are
   * left in place.
   */
  public synchronized void engineSetCertificateEntry(String alias, Certificate certificate)
    throws KeyStoreException
  {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    if (certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    ensureSupportProvider();
    try
    {
      // The write session is opened first so that the read session opened by ensureCurrentTables
      // reuses it instead of a second session.
      ensureWriteSession();
      ensureCurrentTables();
      if (trustedCertificates_.containsKey(alias))
      {
        iaik.pkcs.pkcs11.objects.Object oldCertificateObject = (iaik.pkcs.pkcs11.objects.Object)trustedCertificateAliasToPkcs11ObjectTable_.get(alias);
        if (oldCertificateObject != null)
        {
          trustedCertificates_.remove(alias);
          aliases_.remove(alias);
          try
          {
            writeSession_.destroyObject(oldCertificateObject);
          }
          catch (TokenException e)
          {
            throw new KeyStoreException("Could not remove already existing certificate with this alias: " + e.toString());
          }
        }
        else
        {
          trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
        }
      }
      // A null id lets createCertificate derive the ID from a hash of the public key.
      iaik.pkcs.pkcs11.objects.Object certificateObject = createCertificate(certificate, null, alias.toCharArray());
      trustedCertificateAliasToPkcs11ObjectTable_.put(alias, certificateObject);
      trustedCertificates_.put(alias, certificate);
      aliases_.add(alias);
    }
    catch (TokenException e)
    {
      throw new KeyStoreException(e.toString());
    }
    finally
    {
      releaseSessions();
    }
  }
  
  /**
   * Puts key and an optional chain on the token under alias, replacing any key, chain or trusted
   * certificate there. A key already on this token is relabelled or copied, a key from another
   * token is recreated from a template, and a software key is imported through this provider's key
   * factories with a PKCS11KeySpec. The user certificate then receives the key's ID, which is how
   * findKeysAndCertificateTables pairs them on a later scan. Token and security failures become
   * KeyStoreException.
   */
  public synchronized void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] certificateChain)
    throws KeyStoreException
  {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    ensureSupportProvider();
    try
    {
      ensureWriteSession();
      ensureCurrentTables();
      // The chain is converted to IAIK certificates and reordered; if arranging returns nothing
      // the given order is kept, and chain[0] is taken as the user certificate.
      iaik.x509.X509Certificate[] chain = Util.convertCertificateChain(certificateChain);
      iaik.x509.X509Certificate userCertificate;
      if ((chain != null) && (chain.length > 0))
      {
        iaik.x509.X509Certificate[] arrangedChain = Util.arrangeCertificateChain(chain, false);
        if ((arrangedChain != null) && (arrangedChain.length > 0)) {
          chain = arrangedChain;
        }
        userCertificate = chain[0];
      }
      else
      {
        userCertificate = null;
      }
      iaik.pkcs.pkcs11.objects.Object oldKeyObject = null;
      boolean replaceKey = false;
      // The old key object is only remembered here, not destroyed, since it may be the very key
      // being stored; chains and trusted certificates under the alias are removed now.
      if (aliases_.contains(alias))
      {
        if (keys_.containsKey(alias))
        {
          oldKeyObject = (iaik.pkcs.pkcs11.objects.Object)keyAliasToPkcs11ObjectTable_.get(alias);
          replaceKey = true;
        }
        if (certificateChains_.containsKey(alias)) {
          deleteChertificateChain(alias);
        }
        if (trustedCertificates_.containsKey(alias)) {
          deleteCertificate(alias);
        }
      }
      Key keyObject;
      if ((key instanceof IAIKPKCS11Key))
      {
        IAIKPKCS11Key tokenKey = (IAIKPKCS11Key)key;
        // Same token: the existing object is reused or copied on the token rather than rebuilt
        // from its attribute values.
        if (tokenKey.getTokenManager().getToken().equals(tokenManager_.getToken()))
        {
          Key sourceKeyObject = tokenKey.getKeyObject();
          GenericTemplate template = new GenericTemplate();
          char[] currentLabel = sourceKeyObject.getLabel().getCharArrayValue();
          char[] newLabel = alias.toCharArray();
          // The template collects only changes: a new label when the current one differs from the
          // alias, and a fresh ID when the key has none.
          if ((currentLabel == null) || (!Arrays.equals(currentLabel, newLabel)))
          {
            CharArrayAttribute labelAttribute = new CharArrayAttribute(iaik.pkcs.pkcs11.objects.Attribute.LABEL);
            labelAttribute.setCharArrayValue(newLabel);
            template.addAttribute(labelAttribute);
          }
          byte[] newId;
          if (sourceKeyObject.getId().getByteArrayValue() == null)
          {
            ByteArrayAttribute idAttribute = new ByteArrayAttribute(iaik.pkcs.pkcs11.objects.Attribute.ID);
            newId = generateNewID(null);
            idAttribute.setByteArrayValue(newId);
            template.addAttribute(idAttribute);
          }
          else
          {
            newId = null;
          }
          if (replaceKey && (oldKeyObject != null))
          {
            // Storing the key that already sits under this alias: a token object is updated in
            // place, while a session object is copied as a token object and the session object
            // destroyed.
            if (oldKeyObject.equals(sourceKeyObject))
            {
              if (sourceKeyObject.getToken().getBooleanValue())
              {
                if (template.getSetAttributes().size() > 0)
                {
                  writeSession_.setAttributeValues(sourceKeyObject, template);
                  // The local object is updated too, so the ID read for the user certificate below
                  // matches what the token holds.
                  if (newId != null) {
                    sourceKeyObject.getId().setByteArrayValue(newId);
                  }
                }
                keyObject = sourceKeyObject;
              }
              else
              {
                BooleanAttribute tokenAttribute = new BooleanAttribute(iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
                tokenAttribute.setBooleanValue(Boolean.TRUE);
                template.addAttribute(tokenAttribute);
                keyObject = (Key)writeSession_.copyObject(sourceKeyObject, template);
                writeSession_.destroyObject(oldKeyObject);
              }
              // give the matching public key the new ID as well
              if ((keyObject instanceof PrivateKey) && (newId != null))
              {
                // Only a public key that still has no ID is changed, so an ID it already carries
                // is never overwritten.
                Key publicKeyObject = (iaik.pkcs.pkcs11.objects.PublicKey)findCoreespondingKey(keyObject);
                if ((publicKeyObject != null) && (publicKeyObject.getId().getByteArrayValue() == null))
                {
                  GenericTemplate publicKeyTemplate = new GenericTemplate();
                  ByteArrayAttribute idAttribute = new ByteArrayAttribute(iaik.pkcs.pkcs11.objects.Attribute.ID);
                  idAttribute.setByteArrayValue(newId);
                  publicKeyTemplate.addAttribute(idAttribute);
                  writeSession_.setAttributeValues(publicKeyObject, publicKeyTemplate);
                }
              }
            }
            else
            {
              // A different key replaces the old one: the old object is destroyed and the source
              // copied as a token object with the new label and ID.
              writeSession_.destroyObject(oldKeyObject);
              BooleanAttribute tokenAttribute = new BooleanAttribute(iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
              tokenAttribute.setBooleanValue(Boolean.TRUE);
              template.addAttribute(tokenAttribute);
              keyObject = (Key)writeSession_.copyObject(sourceKeyObject, template);
            }
          }
          else
          {
            // No previous key under the alias: the source is copied as a persistent token object
            // and itself stays as it was.
            BooleanAttribute tokenAttribute = new BooleanAttribute(iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
            tokenAttribute.setBooleanValue(Boolean.TRUE);
            template.addAttribute(tokenAttribute);
            keyObject = (Key)writeSession_.copyObject(sourceKeyObject, template);
          }
        }
        else
        {
          // Key from another token: its attribute values serve as a creation template on this
          // token, with a fresh ID and the alias as label.
          if (replaceKey && (oldKeyObject != null)) {
            writeSession_.destroyObject(oldKeyObject);
          }
          Key keyTemplate = createKeyCreationTemplate(tokenKey.getKeyObject());
          byte[] newId = generateNewID(null);
          keyTemplate.getId().setByteArrayValue(newId);
          keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());
          keyObject = (Key)writeSession_.createObject(keyTemplate);
        }
        // The object is wrapped in the matching provider key class, so keys_ holds the same kind
        // of object a scan would produce.
        IAIKPKCS11Key storedKey;
        if ((keyObject instanceof PrivateKey)) {
          storedKey = IAIKPKCS11PrivateKey.create(tokenManager_, (PrivateKey)keyObject);
        } else if ((keyObject instanceof iaik.pkcs.pkcs11.objects.PublicKey)) {
          storedKey = IAIKPKCS11PublicKey.create(tokenManager_, (iaik.pkcs.pkcs11.objects.PublicKey)keyObject);
        } else if ((keyObject instanceof SecretKey)) {
          storedKey = IAIKPKCS11SecretKey.create(tokenManager_, (SecretKey)keyObject);
        } else {
          throw new KeyStoreException("Unknown key type: " + keyObject.getClass().getName());
        }
        keyAliasToPkcs11ObjectTable_.put(alias, keyObject);
        keys_.put(alias, storedKey);
        aliases_.add(alias);
      }
      else
      {
        // Software key path: the old key is destroyed first, then a template gets TOKEN, a fresh
        // ID and the alias as label; private and secret keys are also marked PRIVATE and
        // SENSITIVE.
        if (replaceKey && (oldKeyObject != null)) {
          writeSession_.destroyObject(oldKeyObject);
        }
        byte[] newId = generateNewID(null);
        String algorithm = key.getAlgorithm();
        IAIKPKCS11Key storedKey;
        if ((key instanceof java.security.PrivateKey))
        {
          PrivateKey keyTemplate = new PrivateKey();
          keyTemplate.getToken().setBooleanValue(Boolean.TRUE);
          keyTemplate.getId().setByteArrayValue(newId);
          keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());
          keyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
          keyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
          KeySpec keySpec = createPrivateKeySpec(key);
          // Usage flags come from the user certificate's key usage and the token's mechanism
          // support for the algorithm; see setKeyAttributes.
          setKeyAttributes(keyTemplate, userCertificate, getMechanismFeaturesSupport(algorithm));
          PKCS11KeySpec pkcs11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_, keyTemplate, false, true);
          // The key factory of the token's own provider creates the token object from the
          // PKCS11KeySpec; the key object of the result becomes the table entry below.
          storedKey = (IAIKPKCS11Key)KeyFactory.getInstance(algorithm, tokenManager_.getProvider().getName()).generatePrivate(pkcs11KeySpec);
        }
        else if ((key instanceof PublicKey))
        {
          iaik.pkcs.pkcs11.objects.PublicKey keyTemplate = new iaik.pkcs.pkcs11.objects.PublicKey();
          keyTemplate.getToken().setBooleanValue(Boolean.TRUE);
          keyTemplate.getId().setByteArrayValue(newId);
          keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());
          KeySpec keySpec = createPublicKeySpec(key);
          setKeyAttributes(keyTemplate, userCertificate, getMechanismFeaturesSupport(algorithm));
          PKCS11KeySpec pkcs11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_, keyTemplate, false, true);
          storedKey = (IAIKPKCS11Key)KeyFactory.getInstance(algorithm, tokenManager_.getProvider().getName()).generatePublic(pkcs11KeySpec);
        }
        else if ((key instanceof javax.crypto.SecretKey))
        {
          SecretKey keyTemplate = new SecretKey();
          keyTemplate.getToken().setBooleanValue(Boolean.TRUE);
          keyTemplate.getId().setByteArrayValue(newId);
          keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());
          keyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
          keyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
          KeySpec keySpec = createSecretKeySpec((javax.crypto.SecretKey)key);
          PKCS11KeySpec pkcs11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_, keyTemplate, false, true);
          storedKey = (IAIKPKCS11Key)SecretKeyFactory.getInstance(algorithm, tokenManager_.getProvider().getName()).generateSecret(pkcs11KeySpec);
        }
        else
        {
          throw new KeyStoreException("Unknown key type: " + key.getClass().getName());
        }
        keyObject = storedKey.getKeyObject();
        keyAliasToPkcs11ObjectTable_.put(alias, keyObject);
        keys_.put(alias, storedKey);
        aliases_.add(alias);
      }
      // Chain objects are written in chain order; only the first gets the key's ID, the others get
      // hash-derived IDs from createCertificate, and all carry the alias as label so
      // deleteChertificateChain destroys them later.
      if ((chain != null) && (chain.length > 0))
      {
        iaik.pkcs.pkcs11.objects.Object[] chainObjects = new iaik.pkcs.pkcs11.objects.Object[chain.length];
        chainObjects[0] = createCertificate(userCertificate, keyObject.getId().getByteArrayValue(), alias.toCharArray());
        for (int i = 1; i < chain.length; i++) {
          chainObjects[i] = createCertificate(chain[i], null, alias.toCharArray());
        }
        certificateChainAliasToPkcs11ObjectsTable_.put(alias, chainObjects);
        certificateChains_.put(alias, chain);
      }
    }
    catch (TokenException e)
    {
      throw new KeyStoreException(e.toString());
    }
    catch (GeneralSecurityException e)
    {
      throw new KeyStoreException(e.toString());
    }
    finally
    {
      releaseSessions();
    }
  }
  
  /**
   * Always throws KeyStoreException; keys are accepted only through the other overload.
   */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] certificateChain)
    throws KeyStoreException
  {
    throw new KeyStoreException("TokenKeyStoreSpi does not support storing encrypted keys");
  }
  
  public synchronized int engineSize()
  {
    ensureSupportProvider();
    try
    {
      ensureCurrentTables();
    }
    finally
    {
      releaseSessions();
    }
    return aliases_.size();
  }
  
  /**
   * Changes the user PIN on a logged-in write session from the one given to engineLoad to
   * newUserPIN. A non-null stream then receives the provider name that engineLoad reads back. Any
   * token failure surfaces as IOException.
   */
  public synchronized void engineStore(OutputStream stream, char[] newUserPIN)
    throws IOException
  {
    try
    {
      ensureWriteSession();
      tokenManager_.setUserPIN(writeSession_, userPIN_, newUserPIN);
      userPIN_ = newUserPIN;
      if (stream != null) {
        writeProviderName(tokenManager_.getProvider().getName(), stream);
      }
    }
    catch (TokenException e)
    {
      throw new IOException("Error setting new user PIN: " + e.toString());
    }
    finally
    {
      releaseSessions();
    }
  }
  
  /**
   * Rescans only when a token is present and isUpToDate reports a change. With no token the tables
   * are emptied and the saved token info is cleared, so a token inserted later always triggers a
   * rescan. TokenException becomes IAIKPkcs11Exception.
   */
  protected synchronized void ensureCurrentTables()
  {
    try
    {
      if (tokenManager_.isTokenPresent())
      {
        if (!isUpToDate())
        {
          clearTables();
          ensureReadSession();
          updateTables();
        }
      }
      else
      {
        clearTables();
        infoOfRecentToken_ = null;
      }
    }
    catch (TokenException e)
    {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }
  
  /**
   * Opens the read session if needed and logs it in only when useUserSession_ is set.
   */
  protected synchronized void ensureReadSession()
  {
    if (readSession_ == null) {
      openReadSession();
    }
    if (useUserSession_) {
      loginSession();
    }
  }
  
  /**
   * Called at the start of most public methods, so a change of the provider's setting takes effect
   * at the next call.
   */
  protected void ensureSupportProvider()
  {
    supportProviderName_ = tokenManager_.getProvider().getKeystoreSupportProvider();
  }
  
  /**
   * Unlike ensureReadSession, this path always logs in. loginSession authorizes readSession_, and
   * when no read session exists yet openReadSession sets it to the write session, so the login
   * then applies to the write session.
   */
  protected synchronized void ensureWriteSession()
  {
    if (writeSession_ == null) {
      openWriteSession();
    }
    loginSession();
  }
  
  /**
   * Disposes the sessions if they are still open at collection time, only once when read and write
   * share one session.
   */
  protected void finalize()
    throws Throwable
  {
    if (tokenManager_ != null)
    {
      tokenManager_.disposeSession(readSession_);
      if (readSession_ != writeSession_) {
        tokenManager_.disposeSession(writeSession_);
      }
    }
    super.finalize();
  }
  
  /**
   * Looks on the token for the other half of a key pair through a search template of the opposite
   * class, holding the values both halves share. These are the RSA modulus, the DSA or KEA prime,
   * subprime and base, the DH prime and base, or the ECDSA parameters; KEA is matched only from
   * public to private. Only the first match is returned, so for DSA, DH, KEA and ECDSA, which
   * match on domain parameters alone, another pair on the same parameters may come back. Returns
   * null for other types or no match.
   */
  protected synchronized Key findCoreespondingKey(Key key)
  {
    Key searchTemplate;
    if ((key instanceof PrivateKey))
    {
      if ((key instanceof RSAPrivateKey))
      {
        iaik.pkcs.pkcs11.objects.RSAPublicKey publicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
        publicKeyTemplate.getModulus().setByteArrayValue(((RSAPrivateKey)key).getModulus().getByteArrayValue());
        searchTemplate = publicKeyTemplate;
      }
      else if ((key instanceof DSAPrivateKey))
      {
        iaik.pkcs.pkcs11.objects.DSAPublicKey publicKeyTemplate = new iaik.pkcs.pkcs11.objects.DSAPublicKey();
        publicKeyTemplate.getBase().setByteArrayValue(((DSAPrivateKey)key).getBase().getByteArrayValue());
        publicKeyTemplate.getPrime().setByteArrayValue(((DSAPrivateKey)key).getPrime().getByteArrayValue());
        publicKeyTemplate.getSubprime().setByteArrayValue(((DSAPrivateKey)key).getSubprime().getByteArrayValue());
        searchTemplate = publicKeyTemplate;
      }
      else if ((key instanceof ECDSAPrivateKey))
      {
        ECDSAPublicKey publicKeyTemplate = new ECDSAPublicKey();
        publicKeyTemplate.getEcdsaParams().setByteArrayValue(((ECDSAPrivateKey)key).getEcdsaParams().getByteArrayValue());
        searchTemplate = publicKeyTemplate;
      }
      else if ((key instanceof DHPrivateKey))
      {
        DHPublicKey publicKeyTemplate = new DHPublicKey();
        publicKeyTemplate.getBase().setByteArrayValue(((DHPrivateKey)key).getBase().getByteArrayValue());
        publicKeyTemplate.getPrime().setByteArrayValue(((DHPrivateKey)key).getPrime().getByteArrayValue());
        searchTemplate = publicKeyTemplate;
      }
      else
      {
        searchTemplate = null;
      }
    }
    else if ((key instanceof iaik.pkcs.pkcs11.objects.PublicKey))
    {
      if ((key instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey))
      {
        RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
        privateKeyTemplate.getModulus().setByteArrayValue(((iaik.pkcs.pkcs11.objects.RSAPublicKey)key).getModulus().getByteArrayValue());
        searchTemplate = privateKeyTemplate;
      }
      else if ((key instanceof iaik.pkcs.pkcs11.objects.DSAPublicKey))
      {
        DSAPrivateKey privateKeyTemplate = new DSAPrivateKey();
        privateKeyTemplate.getBase().setByteArrayValue(((iaik.pkcs.pkcs11.objects.DSAPublicKey)key).getBase().getByteArrayValue());
        privateKeyTemplate.getPrime().setByteArrayValue(((iaik.pkcs.pkcs11.objects.DSAPublicKey)key).getPrime().getByteArrayValue());
        privateKeyTemplate.getSubprime().setByteArrayValue(((iaik.pkcs.pkcs11.objects.DSAPublicKey)key).getSubprime().getByteArrayValue());
        searchTemplate = privateKeyTemplate;
      }
      else if ((key instanceof ECDSAPublicKey))
      {
        ECDSAPrivateKey privateKeyTemplate = new ECDSAPrivateKey();
        privateKeyTemplate.getEcdsaParams().setByteArrayValue(((ECDSAPublicKey)key).getEcdsaParams().getByteArrayValue());
        searchTemplate = privateKeyTemplate;
      }
      else if ((key instanceof DHPublicKey))
      {
        DHPrivateKey privateKeyTemplate = new DHPrivateKey();
        privateKeyTemplate.getBase().setByteArrayValue(((DHPublicKey)key).getBase().getByteArrayValue());
        privateKeyTemplate.getPrime().setByteArrayValue(((DHPublicKey)key).getPrime().getByteArrayValue());
        searchTemplate = privateKeyTemplate;
      }
      else if ((key instanceof KEAPublicKey))
      {
        KEAPrivateKey privateKeyTemplate = new KEAPrivateKey();
        privateKeyTemplate.getBase().setByteArrayValue(((KEAPublicKey)key).getBase().getByteArrayValue());
        privateKeyTemplate.getPrime().setByteArrayValue(((KEAPublicKey)key).getPrime().getByteArrayValue());
        privateKeyTemplate.getSubprime().setByteArrayValue(((KEAPublicKey)key).getSubprime().getByteArrayValue());
        searchTemplate = privateKeyTemplate;
      }
      else
      {
        searchTemplate = null;
      }
    }
    else
    {
      searchTemplate = null;
    }
    Key correspondingKey;
    if (searchTemplate != null)
    {
      ensureReadSession();
      readSession_.findObjectsInit(searchTemplate);
      // findObjectsFinal closes the search so the session can start another one.
      iaik.pkcs.pkcs11.objects.Object[] foundObjects = readSession_.findObjects(1);
      if (foundObjects.length > 0) {
        correspondingKey = (Key)foundObjects[0];
      } else {
        correspondingKey = null;
      }
      readSession_.findObjectsFinal();
    }
    else
    {
      correspondingKey = null;
    }
    return correspondingKey;
  }
  
  /**
   * Rebuilds all tables from a full object scan. X.509 certificates are parsed and indexed by
   * subject, and unparsable ones are reported and skipped. Each X.509 certificate with an ID gets
   * a chain, filed under a counter keyed by that ID. Private keys then take the chain with their
   * ID and the user certificate's label; public and secret keys are named after them. Every
   * certificate not used as a chain's first entry, CA certificates inside chains included, becomes
   * a trusted entry.
   */
  protected synchronized void findKeysAndCertificateTables()
    throws KeyStoreException
  {
    List tokenObjects = findAllObjects();
    IdentityMap certificateToObjectMap = new IdentityMap(8);
    Map subjectToCertificatesMap = new HashMap(8);
    Iterator iterator = tokenObjects.iterator();
    while (iterator.hasNext())
    {
      iaik.pkcs.pkcs11.objects.Object tokenObject = (iaik.pkcs.pkcs11.objects.Object)iterator.next();
      if ((tokenObject instanceof iaik.pkcs.pkcs11.objects.Certificate)) {
        if ((tokenObject instanceof X509PublicKeyCertificate))
        {
          X509PublicKeyCertificate certificateObject = (X509PublicKeyCertificate)tokenObject;
          byte[] encodedCertificate = certificateObject.getValue().getByteArrayValue();
          if (encodedCertificate != null) {
            try
            {
              iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(new ByteArrayInputStream(encodedCertificate));
              certificateToObjectMap.put(certificate, certificateObject);
              String subjectName = ((Name)certificate.getSubjectDN()).getRFC2253String();
              // The subject index holds one certificate per name and switches to a Vector once a
              // second certificate with that subject appears, the shape createCertificateChain
              // expects.
              Object existing = subjectToCertificatesMap.get(subjectName);
              if (existing == null) {
                subjectToCertificatesMap.put(subjectName, certificate);
              } else if ((existing instanceof iaik.x509.X509Certificate))
              {
                Vector sameSubjectCertificates = new Vector(2);
                sameSubjectCertificates.addElement(existing);
                sameSubjectCertificates.addElement(certificate);
                subjectToCertificatesMap.put(subjectName, sameSubjectCertificates);
              }
              else
              {
                ((Vector)existing).addElement(certificate);
              }
            }
            catch (IOException e)
            {
              IAIKPkcs11.errorStream_.println("Could not create Certificate object: " + e);
              e.printStackTrace(IAIKPkcs11.errorStream_);
            }
            catch (CertificateException e)
            {
              IAIKPkcs11.errorStream_.println("Could not create Certificate object: " + e);
              e.printStackTrace(IAIKPkcs11.errorStream_);
            }
            catch (RFC2253NameParserException e)
            {
              IAIKPkcs11.errorStream_.println("Could not create Certificate object: " + e);
              e.printStackTrace(IAIKPkcs11.errorStream_);
            }
          }
        }
        else if ((tokenObject instanceof X509AttributeCertificate))
        {
          X509AttributeCertificate certificateObject = (X509AttributeCertificate)tokenObject;
          byte[] encodedCertificate = certificateObject.getValue().getByteArrayValue();
          try
          {
            certificateToObjectMap.put(new AttributeCertificate(encodedCertificate), certificateObject);
          }
          catch (CertificateException e)
          {
            IAIKPkcs11.errorStream_.println("Could not create AttributeCertificate object: " + e);
            e.printStackTrace(IAIKPkcs11.errorStream_);
          }
        }
      }
    }
    Hashtable chainObjectsByIndex = new Hashtable(certificateToObjectMap.size());
    Hashtable chainsByIndex = new Hashtable(certificateToObjectMap.size());
    Vector certificates = new Vector(certificateToObjectMap.size());
    certificates.addAll(certificateToObjectMap.keySet());
    // Maps each certificate ID to its chain index; if two certificates share an ID, the later one
    // replaces the earlier mapping.
    Hashtable indexById = new Hashtable();
    int index = 0;
    iterator = certificates.iterator();
    while (iterator.hasNext())
    {
      Certificate certificate = (Certificate)iterator.next();
      if (certificate != null)
      {
        iaik.pkcs.pkcs11.objects.Object certificateObject = (iaik.pkcs.pkcs11.objects.Object)certificateToObjectMap.get(certificate);
        if ((certificateObject != null) && ((certificate instanceof iaik.x509.X509Certificate)))
        {
          iaik.x509.X509Certificate x509Certificate = (iaik.x509.X509Certificate)certificate;
          byte[] id = ((X509PublicKeyCertificate)certificateObject).getId().getByteArrayValue();
          if (id != null)
          {
            ComparableByteArray comparableId = new ComparableByteArray(id);
            // Each certificate with an ID gets the next index, e.g. the third such certificate
            // gets 2, and its chain and object array are stored under that index.
            Integer chainIndex = new Integer(index++);
            indexById.put(comparableId, chainIndex);
            iaik.x509.X509Certificate[] chain = createCertificateChain(x509Certificate, subjectToCertificatesMap);
            iaik.pkcs.pkcs11.objects.Object[] chainObjects = new iaik.pkcs.pkcs11.objects.Object[chain.length];
            for (int i = 0; i < chain.length; i++) {
              // Chain entries are the same parsed instances that were put into
              // certificateToObjectMap, so these lookups find their token objects.
              chainObjects[i] = ((iaik.pkcs.pkcs11.objects.Object)certificateToObjectMap.get(chain[i]));
            }
            chainObjectsByIndex.put(chainIndex, chainObjects);
            chainsByIndex.put(chainIndex, chain);
          }
        }
      }
    }
    List publicKeys = new LinkedList();
    List secretKeys = new LinkedList();
    iterator = tokenObjects.iterator();
    while (iterator.hasNext())
    {
      iaik.pkcs.pkcs11.objects.Object tokenObject = (iaik.pkcs.pkcs11.objects.Object)iterator.next();
      if ((tokenObject instanceof Key))
      {
        Key keyObject = (Key)tokenObject;
        String alias = null;
        if ((keyObject instanceof PrivateKey))
        {
          PrivateKey privateKeyObject = (PrivateKey)keyObject;
          IAIKPKCS11PrivateKey privateKey = IAIKPKCS11PrivateKey.create(tokenManager_, privateKeyObject);
          byte[] id = privateKeyObject.getId().getByteArrayValue();
          if (id != null)
          {
            // The chain is removed from the index tables when taken, so a chain is attached to at
            // most one private key.
            Integer chainIndex = (Integer)indexById.get(new ComparableByteArray(id));
            if (chainIndex != null)
            {
              iaik.x509.X509Certificate[] chain = (iaik.x509.X509Certificate[])chainsByIndex.remove(chainIndex);
              if ((chain != null) && (chain.length > 0))
              {
                iaik.pkcs.pkcs11.objects.Object[] chainObjects = (iaik.pkcs.pkcs11.objects.Object[])chainObjectsByIndex.remove(chainIndex);
                // The alias comes from the user certificate's label, so a key stored by
                // engineSetKeyEntry gets its alias back; removing that certificate from
                // certificateToObjectMap keeps it from also turning up as a trusted entry.
                alias = createUniqueAlias(chainObjects[0], aliases_);
                certificateChains_.put(alias, chain);
                if (chainObjects != null) {
                  certificateChainAliasToPkcs11ObjectsTable_.put(alias, chainObjects);
                }
                if (chain.length > 0) {
                  certificateToObjectMap.remove(chain[0]);
                }
              }
            }
            else
            {
              // A private key with no ID, or with no certificate carrying its ID, is named from
              // its own label.
              alias = createUniqueAlias(keyObject, aliases_);
            }
          }
          else
          {
            alias = createUniqueAlias(keyObject, aliases_);
          }
          if (privateKey != null)
          {
            keyAliasToPkcs11ObjectTable_.put(alias, keyObject);
            keys_.put(alias, privateKey);
            aliases_.add(alias);
          }
        }
        else if ((keyObject instanceof iaik.pkcs.pkcs11.objects.PublicKey))
        {
          publicKeys.add(keyObject);
        }
        else if ((keyObject instanceof SecretKey))
        {
          secretKeys.add(keyObject);
        }
        else
        {
          throw new KeyStoreException("Unknown key type: " + keyObject.getClass().getName());
        }
      }
    }
    // Public and secret keys become key entries without chains, each named from its own label
    // after all private keys have taken theirs.
    iterator = publicKeys.iterator();
    while (iterator.hasNext())
    {
      iaik.pkcs.pkcs11.objects.PublicKey publicKeyObject = (iaik.pkcs.pkcs11.objects.PublicKey)iterator.next();
      IAIKPKCS11PublicKey publicKey = IAIKPKCS11PublicKey.create(tokenManager_, publicKeyObject);
      String alias = createUniqueAlias(publicKeyObject, aliases_);
      keyAliasToPkcs11ObjectTable_.put(alias, publicKeyObject);
      keys_.put(alias, publicKey);
      aliases_.add(alias);
    }
    iterator = secretKeys.iterator();
    while (iterator.hasNext())
    {
      SecretKey secretKeyObject = (SecretKey)iterator.next();
      IAIKPKCS11SecretKey secretKey = IAIKPKCS11SecretKey.create(tokenManager_, secretKeyObject);
      String alias = createUniqueAlias(secretKeyObject, aliases_);
      keyAliasToPkcs11ObjectTable_.put(alias, secretKeyObject);
      keys_.put(alias, secretKey);
      aliases_.add(alias);
    }
    // Whatever is left in certificateToObjectMap becomes a trusted certificate entry named from
    // its label.
    Vector remainingCertificates = new Vector(certificateToObjectMap.size());
    remainingCertificates.addAll(certificateToObjectMap.keySet());
    for (iterator = remainingCertificates.iterator(); iterator.hasNext();)
    {
      Certificate certificate = (Certificate)iterator.next();
      if (certificate != null)
      {
        iaik.pkcs.pkcs11.objects.Object certificateObject = (iaik.pkcs.pkcs11.objects.Object)certificateToObjectMap.get(certificate);
        if (certificateObject != null)
        {
          String alias = createUniqueAlias(certificateObject, aliases_);
          trustedCertificateAliasToPkcs11ObjectTable_.put(alias, certificateObject);
          trustedCertificates_.put(alias, certificate);
          aliases_.add(alias);
        }
        certificateToObjectMap.remove(certificate);
      }
    }
  }
  
  /**
   * Returns an ID that no token object has, by incrementing a start value and searching the write
   * session until nothing is found. The start is seed when non-empty, else the last ID issued,
   * else a new 20-byte array. The array is changed in place and kept in lastNewID_, so a passed
   * seed is altered and the next call without a seed continues from this result. Requires an open
   * write session.
   */
  protected synchronized byte[] generateNewID(byte[] seed)
  {
    byte[] id = null;
    if ((seed != null) && (seed.length > 0)) {
      id = seed;
    } else if (lastNewID_ == null) {
      id = new byte[20];
    } else {
      id = lastNewID_;
    }
    GenericTemplate template = new GenericTemplate();
    ByteArrayAttribute idAttribute = new ByteArrayAttribute(iaik.pkcs.pkcs11.objects.Attribute.ID);
    idAttribute.setByteArrayValue(id);
    template.addAttribute(idAttribute);
    boolean unused = false;
    // increment the ID until no object on the token uses it
    do
    {
      // Incremented before the first search, so the start value itself is never returned.
      incrementBytes(id);
      writeSession_.findObjectsInit(template);
      iaik.pkcs.pkcs11.objects.Object[] foundObjects = writeSession_.findObjects(1);
      writeSession_.findObjectsFinal();
      unused = foundObjects.length == 0;
    } while (!unused);
    lastNewID_ = id;
    return lastNewID_;
  }
  
  /**
   * Combines by OR the MechanismInfo of every mechanism the token lists for RSA, DSA, DH, ECDSA or
   * KEA, so a capability counts if any related mechanism offers it. Returns null when the token
   * manager has no token or the algorithm is none of these; setKeyAttributes then falls back to
   * key usage alone or to all flags true.
   */
  protected MechanismInfo getMechanismFeaturesSupport(String algorithm)
  {
    MechanismInfo mechanismInfo = null;
    Token token = tokenManager_.getToken();
    if (token != null)
    {
      Set mechanisms = new HashSet();
      mechanisms.addAll(Arrays.asList(token.getMechanismList()));
      if (algorithm.equalsIgnoreCase("RSA"))
      {
        mechanismInfo = new MechanismInfo();
        if (mechanisms.contains(Mechanism.RSA_PKCS)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.RSA_PKCS));
        }
        if (mechanisms.contains(Mechanism.MD2_RSA_PKCS)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.MD2_RSA_PKCS));
        }
        if (mechanisms.contains(Mechanism.MD5_RSA_PKCS)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.MD5_RSA_PKCS));
        }
        if (mechanisms.contains(Mechanism.SHA1_RSA_PKCS)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.SHA1_RSA_PKCS));
        }
        if (mechanisms.contains(Mechanism.RIPEMD128_RSA_PKCS)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.RIPEMD128_RSA_PKCS));
        }
        if (mechanisms.contains(Mechanism.RIPEMD160_RSA_PKCS)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.RIPEMD160_RSA_PKCS));
        }
        if (mechanisms.contains(Mechanism.RSA_X_509)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.RSA_X_509));
        }
        if (mechanisms.contains(Mechanism.RSA_9796)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.RSA_9796));
        }
        if (mechanisms.contains(Mechanism.RSA_PKCS_OAEP)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.RSA_PKCS_OAEP));
        }
      }
      else if (algorithm.equalsIgnoreCase("DSA"))
      {
        mechanismInfo = new MechanismInfo();
        if (mechanisms.contains(Mechanism.DSA)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.DSA));
        }
        if (mechanisms.contains(Mechanism.DSA_SHA1)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.DSA_SHA1));
        }
      }
      else if (algorithm.equalsIgnoreCase("DH"))
      {
        mechanismInfo = new MechanismInfo();
        if (mechanisms.contains(Mechanism.DH_PKCS_DERIVE)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.DH_PKCS_DERIVE));
        }
      }
      else if (algorithm.equalsIgnoreCase("ECDSA"))
      {
        mechanismInfo = new MechanismInfo();
        if (mechanisms.contains(Mechanism.ECDSA)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.ECDSA));
        }
        if (mechanisms.contains(Mechanism.ECDSA_SHA1)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.ECDSA_SHA1));
        }
        if (mechanisms.contains(Mechanism.ECDH1_COFACTOR_DERIVE)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.ECDH1_COFACTOR_DERIVE));
        }
        if (mechanisms.contains(Mechanism.ECDH1_DERIVE)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.ECDH1_DERIVE));
        }
        if (mechanisms.contains(Mechanism.ECMQV_DERIVE)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.ECMQV_DERIVE));
        }
      }
      else if (algorithm.equalsIgnoreCase("KEA"))
      {
        mechanismInfo = new MechanismInfo();
        if (mechanisms.contains(Mechanism.KEA_KEY_DERIVE)) {
          mechanismInfo = mechanismInfo.or(token.getMechanismInfo(Mechanism.KEA_KEY_DERIVE));
        }
      }
    }
    return mechanismInfo;
  }
  
  /**
   * Inverse of useUserSession_: true means the read session is not logged in before scanning.
   */
  protected boolean getReadProtectedKeyOnDemand()
  {
    return !useUserSession_;
  }
  
  public TokenManager getTokenManager()
  {
    return tokenManager_;
  }
  
  // adds one to the big-endian number held in the array
  private static final void incrementBytes(byte[] bytes)
  {
    // e.g. {0x01, 0xFF} becomes {0x02, 0x00}; the carry stops at the first byte that does not
    // wrap, and an array of all 0xFF bytes wraps to all zero bytes.
    for (int i = bytes.length - 1; i >= 0; i--)
    {
      bytes[i] = (byte)(bytes[i] + 1);
      if (bytes[i] != 0) {
        break;
      }
    }
  }
  
  /**
   * Creates fresh empty tables and reads the provider's login-on-demand setting into
   * useUserSession_. It then marks the tables stale so the first query scans the token, and
   * registers the store with the token manager.
   */
  protected synchronized void initialize()
  {
    aliases_ = new HashSet();
    keys_ = new Hashtable();
    certificateChains_ = new Hashtable();
    trustedCertificates_ = new Hashtable();
    keyAliasToPkcs11ObjectTable_ = new Hashtable();
    certificateChainAliasToPkcs11ObjectsTable_ = new Hashtable();
    trustedCertificateAliasToPkcs11ObjectTable_ = new Hashtable();
    useUserSession_ = (!tokenManager_.getProvider().isLoginKeystoreOnDemand());
    setUpToDate(false);
    tokenManager_.addKeyStoreReference(this);
  }
  
  /**
   * A certificate counts as end-user unless it has a basic constraints extension with the CA flag
   * set; extension parsing errors become CertificateException.
   */
  protected boolean isEndUserCertificate(iaik.x509.X509Certificate certificate)
    throws CertificateException
  {
    BasicConstraints basicConstraints = null;
    try
    {
      basicConstraints = (BasicConstraints)certificate.getExtension(BasicConstraints.oid);
    }
    catch (X509ExtensionInitException e)
    {
      throw new CertificateException(e.toString());
    }
    return basicConstraints != null ? !basicConstraints.ca() : true;
  }
  
  /**
   * Accepts any token manager.
   */
  public boolean isSupportedBy(TokenManager tokenManager)
  {
    return true;
  }
  
  /**
   * Clears the up-to-date flag when the present token's label, manufacturer, model, serial number
   * or free private or public memory differ from the saved info. A change in free memory made by
   * other sessions therefore also triggers a rescan. With no token, the flag is cleared if a token
   * had been seen before. Once false it stays false until updateTables succeeds.
   */
  protected synchronized boolean isUpToDate()
  {
    if (isUpToDate_)
    {
      if (tokenManager_.isTokenPresent())
      {
        TokenInfo tokenInfo = tokenManager_.getToken().getTokenInfo();
        if ((infoOfRecentToken_ == null) || (!infoOfRecentToken_.getLabel().equals(tokenInfo.getLabel())) || (!infoOfRecentToken_.getManufacturerID().equals(tokenInfo.getManufacturerID())) || (!infoOfRecentToken_.getModel().equals(tokenInfo.getModel())) || (!infoOfRecentToken_.getSerialNumber().equals(tokenInfo.getSerialNumber())) || (infoOfRecentToken_.getFreePrivateMemory() != tokenInfo.getFreePrivateMemory()) || (infoOfRecentToken_.getFreePublicMemory() != tokenInfo.getFreePublicMemory())) {
          isUpToDate_ = false;
        }
      }
      else if (infoOfRecentToken_ != null)
      {
        isUpToDate_ = false;
      }
    }
    return isUpToDate_;
  }
  
  /**
   * Opens the read session if needed and asks the token manager to authorize it, returning the
   * manager's boolean answer; errors become IAIKPkcs11Exception.
   */
  protected synchronized boolean loginSession()
  {
    try
    {
      if (readSession_ == null) {
        openReadSession();
      }
      return tokenManager_.makeAuthorizedSession(readSession_, null);
    }
    catch (TokenException e)
    {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }
  
  /**
   * Logs out through the read session when open, else through the write session, else passes null
   * to the token manager.
   */
  protected synchronized void logoutSession()
  {
    try
    {
      if (readSession_ != null) {
        tokenManager_.logout(readSession_);
      } else if (writeSession_ != null) {
        tokenManager_.logout(writeSession_);
      } else {
        tokenManager_.logout(null);
      }
    }
    catch (TokenException e)
    {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }
  
  /**
   * Reuses an open write session, so reads and writes then run on one session.
   */
  protected synchronized void openReadSession()
  {
    try
    {
      readSession_ = (writeSession_ != null ? writeSession_ : tokenManager_.getSession(false));
    }
    catch (TokenException e)
    {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }
  
  protected synchronized void openWriteSession()
  {
    try
    {
      writeSession_ = tokenManager_.getSession(true);
    }
    catch (TokenException e)
    {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }
  
  /**
   * Searches with a null template, which here collects every object the session can see, fetching
   * one object per call until a call returns none. The search is then closed. The outer loop body
   * returns on its first pass.
   */
  private synchronized List findAllObjects()
  {
    List objects = new ArrayList(2);
    readSession_.findObjectsInit(null);
    while (true)
    {
      try
      {
        iaik.pkcs.pkcs11.objects.Object[] foundObjects;
        while ((foundObjects = readSession_.findObjects(1)).length != 0) {
          for (int i = 0; i < foundObjects.length; i++) {
            objects.add(foundObjects[i]);
          }
        }
      }
      catch (TokenException e)
      {
        throw new IAIKPkcs11Exception(e.toString());
      }
      readSession_.findObjectsFinal();
      return objects;
    }
  }
  
  /**
   * Reads the whole stream as UTF-8 text in blocks of up to 64 characters and returns it; the
   * stream is left open.
   */
  protected String readProviderName(InputStream stream)
    throws IOException
  {
    char[] buffer = new char[64];
    int i = 0;
    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
    CharArrayWriter writer = new CharArrayWriter(64);
    while ((i = reader.read(buffer, 0, buffer.length)) >= 0) {
      writer.write(buffer, 0, i);
    }
    writer.flush();
    return new String(writer.toCharArray());
  }
  
  /**
   * Disposes each open session once, skipping the read session when it is the write session, and
   * nulls both fields so the next call opens fresh ones.
   */
  protected synchronized void releaseSessions()
  {
    if (readSession_ != null)
    {
      if (readSession_ != writeSession_) {
        tokenManager_.disposeSession(readSession_);
      }
      readSession_ = null;
    }
    if (writeSession_ != null)
    {
      tokenManager_.disposeSession(writeSession_);
      writeSession_ = null;
    }
  }
  
  /**
   * Sets DECRYPT, SIGN, SIGN_RECOVER, DERIVE and UNWRAP on a private key template. With a key
   * usage extension in certificate, each flag needs its usage bits and, when mechanismInfo is
   * given, the token's support as well; e.g. usage 0x05 gives decrypt and unwrap from bit 4, sign
   * and sign-recover from bit 1, and derive false. Without key usage, token support alone decides;
   * with neither, every flag is true.
   */
  protected void setKeyAttributes(PrivateKey keyTemplate, X509Certificate certificate, MechanismInfo mechanismInfo)
    throws X509ExtensionInitException, CertificateEncodingException
  {
    if (keyTemplate == null) {
      throw new NullPointerException("Argument \"keyTemplate\" must not be null.");
    }
    KeyUsage keyUsage = null;
    if (certificate != null)
    {
      iaik.x509.X509Certificate x509Certificate = (certificate instanceof iaik.x509.X509Certificate) ? (iaik.x509.X509Certificate)certificate : new iaik.x509.X509Certificate(certificate.getEncoded());
      keyUsage = (KeyUsage)x509Certificate.getExtension(KeyUsage.oid);
    }
    if (keyUsage != null)
    {
      int usage = keyUsage.get();
      if (mechanismInfo != null)
      {
        keyTemplate.getDecrypt().setBooleanValue(new Boolean((((usage & 8) != 0) || ((usage & 4) != 0)) && (mechanismInfo.isDecrypt())));
        
        keyTemplate.getSign().setBooleanValue(new Boolean((((usage & 1) != 0) || ((usage & 0x20) != 0) || ((usage & 0x40) != 0) || ((usage & 2) != 0)) && (mechanismInfo.isSign())));
        
        keyTemplate.getSignRecover().setBooleanValue(new Boolean((((usage & 1) != 0) || ((usage & 0x20) != 0) || ((usage & 0x40) != 0) || ((usage & 2) != 0)) && (mechanismInfo.isSignRecover())));
        
        keyTemplate.getDerive().setBooleanValue(new Boolean(((usage & 0x10) != 0) && (mechanismInfo.isDerive())));
        
        keyTemplate.getUnwrap().setBooleanValue(new Boolean(((usage & 4) != 0) && (mechanismInfo.isUnwrap())));
      }
      else
      {
        keyTemplate.getDecrypt().setBooleanValue(new Boolean((usage & 8) != 0 || (usage & 4) != 0));
        
        keyTemplate.getSign().setBooleanValue(new Boolean((usage & 1) != 0 || (usage & 0x20) != 0 || (usage & 0x40) != 0 || (usage & 2) != 0));
        
        keyTemplate.getSignRecover().setBooleanValue(new Boolean((usage & 1) != 0 || (usage & 0x20) != 0 || (usage & 0x40) != 0 || (usage & 2) != 0));
        
        keyTemplate.getDerive().setBooleanValue(new Boolean((usage & 0x10) != 0));
        
        keyTemplate.getUnwrap().setBooleanValue(new Boolean((usage & 4) != 0));
      }
    }
    else if (mechanismInfo != null)
    {
      keyTemplate.getSign().setBooleanValue(new Boolean(mechanismInfo.isSign()));
      
      keyTemplate.getSignRecover().setBooleanValue(new Boolean(mechanismInfo.isSignRecover()));
      
      keyTemplate.getDecrypt().setBooleanValue(new Boolean(mechanismInfo.isDecrypt()));
      
      keyTemplate.getDerive().setBooleanValue(new Boolean(mechanismInfo.isDerive()));
      
      keyTemplate.getUnwrap().setBooleanValue(new Boolean(mechanismInfo.isUnwrap()));
    }
    else
    {
      keyTemplate.getSign().setBooleanValue(Boolean.TRUE);
      keyTemplate.getSignRecover().setBooleanValue(Boolean.TRUE);
      keyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
      keyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
      keyTemplate.getUnwrap().setBooleanValue(Boolean.TRUE);
    }
  }
  
  /**
   * Public key counterpart: ENCRYPT needs bit 8 alone, VERIFY and VERIFY_RECOVER the same bits as
   * signing, DERIVE bit 0x10 and WRAP bit 4; e.g. usage 0x05 gives verify, verify-recover and wrap
   * but neither encrypt nor derive.
   */
  protected void setKeyAttributes(iaik.pkcs.pkcs11.objects.PublicKey keyTemplate, X509Certificate certificate, MechanismInfo mechanismInfo)
    throws X509ExtensionInitException, CertificateEncodingException
  {
    if (keyTemplate == null) {
      throw new NullPointerException("Argument \"keyTemplate\" must not be null.");
    }
    KeyUsage keyUsage = null;
    if (certificate != null)
    {
      iaik.x509.X509Certificate x509Certificate = (certificate instanceof iaik.x509.X509Certificate) ? (iaik.x509.X509Certificate)certificate : new iaik.x509.X509Certificate(certificate.getEncoded());
      keyUsage = (KeyUsage)x509Certificate.getExtension(KeyUsage.oid);
    }
    if (keyUsage != null)
    {
      int usage = keyUsage.get();
      if (mechanismInfo != null)
      {
        keyTemplate.getEncrypt().setBooleanValue(new Boolean((usage & 8) != 0 && (mechanismInfo.isEncrypt())));
        
        keyTemplate.getVerify().setBooleanValue(new Boolean((((usage & 1) != 0) || ((usage & 0x20) != 0) || ((usage & 0x40) != 0) || ((usage & 2) != 0)) && (mechanismInfo.isVerify())));
        
        keyTemplate.getVerifyRecover().setBooleanValue(new Boolean((((usage & 1) != 0) || ((usage & 0x20) != 0) || ((usage & 0x40) != 0) || ((usage & 2) != 0)) && (mechanismInfo.isVerifyRecover())));
        
        keyTemplate.getDerive().setBooleanValue(new Boolean(((usage & 0x10) != 0) && (mechanismInfo.isDerive())));
        
        keyTemplate.getWrap().setBooleanValue(new Boolean(((usage & 4) != 0) && (mechanismInfo.isWrap())));
      }
      else
      {
        keyTemplate.getEncrypt().setBooleanValue(new Boolean((usage & 8) != 0));
        
        keyTemplate.getVerify().setBooleanValue(new Boolean((usage & 1) != 0 || (usage & 0x20) != 0 || (usage & 0x40) != 0 || (usage & 2) != 0));
        
        keyTemplate.getVerifyRecover().setBooleanValue(new Boolean((usage & 1) != 0 || (usage & 0x20) != 0 || (usage & 0x40) != 0 || (usage & 2) != 0));
        
        keyTemplate.getDerive().setBooleanValue(new Boolean((usage & 0x10) != 0));
        
        keyTemplate.getWrap().setBooleanValue(new Boolean((usage & 4) != 0));
      }
    }
    else if (mechanismInfo != null)
    {
      keyTemplate.getVerify().setBooleanValue(new Boolean(mechanismInfo.isVerify()));
      
      keyTemplate.getVerifyRecover().setBooleanValue(new Boolean(mechanismInfo.isVerifyRecover()));
      
      keyTemplate.getEncrypt().setBooleanValue(new Boolean(mechanismInfo.isEncrypt()));
      
      keyTemplate.getDerive().setBooleanValue(new Boolean(mechanismInfo.isDerive()));
      
      keyTemplate.getWrap().setBooleanValue(new Boolean(mechanismInfo.isWrap()));
    }
    else
    {
      keyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
      keyTemplate.getVerifyRecover().setBooleanValue(Boolean.TRUE);
      keyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
      keyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
      keyTemplate.getWrap().setBooleanValue(Boolean.TRUE);
    }
  }
  
  /**
   * Acts only when the requested mode differs from the current one: with useUserSession_ true,
   * passing true sets it false and marks the tables stale, while passing false changes nothing.
   */
  protected synchronized void setReadProtectedKeyOnDemand(boolean readProtectedKeyOnDemand)
  {
    if (readProtectedKeyOnDemand == useUserSession_)
    {
      useUserSession_ = (!readProtectedKeyOnDemand);
      setUpToDate(false);
    }
  }
  
  protected void setUpToDate(boolean upToDate)
  {
    isUpToDate_ = upToDate;
  }
  
  /**
   * Reports a different, inserted or removed token by comparing label, manufacturer, model and
   * serial number with the saved info. Unlike isUpToDate it ignores free memory and leaves the
   * up-to-date flag alone. A present token with no saved info counts as changed.
   */
  protected synchronized boolean tokenChanged()
  {
    boolean changed = false;
    if (tokenManager_.isTokenPresent())
    {
      TokenInfo tokenInfo = tokenManager_.getToken().getTokenInfo();
      if ((infoOfRecentToken_ != null) && (infoOfRecentToken_.getLabel().equals(tokenInfo.getLabel())) && (infoOfRecentToken_.getManufacturerID().equals(tokenInfo.getManufacturerID())) && (infoOfRecentToken_.getModel().equals(tokenInfo.getModel())) && (infoOfRecentToken_.getSerialNumber().equals(tokenInfo.getSerialNumber()))) {
        changed = false;
      } else {
        changed = true;
      }
    }
    else if (infoOfRecentToken_ != null)
    {
      changed = true;
    }
    return changed;
  }
  
  /**
   * Saves the token info before scanning, so isUpToDate compares against the state seen at scan
   * start. Scan failures are printed, not thrown, and leave the flag false, so the next query
   * scans again.
   */
  protected synchronized void updateTables()
  {
    try
    {
      infoOfRecentToken_ = tokenManager_.getToken().getTokenInfo();
      findKeysAndCertificateTables();
      setUpToDate(true);
    }
    catch (KeyStoreException e)
    {
      e.printStackTrace(IAIKPkcs11.errorStream_);
    }
    catch (TokenException e)
    {
      e.printStackTrace(IAIKPkcs11.errorStream_);
    }
  }
  
  /**
   * Writes the name as UTF-8 bytes with no length or terminator; readProviderName takes everything
   * up to end of stream as the name.
   */
  protected void writeProviderName(String providerName, OutputStream stream)
    throws IOException
  {
    stream.write(providerName.getBytes("UTF-8"));
  }
}
