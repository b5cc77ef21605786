/*
 * Creates, countersigns, reads and verifies CMS signatures. Each public method checks its
 * arguments and then hands the streams to Signer or SignedDataVerifier. Every signing method picks
 * its policy the same way: a policy set through setSignaturePolicy on this instance wins.
 * Otherwise loadPolicy parses a default policy from a classpath resource on first use and keeps it
 * in one of two static caches, one for qualified and one for plain signing, shared by all
 * instances under a class lock. Failures from the IAIK CMS library are logged and rethrown as
 * CodedException or SignatureException2 with an error code. The signing and verification property
 * objects belong to the instance and are passed into each call, so replacing them affects only
 * later calls.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.SignatureList;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.keys.KeyPairUtils;
import pl.pelritec.procertum.util.policy.RevocationRequirements;

/**
 * Implementacja usługi podpisu dla formatu CMS.
 *
 */
class CmsSignatureService implements SignatureService
{
    private static final Logger logger = LoggerFactory.getLogger(CmsSignatureService.class);
    /**
     * Parsed policy set through setSignaturePolicy. When it is non-null it replaces the default
     * policy in every signing method, the qualified ones included, until it is reset with null.
     */
    SignPolicyHash signaturePolicy = null;
    /**
     * Raw bytes of the policy held in signaturePolicy. Both fields are set together and cleared
     * together, so getSignaturePolicy returns null exactly when the default policies are in use.
     */
    byte[] signaturePolicyBytes = null;
    /**
     * Parsed default policy for qualified signing. It is shared by all instances and filled once
     * by loadPolicy while the class lock is held.
     */
    private static SignPolicyHash qualifiedPolicyCache = null;
    /**
     * Parsed default policy for plain signing. It is cached the same way as qualifiedPolicyCache
     * but kept separately, so the two modes never share a policy object.
     */
    private static SignPolicyHash policyCache = null;
    /**
     * Starts as a fresh default object and can be replaced through setSignProperties. It is passed
     * unchanged to every Signer call made by this instance.
     */
    private SigningProperties signProperties = new SigningProperties();
    /**
     * Used only by the format-based verify and verifyQualified paths, which pass it to
     * SignedDataVerifier.verifyWithFormat.
     */
    private VerificationProperties verifyProperties = new VerificationProperties();
    
