/*
 * Contract for checking X.509 certificates and certification paths. Overloads start either from a
 * single certificate or from a CertificationPath and take separate revocation modes for OCSP and
 * CRL plus a validation and an evaluation date. Some add caller-supplied root CA certificates,
 * CRLs and OCSP responses; the OnGivenData group also takes a reference date and has variants with
 * one Collection per kind instead of a List of Collections. Declared checked exceptions differ
 * between overloads, so switching overloads can change what the caller must catch or declare.
 */
package pl.pelritec.procertum.verification;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.exception.CodedException;

public interface CertPathVerifier {

    /**
     * Takes only a certificate and a reference date, with no revocation modes.
     */
    void verifyCertificateSignature(X509Certificate certificate, Date referenceDate)
        throws CertificateEncodingException, CodedException;

    /**
     * Has one revocation mode, named for CRL checks, and no OCSP mode, unlike the path methods.
     */
    void verifyCertificate(X509Certificate certificate, RevocationCheckMode mainChecksCRL,
                           Date validationDate, Date evaluationDate)
        throws IOException, CertificateException, CodedException;

    /**
     * Declares the widest set of checked exceptions among the certificate-based overloads,
     * including provider, key, signature and key store failures.
     */
    void verifyCertificationPath(X509Certificate certificate, RevocationCheckMode mainChecksOCSP,
                                 RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate)
        throws IOException, CertificateException, CodedException, NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.InvalidKeyException, java.security.SignatureException, java.security.KeyStoreException;

    /**
     * Like the previous overload but with caller-supplied root CA certificates, CRL collections
     * and OCSP response collections, each passed as a List; its declared exceptions narrow to
     * IOException, CertificateException and CodedException.
     */
    void verifyCertificationPath(X509Certificate certificate, RevocationCheckMode mainChecksOCSP,
                                 RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate,
                                 List<X509Certificate> rootCACertificates, List<Collection<X509CRL>> crlCollections,
                                 List<Collection<byte[]>> ocspResponseCollections) throws IOException, CertificateException, CodedException;

    /**
     * Starts from an already built CertificationPath and supplies no extra root certificates, CRLs
     * or OCSP responses.
     */
    void verifyCertificationPath(CertificationPath certificationPath, RevocationCheckMode mainChecksOCSP,
                                 RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate)
        throws IOException, CertificateException, CodedException;

    /**
     * Adds CRL and OCSP response collections to the path-based form but, unlike the next overload,
     * no root CA certificates.
     */
    void verifyCertificationPath(CertificationPath certificationPath, RevocationCheckMode mainChecksOCSP,
                                 RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate,
                                 List<Collection<X509CRL>> crlCollections, List<Collection<byte[]>> ocspResponseCollections)
        throws IOException, CertificateException, CodedException;

    /**
     * Path-based form with root CA certificates, CRLs and OCSP responses; it also declares
     * NoSuchAlgorithmException, NoSuchProviderException and InvalidKeyException.
     */
    void verifyCertificationPath(CertificationPath certificationPath, RevocationCheckMode mainChecksOCSP,
                                 RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate,
                                 List<X509Certificate> rootCACertificates, List<Collection<X509CRL>> crlCollections,
                                 List<Collection<byte[]>> ocspResponseCollections) throws IOException, CertificateException, CodedException, NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.InvalidKeyException;

    /**
     * The OnGivenData forms take a reference date in addition to the validation and evaluation
     * dates and declare NoSuchAlgorithmException in place of IOException.
     */
    void verifyCertificationPathOnGivenData(X509Certificate certificate, RevocationCheckMode mainChecksOCSP,
                                            RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate, Date referenceDate,
                                            List<X509Certificate> rootCACertificates, List<Collection<X509CRL>> crlCollections,
                                            List<Collection<byte[]>> ocspResponseCollections) throws NoSuchAlgorithmException, CertificateException, CodedException;

    void verifyCertificationPathOnGivenData(CertificationPath certificationPath, RevocationCheckMode mainChecksOCSP,
                                            RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate, Date referenceDate,
                                            List<X509Certificate> rootCACertificates, List<Collection<X509CRL>> crlCollections,
                                            List<Collection<byte[]>> ocspResponseCollections) throws NoSuchAlgorithmException, CertificateException, CodedException;

    /**
     * Same as the List-based certificate form above, but with a single Collection each for root
     * certificates, CRLs and OCSP responses.
     */
    void verifyCertificationPathOnGivenData(X509Certificate certificate, RevocationCheckMode mainChecksOCSP,
                                            RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate, Date referenceDate,
                                            Collection<X509Certificate> rootCACertificates, Collection<X509CRL> crlCollection,
                                            Collection<byte[]> ocspResponseCollection) throws NoSuchAlgorithmException, CertificateException, CodedException;

    /**
     * Collection-based path form; within the OnGivenData group only this one also declares
     * provider, key, signature and key store exceptions.
     */
    void verifyCertificationPathOnGivenData(CertificationPath certificationPath, RevocationCheckMode mainChecksOCSP,
                                            RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate, Date referenceDate,
                                            Collection<X509Certificate> rootCACertificates, Collection<X509CRL> crlCollection,
                                            Collection<byte[]> ocspResponseCollection) throws NoSuchAlgorithmException, CertificateException, CodedException, java.security.NoSuchProviderException, java.security.InvalidKeyException, java.security.SignatureException, java.security.KeyStoreException;

    /**
     * The Ext forms take the same parameters as the List-based verifyCertificationPath overloads
     * that include root CA certificates.
     */
    void verifyCertificationPathExt(X509Certificate certificate, RevocationCheckMode mainChecksOCSP,
                                    RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate,
                                    List<X509Certificate> rootCACertificates, List<Collection<X509CRL>> crlCollections,
                                    List<Collection<byte[]>> ocspResponseCollections) throws IOException, CertificateException, CodedException;

    void verifyCertificationPathExt(CertificationPath certificationPath, RevocationCheckMode mainChecksOCSP,
                                    RevocationCheckMode mainChecksCRL, Date validationDate, Date evaluationDate,
                                    List<X509Certificate> rootCACertificates, List<Collection<X509CRL>> crlCollections,
                                    List<Collection<byte[]>> ocspResponseCollections) throws IOException, CertificateException, CodedException;
}