    /**
     * Adds a further non-qualified signer to an existing CMS signature read from is and writes the
     * result to os. The data stream is handed to Signer as given, together with the chosen policy.
     */
    @Override
    public void addSign(InputStream is, InputStream data, X509Certificate cert,  PrivateKey signingKey, OutputStream os) throws IOException, CodedException
    {
        // The checks on arguments run before any policy is loaded. A wrong call therefore fails
        // with IllegalArgumentException and never reads the default policy resource. The data
        // argument is not checked here.
        if(null == is)
        { throw new IllegalArgumentException("is is null"); }
        if(null == cert)
        { throw new IllegalArgumentException("cert is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }
        // The private key must match the public key in the certificate. This is checked before the
        // key-usage check, so a mismatched key is reported as an argument error rather than as a
        // coded signing error.
        if(!KeyPairUtils.isKeyPair(signingKey, cert.getPublicKey()))
        { throw new IllegalArgumentException("Signing key and certificate public key are not pair"); }
        
        SignPolicyHash policy = null;
        try
        {
            // A policy set on the instance takes priority. Only when none is set is the cached
            // non-qualified default fetched.
            if(signaturePolicy != null)
            { policy = signaturePolicy; }
            else
            { policy = loadPolicy(false); }

            // The certificate must allow digital signatures. If it does not, a SignatureException2
            // naming the subject and serial number is thrown, and none of the handlers below
            // rewraps it.
            if(!CertificateValidator.isForDigitalSignature(cert))
            { throw new SignatureException2(ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateStrings.getSubjectAndSerialNumberString(cert)); }
            
            // The value false selects non-qualified signing inside Signer. The current
            // signProperties are read at this moment, not when they are set.
            new Signer().addSignature(is, data, cert, signingKey, policy, false, signProperties, os);
        }
        catch(CMSException ex)
        {
            // Each of the three library exceptions is logged and wrapped with EXTERNAL_EXCEPTION,
            // using the class name of the original exception as the detail. An IOException is not
            // caught here and reaches the caller unchanged.
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(CertificateException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Works like addSign but in qualified mode. The qualified default policy is the fallback, and
     * the key-usage check is replaced by a check that the certificate lies in a qualified path.
     */
    @Override
    public void addSignQualified(InputStream is, InputStream data, X509Certificate cert,  PrivateKey signingKey, OutputStream os) throws IOException, CodedException
    {
        if(null == is)
        { throw new IllegalArgumentException("is is null"); }
        if(null == cert)
        { throw new IllegalArgumentException("cert is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }
        if(!KeyPairUtils.isKeyPair(signingKey, cert.getPublicKey()))
        { throw new IllegalArgumentException("Signing key and certificate public key are not pair"); }

        SignPolicyHash policy = null;
        try
        {
            if(signaturePolicy != null)
            { policy = signaturePolicy; }
            else
            { policy = loadPolicy(true); }

            // Its result is not inspected, so this check reports failure only by throwing. If it
            // passes, signing goes ahead with the qualified flag set.
            CertificateValidator.checkIsInQualifiedPath(cert);
            // The value true selects qualified signing inside Signer, using the policy chosen just
            // above.
            new Signer().addSignature(is, data, cert, signingKey, policy, true, signProperties, os);
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(CertificateException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * Adds a non-qualified countersignature to the signer chosen by index in the signature read
     * from is, and writes the whole structure to os.
     */
    @Override
    public void counterSign(InputStream is, String index, X509Certificate cert,  PrivateKey signingKey, OutputStream os) throws IOException, CodedException
    {
        if(null == is)
        { throw new IllegalArgumentException("is is null"); }
        if(null == cert)
        { throw new IllegalArgumentException("cert is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }
        if(!KeyPairUtils.isKeyPair(signingKey, cert.getPublicKey()))
        { throw new IllegalArgumentException("Signing key and certificate public key are not pair"); }
        
        try
        {
            SignPolicyHash policy = null;
            if(signaturePolicy != null)
            { policy = signaturePolicy; }
            else
            { policy = loadPolicy(false); }

            if(!CertificateValidator.isForDigitalSignature(cert))
            { throw new SignatureException2(ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateStrings.getSubjectAndSerialNumberString(cert)); }
            
            // The index is parsed only after the policy and certificate checks. A non-numeric
            // string such as "a" throws NumberFormatException, which the handlers below do not
            // catch. The string "2" gives the int 2, which is passed to Signer as is.
            int signerIndex = Integer.parseInt(index);
            
            Signer signer = new Signer();
            // The value false selects non-qualified mode. The signature stream, signer index and
            // properties all go to the same Signer call.
            signer.addCountersignature(is, cert, signingKey, policy, false, signerIndex, signProperties, os);
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(CertificateException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * The qualified counterpart of counterSign. It uses the qualified default policy and the
     * qualified-path check instead of the key-usage check.
     */
    @Override
    public void counterSignQualified(InputStream is, String index, X509Certificate cert,  PrivateKey signingKey, OutputStream os) throws IOException, CodedException
    {
        if(null == is)
        { throw new IllegalArgumentException("is is null"); }
        if(null == cert)
        { throw new IllegalArgumentException("cert is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }
        if(!KeyPairUtils.isKeyPair(signingKey, cert.getPublicKey()))
        { throw new IllegalArgumentException("Signing key and certificate public key are not pair"); }

        try
        {
            SignPolicyHash policy = null;
            if(signaturePolicy != null)
            { policy = signaturePolicy; }
            else
            { policy = loadPolicy(true); }

            CertificateValidator.checkIsInQualifiedPath(cert);
            
            // This is parsed the same way as in counterSign, so a malformed index escapes as
            // NumberFormatException after the qualified-path check has already run.
            int signerIndex = Integer.parseInt(index);
            
            Signer signer = new Signer();
            // The value true selects qualified mode for the countersignature.
            signer.addCountersignature(is, cert, signingKey, policy, true, signerIndex, signProperties, os);
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(CertificateException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * Copies the content embedded in a signature to os. No signature value is checked here.
     */
    @Override
    public void getContent(InputStream is, OutputStream os) throws IOException, SignatureException2
    {
        if(null == is)
        { throw new IllegalArgumentException("signature is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }
        
        InputStream content = null;
        try
        {
            // SignedDataStream parses the CMS structure from the stream, and the content is read
            // later through getInputStream.
            SignedDataStream sds = new SignedDataStream(new ASN1InputStream(is));
            // Only implicit signatures carry their content. An explicit one is rejected with
            // IllegalArgumentException, which lies outside the parse-error handler and reaches the
            // caller directly.
            if(sds.getMode() != SignedDataStream.IMPLICIT)
            { throw new IllegalArgumentException("wymagany podpis wewnętrzny"); }
            content = sds.getInputStream();
            
            // Copies the encapsulated content as it is read, so the output is written
            // progressively rather than gathered first. The content stream is not closed here.
            IOUtils.copy(content, os);
        }
        catch(CMSParsingException ex)
        {
            // Input that cannot be parsed as CMS signed data is reported as
            // UNI_ETSI_SIGNATURE_NOT_SIGNED. The parsing exception is logged but not attached to
            // the thrown exception.
            logger.error("Błąd podczas wczytywania podpisu", ex);
            throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED); 
        }
    }
    
    /**
     * Zwraca aktualnie ustawioną politykę podpisu.
     * @return polityka podpisu, null jesli nie ustawiona.
     */
    @Override
    public byte[] getSignaturePolicy()
    {
        // Returns the same array reference that was stored by setSignaturePolicy(byte[]), not a
        // copy. It is null while the default policies are in use.
        return this.signaturePolicyBytes;
    }
    
    /**
     * Zwraca typ sygnatury ("taging").
     * @param sign podpis, który ma zostać przebadany
     * @return TaggingMode (Explicit lub Implicit).
     * @throws IOException jeśli wystąpił błąd
     * @throws SignatureException2 jesli podpis nie posiada poprawnej struktury podpisu
     */
    @Override
    public TaggingMode getSignatureType(InputStream sign) throws IOException, SignatureException2
    {
        // A null stream is rejected before parsing. Any stream that parses is classed as IMPLICIT
        // or, in every other mode, as EXPLICIT.
        if(null == sign)
        { throw new IllegalArgumentException("signature is null"); }

        try
        {
            SignedDataStream sds = new SignedDataStream(new ASN1InputStream(sign));
            // Only the IMPLICIT mode constant is tested. Any other mode reported by the parser
            // maps to TaggingMode.EXPLICIT.
            if(sds.getMode() == SignedDataStream.IMPLICIT)
            { return TaggingMode.IMPLICIT; }
            
            return TaggingMode.EXPLICIT;
        }
        catch(CMSParsingException ex)
        {
            logger.error("Błąd podczas wczytywania podpisu", ex);
            // Parse failures are reported with the same code as in getContent, so callers cannot
            // tell the two methods apart by the error code.
            throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED); 
        }
    }

    /**
     * Returns the default policy for the requested mode. The policy is parsed from its classpath
     * resource on the first call for that mode, and the static cache is returned on every later
     * call.
     */
    private SignPolicyHash loadPolicy(boolean qualified) throws IOException, SignatureException2
    {
        // The caches are static, so the lock is on the class rather than the instance. This makes
        // the check-then-assign atomic, so each cache is parsed and assigned at most once even
        // when several threads ask for it concurrently.
        synchronized(CmsSignatureService.class) {
        SignPolicyHash policy = null;
        ASN1 polDer = null;
        if(true == qualified)
        {
            if(qualifiedPolicyCache == null)
            {
                // The policy resource is looked up through the class loader, so the path is
                // relative to the classpath root and has no leading slash.
                InputStream is = this.getClass().getClassLoader().getResourceAsStream("policy/default_signing_qualified.spol");

                try
                {
                    // The DER content is parsed and wrapped in a SignPolicyHash. The cache is
                    // assigned only after both steps succeed, so a failure leaves it null and the
                    // next call tries again.
                    polDer = new ASN1(is);
                    qualifiedPolicyCache = new SignPolicyHash(polDer.toASN1Object());
                }
                catch(CodingException ex)
                {
                    logger.error("Błąd podczas ustawiania polityki podpisu", ex);
                    // A DER decoding error becomes UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED. An
                    // IOException from reading the resource is not caught and propagates through
                    // the declared throws clause.
                    throw new SignatureException2(ErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
                }
                finally
                {
                    // Runs on success and on failure, so the resource stream is always released,
                    // even when parsing throws.
                    IOUtils.closeQuietly(is);
                }
            }

            // Either cache can hold a policy while the other is still null, because each is filled
            // only when its own mode is first requested.
            policy = qualifiedPolicyCache;
        }
        else
        {
            if(policyCache == null)
            {
                InputStream is = this.getClass().getClassLoader().getResourceAsStream("policy/default_signing.spol");

                try
                {
                    polDer = new ASN1(is);
                    policyCache = new SignPolicyHash(polDer.toASN1Object());
                }
                catch(CodingException ex)
                {
                    logger.error("Błąd podczas ustawiania polityki podpisu", ex);
                    throw new SignatureException2(ErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
                }
                finally
                {
                    IOUtils.closeQuietly(is);
                }
            }

            policy = policyCache;
        }
        // Guarded by the debug check, so the policy URL and identifier are looked up only when
        // debug output is enabled.
        if(logger.isDebugEnabled())
        { logger.debug("Ustawiono politykę podpisu: " + RevocationRequirements.getPolicyURL(policy) + " (" + policy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")"); }
        
        return policy;
        }
    }
    
    /**
     * Ustawia politykę podpisu, która będzie stosowana do kolejnych, tworzonych sygnatur.<br/>
     * <b>Uwaga:</b> Jeśli nie ustawiono polityki podpisu to będzie zastosowana polityka domyślna - platformy.<br/>
     * <b>Uwaga:</b> podanie dla parametru wartości null spowoduje anulowanie ustawień i do kolejnych podpisywań będzie zastosowana polityka domyślna!
     * @param policy obiekt klasy <code>byte[]</code> zawierający politykę podpisu, lub null.
     * @throws SignatureException2 jeśli podana polityka podpisu nie jest poprawna
     */
    @Override
    public void setSignaturePolicy(byte[] policy) throws SignatureException2
    {
        // Passing null clears both fields, and later signing falls back to the cached defaults
        // from loadPolicy.
        if(null == policy)
        {
            signaturePolicy = null;
            signaturePolicyBytes = null;
        }
        else
        {
            ASN1 polDer;
            try
            {
                // The bytes are parsed before any field is changed. Invalid input throws from this
                // point on and leaves the previous policy and bytes exactly as they were.
                polDer = new ASN1(policy);
                this.signaturePolicy = new SignPolicyHash(polDer.toASN1Object());
                // The array is kept by reference. If the caller later changes it,
                // getSignaturePolicy returns the changed bytes while signaturePolicy keeps the
                // policy parsed here.
                this.signaturePolicyBytes = policy;
                if(logger.isDebugEnabled())
                { logger.debug("Ustawiono politykę podpisu: " + RevocationRequirements.getPolicyURL(this.signaturePolicy) + " (" + this.signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")"); }
            }
            catch(CodingException ex)
            {
                logger.error("Błąd podczas ustawiania polityki podpisu", ex);
                // Parse errors are logged with their cause, but only the error code is passed on
                // to the caller.
                throw new SignatureException2(ErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
            }
        }
    }
    
    /**
     * Ustawia politykę podpisu, która będzie stosowana do kolejnych, tworzonych sygnatur.<br/>
     * <b>Uwaga:</b> Jeśli nie ustawiono polityki podpisu to będzie zastosowana polityka domyślna - platformy.<br/>
     * <b>Uwaga:</b> podanie dla parametru wartości null spowoduje anulowanie ustawień i do kolejnych podpisywań będzie zastosowana polityka domyślna!
     * @param policy kontener zawierający politykę podpisu, lub null.
     * @throws IOException jeśli wystąpił błąd
     * @throws SignatureException2 jeśli podana polityka podpisu nie jest poprawna
     */
    @Override @lombok.SneakyThrows(java.io.IOException.class)
    public void setSignaturePolicy(InputStream policy) throws SignatureException2
    {
        // Reading a null stream clears the policy, just as the byte[] overload does with null.
        if(null == policy)
        {
            signaturePolicy = null;
            signaturePolicyBytes = null;
        }
        else
        {
            // Reads the whole policy into memory and then reuses the byte[] overload, so parsing
            // and error handling are the same for both. The SneakyThrows annotation lets an
            // IOException from the copy escape although it is not declared, and the input stream
            // is not closed here.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(policy, baos);
            setSignaturePolicy(baos.toByteArray());
        }
    }
    
    /**
     * Creates a new non-qualified signature over the content read from is. The TaggingMode chooses
     * whether the content is embedded in the output.
     */
    @Override
    public void sign(InputStream is, X509Certificate cert,  PrivateKey signingKey, TaggingMode taging, OutputStream os) throws IOException, CodedException
    {
        if(null == is)
        { throw new IllegalArgumentException("is is null"); }
        if(null == cert)
        { throw new IllegalArgumentException("cert is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }
        // Here a null private key is rejected with its own message before the key-pair check. The
        // other signing methods in this class go straight to the pair check.
        if(null == signingKey)
        { throw new IllegalArgumentException("privateKey is null"); }
        if(!KeyPairUtils.isKeyPair(signingKey, cert.getPublicKey()))
        { throw new IllegalArgumentException("Signing key and certificate public key are not pair"); }

        try
        {
            SignPolicyHash policy = null;
            if(signaturePolicy != null)
            { policy = signaturePolicy; }
            else
            { policy = loadPolicy(false); }
            
            if(!CertificateValidator.isForDigitalSignature(cert))
            { throw new SignatureException2(ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateStrings.getSubjectAndSerialNumberString(cert)); }
            
            // Converts TaggingMode into the IAIK mode constant. EXPLICIT maps to
            // SignedDataStream.EXPLICIT and anything else stays IMPLICIT. The equals call is made
            // on taging, so taging must not be null.
            int tagingMode = SignedDataStream.IMPLICIT;
            if(taging.equals(TaggingMode.EXPLICIT)) {
                tagingMode = SignedDataStream.EXPLICIT;
            }

            Signer signer = new Signer();            
            // The value false selects non-qualified signing. The chosen tagging mode and the
            // properties go into the same createSignature call.
            signer.createSignature(is, cert, signingKey, tagingMode, policy, false, signProperties, os);
            
        }
        catch(CMSException ex)
        {
            // createSignature can throw more checked exceptions than addSignature can. All seven
            // handlers here wrap them in the same way, with EXTERNAL_EXCEPTION and the exception
            // class name.
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(InvalidKeyException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(NoSuchProviderException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(KeyStoreException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(CodingException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(CertificateException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * The qualified counterpart of sign. It falls back to the qualified default policy and uses
     * the qualified-path check instead of the key-usage check.
     */
    @Override
    public void signQualified(InputStream is, X509Certificate cert,  PrivateKey signingKey, TaggingMode taging, OutputStream os) throws IOException, CodedException
    {
        if(null == is)
        { throw new IllegalArgumentException("data is null"); }
        if(null == cert)
        { throw new IllegalArgumentException("cert is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }
        if(!KeyPairUtils.isKeyPair(signingKey, cert.getPublicKey()))
        { throw new IllegalArgumentException("Signing key and certificate public key are not pair"); }
        
        try
        {
            SignPolicyHash policy = null;
            if(signaturePolicy != null)
            { policy = signaturePolicy; }
            else
            { policy = loadPolicy(true); }

            CertificateValidator.checkIsInQualifiedPath(cert);
            
            // Tagging is mapped the same way as in sign, so a null taging fails here with
            // NullPointerException after the path check has run.
            int tagingMode = SignedDataStream.IMPLICIT;
            if(taging.equals(TaggingMode.EXPLICIT)) {
                tagingMode = SignedDataStream.EXPLICIT;
            }

            Signer signer = new Signer();
            // The value true selects qualified signing.
            signer.createSignature(is, cert, signingKey, tagingMode, policy, true, signProperties, os);
            
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(InvalidKeyException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(NoSuchProviderException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(KeyStoreException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(CodingException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(CertificateException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas podpisywania", ex);
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * Checks integrity without writing the content anywhere, by passing a null output stream to
     * the three-stream overload.
     */
    @Override
    public void validate(final InputStream signature, InputStream restoredData) throws IOException, SignatureException2
    {
        validate(signature, restoredData, (OutputStream)null);
    }

    /**
     * Checks integrity only, with no output stream. The previous-signature digest is passed on to
     * the verifier, and the content is not copied.
     */
    @Override
    public void validate(InputStream signature, String previousSignatureDigest, InputStream restoredData) throws IOException, SignatureException2
    {
        if(null == signature)
        { throw new IllegalArgumentException("signature is null"); }

        try
        {
            // The output stream passed is null, so verify writes no content. The digest string is
            // passed as given and may be null.
            new SignedDataVerifier().verify(signature, restoredData, (OutputStream)null, previousSignatureDigest);
        }
        catch(CMSParsingException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(CodingException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        } catch (CodedException ex) {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            // A CodedException from the verifier is wrapped without a new error code. The library
            // exceptions above, by contrast, all get UNI_ETSI_SIGNATURE_VERIFICATION_ERROR.
            throw new SignatureException2(ex);
        }
    }

    /**
     * Checks integrity and passes originalData to the verifier as its output stream. No
     * previous-signature digest is given.
     */
    @Override
    public void validate(InputStream signature, InputStream restoredData, OutputStream originalData) throws IOException, SignatureException2
    {
        if(null == signature)
        { throw new IllegalArgumentException("signature is null"); }

        try
        {
            new SignedDataVerifier().verify(signature, restoredData, originalData, null);
        }
        catch(CMSParsingException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(CodingException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(SignatureException2 ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            // Rethrown unchanged, so the code set by the verifier is kept rather than replaced by
            // UNI_ETSI_SIGNATURE_VERIFICATION_ERROR.
            throw ex;            
        }
        catch(CodedException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            // Any other coded failure is wrapped with the generic verification-error code, and the
            // original is kept as the cause.
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
    }
    
    @Override
    public void verify(InputStream signature, InputStream restoredData, SignatureFormat vdf, OutputStream os) throws IOException, CodedException
    {
        // Delegates with a null td, so no extra verification output is requested.
        verify(signature, restoredData, vdf, os, (OutputStream) null);
    }

    /**
     * @inheritDoc
     */
    @Override 
    public void verify(InputStream signature, String previousSignatureDigest, InputStream restoredData, SignatureFormat vdf, OutputStream os) throws IOException, CodedException
    {
        // Delegates straight to verifyInternal with the digest and a null td. Unlike the other
        // overloads, it does not pass through the five-stream verify.
        verifyInternal(signature, previousSignatureDigest, restoredData, vdf, os, (OutputStream) null);
    }
    
    @Override
    public void verify(final InputStream signature, final InputStream restoredData, final SignatureFormat vdf, final OutputStream os, final OutputStream td) throws IOException, CodedException {
       verifyInternal(signature, null, restoredData, vdf, os, td);
    }
    
    /**
     * Non-qualified verification that produces validation data in format vdf on os. All three
     * public non-qualified verify overloads end here.
     */
    public void verifyInternal(final InputStream signature, String prevSignatureDigest, final InputStream restoredData, final SignatureFormat vdf, final OutputStream os, final OutputStream td) throws IOException, CodedException
    {
        if(null == signature)
        { throw new IllegalArgumentException("signature is null"); }
        // Only signature, vdf and os are required. restoredData, td and prevSignatureDigest are
        // passed to the verifier as given and may be null.
        if(null == vdf)
        { throw new IllegalArgumentException("validationDataFormat is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }

        try
        {
            // The value false selects non-qualified verification, and the current verifyProperties
            // are read at this moment.
            new SignedDataVerifier().verifyWithFormat(signature, restoredData, vdf, false, verifyProperties, os, td, prevSignatureDigest);
        }
        catch(CMSParsingException ex)
        {
            logger.error("Błąd podczas weryfikacji podpisu", ex);
            // The handled exceptions all map to UNI_ETSI_SIGNATURE_VERIFICATION_ERROR, with the
            // cause kept. A CodedException from verifyWithFormat is not caught and reaches the
            // caller unchanged.
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas weryfikacji podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas weryfikacji podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(CertificateExpiredException ex)
        {
            logger.error("Błąd podczas weryfikacji podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
    }
    
    @Override
    public void verifyQualified(final InputStream signature, InputStream restoredData, final SignatureFormat vdf, final OutputStream os) throws IOException, CodedException
    {
        // Chains to the six-argument overload with no previous digest and no td.
        verifyQualified(signature, null, restoredData, vdf, os, (OutputStream) null);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void verifyQualified(final InputStream signature, String previousSignatureDigest, InputStream restoredData, final SignatureFormat vdf, final OutputStream os) throws IOException, CodedException
    {
        verifyQualified(signature, previousSignatureDigest, restoredData, vdf, os, (OutputStream) null);
    }
    
    /**
     * Qualified verification, the target of every qualified overload. It checks the same arguments
     * as verifyInternal.
     */
    @Override
    public void verifyQualified(InputStream signature, String previousSignatureDigest, InputStream restoredData, SignatureFormat vdf, OutputStream os, OutputStream td) throws IOException, CodedException
    {
        if(null == signature)
        { throw new IllegalArgumentException("signature is null"); }
        if(null == vdf)
        { throw new IllegalArgumentException("validationDataFormat is null"); }
        if(null == os)
        { throw new IllegalArgumentException("os is null"); }

        try
        {
            // The value true selects qualified verification. Apart from that flag and the log
            // message, this call is the same as the one in verifyInternal.
            new SignedDataVerifier().verifyWithFormat(signature, restoredData, vdf, true, verifyProperties, os, td, previousSignatureDigest);
        }
        catch(CMSParsingException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(NoSuchAlgorithmException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
        catch(CertificateExpiredException ex)
        {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new SignatureException2(ex, ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
    }
    
    @Override
    public void verifyQualified(final InputStream signature, final InputStream restoredData, final SignatureFormat vdf, final OutputStream os, final OutputStream td) throws IOException, CodedException {
       // Chains to the six-argument overload with a null previous digest.
       verifyQualified(signature, null, restoredData, vdf, os, td);
    }

    @Override
    public List<SignatureInfo> getSignatures(InputStream signature) throws IOException, CodedException
    {
        if(null == signature)
        { throw new IllegalArgumentException("signature is null"); }
        
        SignatureList signatureList = new SignatureList();
        try
        {
            // Returns the list produced by readSignatures directly. The local signatureList
            // declared above plays no part in the result.
            return new SignedDataVerifier().readSignatures(signature);
        }
        catch(CodingException ex)
        {
            logger.error("Błąd podczas tworzenia drzewa sygnatur", ex);
            // A coding error becomes a plain IOException that carries only the message, because
            // IOException(String) does not keep the cause. A CMS error is wrapped in a
            // CodedException instead.
            throw new IOException(ex.getMessage());
        }
        catch(CMSException ex)
        {
            logger.error("Błąd podczas tworzenia drzewa sygnatur", ex);
            throw new CodedException(ex);
        }
    }

    /**
     * @inheritDoc 
     */
    @Override
    public void setSignProperties(SigningProperties signProperties) {
        // Stored by reference, so later changes to the caller's object affect every later signing
        // call made on this instance.
        this.signProperties = signProperties;
    }
    
    /**
     * @inheritDoc 
     */
    @Override
    public SigningProperties getSignProperties() {
        return signProperties;
    }
    
    /**
     * @inheritDoc 
     */
    @Override
    public VerificationProperties getVerifyProperties() {
        return verifyProperties;
    }
    
    /**
     * @inheritDoc 
     */
    @Override
    public void setVerifyProperties(VerificationProperties verifyProperties) {
        // Stored by reference, like the signing properties, and read on each later format-based
        // verification.
        this.verifyProperties = verifyProperties;
    }
    
    /**
     * @inheritDoc 
     */
    @Override
    public void checkDataAndSignature(InputStream signature, InputStream document) throws IOException, CodedException
    {
        // Both streams are required. The comparison itself is delegated to
        // CadesUtils.checkContentDigest.
        if(null == signature)
        { throw new IllegalArgumentException("signature is null"); }
        if(null == document)
        { throw new IllegalArgumentException("document is null"); }
        try
        {
            CadesUtils.checkContentDigest(signature, document);
        }
        catch(NoSuchAlgorithmException ex)
        {
            // Only NoSuchAlgorithmException is wrapped here. IOException and CodedException from
            // the check reach the caller as they are.
            throw new CodedException(ex);
        }
    }

}
