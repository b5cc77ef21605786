/*
 * Verifies X.509 certificates and whole certification paths, throwing a coded exception on the
 * first failed check and returning normally on success. A public entry point rejects null
 * arguments, gets a path from the certificate store or from caller-supplied certificates, and
 * requires the path to be complete. It then checks unsupported critical extensions and the
 * validity period of every path certificate, and checks revocation through CRL and/or OCSP as
 * chosen by a RevocationCheckMode (one mode for CA certificates, one for end certificates). The
 * plain family fetches status and can collect the fetched CRLs and OCSP responses. The Ext family
 * works on parallel lists indexed per certificate, and the OnGivenData family passes the caller's
 * data and valsVerDate to the checkers. The CRL and OCSP checkers are created lazily on first use
 * and then reused.
 */
package pl.pelritec.procertum.verification;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.crl.CrlException;
import pl.pelritec.procertum.crl.CrlVerificationException;
import pl.pelritec.procertum.crl.CrlVerifier;
import pl.pelritec.procertum.crl.CrlVerifierProvider;
import pl.pelritec.procertum.crl.RevocationReason;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.CumulativeExceptionRegister;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.exception.ExceptionRegister;
import pl.pelritec.procertum.ocsp.OcspChecker;
import pl.pelritec.procertum.ocsp.OcspChecker.OcspStatus;
import pl.pelritec.procertum.ocsp.OcspCheckerFactory;
import pl.pelritec.procertum.ocsp.OcspException;
import pl.pelritec.procertum.util.crl.CrlFormatter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.ocsp.OcspUtils;

/**
 * Weryfikacja certyfikatów i list CRL.
 * @see CertPathVerifier
 */
class CertificateVerifier implements CertPathVerifier
{

  private final static Logger logger = LoggerFactory.getLogger(CertificateVerifier.class);

  /**
   * Store used for three lookups: building a path for a certificate, building a path from a given
   * collection, and finding a certificate's issuer; obtained once when the verifier is created.
   */
  private final CertificateStore pathBuilder = CertificateStoreFactory.getInstance();

  // sluza do sprawdzania statusu certyfikatow OCSP i CRL
  private static CrlVerifier crlChecker = null;
  /**
   * Created by initOcspChecker on the first OCSP check and kept for this verifier instance only;
   * the CRL checker declared above is static, so all instances share one.
   */
  private OcspChecker ocspChecker = null;

  /**
   * Checks a single certificate: expiry, critical extensions and the presence of an issuer in the
   * store first, then revocation with endCertRevReq, even when the certificate is a CA. date and
   * currentDate may be null.
   */
  @Override
  public void verifyCertificate(X509Certificate cert, RevocationCheckMode endCertRevReq, Date date, Date currentDate) throws IOException, CertificateException, CodedException {
    if(null == cert || null == endCertRevReq) {
      throw new IllegalArgumentException("cert or endCertRevReq is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; date: " + date + ")");

    // Revocation is checked only after the certificate has passed the validity and issuer checks,
    // so a status query is never made for an expired or orphan certificate.
    verifyCertificateSignature(cert, date);

    // The two null collections mean that no fetched CRLs or OCSP responses are kept. date is still
    // the caller's value here, because replacing null with the current time inside
    // verifyCertificateSignature only changes that method's own parameter.
    checkCertificateStatus(cert, date, currentDate, endCertRevReq, null, null);
  }

  /**
   * Runs three checks in a fixed order: unsupported critical extensions, validity at the given
   * date, and an issuer in the store. Each failure ends the method with its own coded exception,
   * so the first problem found is the one reported.
   */
  @Override
  public void verifyCertificateSignature(X509Certificate aCertificate, Date date) throws CertificateEncodingException, CodedException
  {
    if (null == aCertificate) {
      throw new IllegalArgumentException("cert is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja podpisu certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(aCertificate) + "; date: " + date + ")");

    CriticalExtensionChecker.checkUnsupportedCriticalExceptions(aCertificate);

    try {
      // A null date means now; the replacement is local to this method and does not reach the
      // caller.
      if(null == date) {
        date = new Date();
      }
      // checkValidity signals failure through two distinct exception types, which are mapped below
      // to CERTIFICATE_EXPIRED and CERTIFICATE_NOT_YET_VALID with the subject and serial number as
      // detail; the original exception is kept as cause.
      aCertificate.checkValidity(date);
    } catch(CertificateExpiredException e) {
      if(logger.isDebugEnabled()) logger.debug("Przeterminowany certyfikat ", e);
      throw new CertPathProcessingException(e, ErrorCode.CERTIFICATE_EXPIRED, CertificateStrings.getSubjectAndSerialNumberString(aCertificate));
    } catch(CertificateNotYetValidException e) {
      if(logger.isDebugEnabled()) logger.debug("Certyfikat jeszcze nieważny", e);
      throw new CertPathProcessingException(e, ErrorCode.CERTIFICATE_NOT_YET_VALID, CertificateStrings.getSubjectAndSerialNumberString(aCertificate));
    }

    // The lookup accepts only an issuer in the store whose key verifies the certificate's signature.
    if (null == pathBuilder.getIssuerCertificate(aCertificate)) {
      if(logger.isDebugEnabled()) logger.debug("Nie znaleziono certyfikatu wystawcy (cert:" + CertificateStrings.getSubjectAndSerialNumberString(aCertificate) + ")");
      throw new CertPathException(ErrorCode.UNI_X509_ISSUER_NOT_FOUND, CertificateStrings.getSubjectAndSerialNumberString(aCertificate));
    }
  }

  /**
   * Builds the path from the store and verifies it without collecting revocation data; an
   * incomplete path from the store is rejected by the delegate with UNI_X509_INCOMPLETE_CERT_PATH.
   */
  @Override
  public void verifyCertificationPath(X509Certificate cert, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date currentDate) throws IOException, CertificateException, CodedException {

    if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + ")");

    CertificationPath certPath = pathBuilder.getCertificationPath(cert);

    verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, currentDate);

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + ")");
  }

  /**
   * Same verification, but it also returns the path in issuers and the fetched CRLs and OCSP
   * responses in crlVals and ocspVals. Any of the three output lists may be null and is then not
   * filled.
   */
  @Override
  public void verifyCertificationPath(X509Certificate cert, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date currentDate, List<X509Certificate> issuers, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateException, CodedException {
    if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; issuers: " + CertificateStrings.getSubjectAndSerialNumberString(issuers) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    // The outputs are cleared first so they describe only this call, not data left over from a
    // previous one.
    if(issuers != null) issuers.clear();
    if(crlVals != null) crlVals.clear();
    if(ocspVals != null) ocspVals.clear();

    CertificationPath certPath = pathBuilder.getCertificationPath(cert);

    // crlVals and ocspVals get one collection per checked path certificate, in path order. The
    // certificate equal to the path's root is skipped, so when the root is part of the path these
    // two lists are one entry shorter than issuers.
    verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, currentDate, crlVals, ocspVals);

    // issuers is filled only after verification succeeds. If a check throws, issuers stays empty,
    // while crlVals and ocspVals keep the entries already added for the certificates checked
    // before the failure.
    Vector<X509Certificate> path = certPath.getPath();
    if(null != issuers) {
      issuers.addAll(path);
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; issuers: " + CertificateStrings.getSubjectAndSerialNumberString(issuers) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");
  }

  /**
   * Ext variant on caller-owned parallel lists: index i of crlVals and ocspVals holds the CRLs and
   * OCSP responses for certVals[i]. A non-empty slot counts as data already present, and the
   * online check for that certificate and source is skipped.
   */
  @Override
  public void verifyCertificationPathExt(X509Certificate cert, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date currentDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateException, CodedException {
    if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; issuers: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    // The revocation checks find a certificate's slot through certVals.indexOf and then read
    // crlVals and ocspVals at that index, so the three lists must line up. Example: certVals [A,
    // B] with crlVals [[crlA]] would make B's CRL lookup read index 1 of a one-element list.
    if(certVals.size() != crlVals.size() || certVals.size() != ocspVals.size()) {
      throw new IllegalArgumentException("certVals, crlVals and ocspVals are not the same size");
    }

    CertificationPath certPath = pathBuilder.getCertificationPath(cert);

    verifyCertificationPathExt(certPath, endCertRevReq, caCertsRevReq, date, currentDate, certVals, crlVals, ocspVals);

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; issuers: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");
  }

  /**
   * Path-based Ext variant. It also makes sure every path certificate has a slot in the three
   * lists before checking it.
   */
  @Override
  public void verifyCertificationPathExt(CertificationPath certPath, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date currentDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateException, CodedException {
    if(null == certPath || null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("certPath, endCertRevReq or caCertsRevReq is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji (certPath: " + certPath + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    if (!certPath.isComplete()) {
      throw new CertPathException(ErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateStrings.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
    }

    Vector<X509Certificate> path = certPath.getPath();
    CriticalExtensionChecker.checkUnsupportedCriticalExtensions(path);

    // Appends each path certificate missing from certVals, together with fresh empty CRL and OCSP
    // slots, which keeps the lists aligned. Example: certVals [A] with data, and path [E, A, R],
    // gives certVals [A, E, R] and crlVals [[...], [], []]; membership uses equals.
    for(X509Certificate val : path) {
      if(!certVals.contains(val)){
        certVals.add(val);
        crlVals.add(new ArrayList<X509CRL>());
        ocspVals.add(new ArrayList<byte[]>());
      }
    }

    // Validity of every certificate is checked before any revocation query. The revocation step
    // then works only on the slots that are still empty.
    checkPathValidity(certPath, date);
    checkPathRevocationWithVals(certPath, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);


    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(certPath: " + certPath + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");
  }

  /**
   * Unlike checkPathRevocation, this loop does not skip the root, so every path certificate,
   * including the root, goes through the revocation check.
   */
  private void checkPathRevocationWithVals(CertificationPath path, Date date, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateException, CodedException {
    for(X509Certificate cert : path.getPath()) {
      checkCertificateRevocation(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
    }
  }

  /**
   * Selects the mode by whether the certificate is a CA. Both modes and all three lists are still
   * passed unchanged to the CRL and OCSP helpers, which pass them on to the checkers.
   */
  private void checkCertificateRevocation(X509Certificate cert, Date date, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateException, CodedException {
    RevocationCheckMode revReq = caCertsRevReq;
    if (!CertificateValidator.isCaCert(cert)) {
      revReq = endCertRevReq; // nie certyfikat CA - wiec KO
    }

    if(logger.isDebugEnabled()) logger.debug("Sprawdzanie statusu certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + "; revReq: " + revReq.toString() + ")");
    // bothCheck requires both CRL and OCSP to pass, CRL first. clrCheck and ocspCheck use one
    // source each, noCheck does nothing, and eitherCheck tries OCSP and falls back to CRL.
    switch (revReq)
    {
      case bothCheck:
        checkCrlRevocation(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
        checkOcspRevocation(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
        break;
      case clrCheck:
        checkCrlRevocation(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
        break;
      // OCSP is tried first. A CertPathProcessingException other than no-status or unknown-status
      // (for example revoked) propagates at once, so a revoked answer from OCSP is never
      // overridden by CRL. Any other exception is recorded in the register and the check falls
      // through to CRL.
      case eitherCheck:
        ExceptionRegister<Exception> exceptionRegister = new CumulativeExceptionRegister<Exception>();

        try {
          checkOcspRevocation(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
          // Returns rather than breaks. The CRL block below also always returns or throws, so
          // control never falls into the noCheck case.
          return;
        } catch (CertPathProcessingException e) {
          if (   !ErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode())
              && !ErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()))
          {
            throw e;
          }
          exceptionRegister.register( e );
          logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
        } catch ( Exception e) {
          exceptionRegister.register( e );
          logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
        }

        try {
          checkCrlRevocation(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
          return;
        } catch (CertPathProcessingException e) {
          // An undetermined CRL status after a failed OCSP attempt becomes
          // UNI_X509_STATUS_UNDETERMINED, whose message combines every recorded exception. A
          // definite CRL result, such as revoked or on hold, is rethrown as it is.
          if (ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())) {
            exceptionRegister.register( e );
            throw new CertPathProcessingException(ErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());
          }
          throw e;
        } catch ( Exception e) {
          exceptionRegister.register( e );
          throw new CertPathProcessingException(ErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());
        }
      case noCheck:
        break;
      case ocspCheck:
        checkOcspRevocation(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
        break;
      // Reached only by a mode value not listed above.
      default: {
        throw new UnsupportedOperationException(revReq.toString());
      }
    }

  }

  /**
   * Ext OCSP step: validates the arguments, finds the certificate's slot, and skips the query when
   * that slot already holds responses. Otherwise it maps the checker's status: GOOD passes,
   * UNKNOWN and no status become fallback-eligible codes, and anything else is treated as revoked.
   */
  private void checkOcspRevocation(X509Certificate cert, Date date, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateEncodingException, CodedException {
    if(logger.isDebugEnabled()) logger.debug("Weryfikacja certyfikatu na OCSP ze zwracaniem danych (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");

    if(null == cert) {
      throw new IllegalArgumentException("cert is null");
    }
    if(null == endCertRevReq) {
      throw new IllegalArgumentException("endCertRevReq is null");
    }
    if(null == caCertsRevReq) {
      throw new IllegalArgumentException("caCertsRevReq is null");
    }

    // All three lists must be non-empty and free of null elements. After
    // verifyCertificationPathExt has aligned them, every slot is a collection, possibly empty.
    if(null == certVals || certVals.isEmpty() || certVals.contains(null)) {
      throw new IllegalArgumentException("certVals is null, empty or contains null");
    }
    if(null == crlVals || crlVals.isEmpty() || crlVals.contains(null)){
      throw new IllegalArgumentException("crlVals is null, empty or contains null");
    }
    if(null == ocspVals || ocspVals.isEmpty() || ocspVals.contains(null)){
      throw new IllegalArgumentException("ocspVals is null, empty or contains null");
    }

    initOcspChecker();

    // indexOf compares with equals. -1 means the lists were not prepared for this certificate,
    // which is reported as an unchecked RuntimeException rather than a coded one.
    int index = certVals.indexOf(cert);
    if(-1 == index) {
      String msg = "Nie dodano wczesniej certyfikatu do certVals (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")";
      if(logger.isDebugEnabled()) logger.debug(msg);
      throw new RuntimeException(msg);
    }

    // A non-empty slot makes the method return normally without inspecting the stored response
    // bytes.
    if(false == ocspVals.get(index).isEmpty()) {
      if(logger.isDebugEnabled()) logger.debug("Dla podanego certyfikatu jest w ocspVals odp. OCSP więc nie sprawdzamy statusu na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
      return;
    }

    Throwable exception = null;

    // The checker gets the full parallel lists and both modes, not just this certificate's slot.
    OcspStatus status = ocspChecker.getOCSPStatusExt(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
    // A null status is reported as UNI_X509_OCSP_NO_STATUS_FOR_CERT, one of the two codes that
    // eitherCheck treats as a reason to fall back to CRL.
    if (null == status) {
      logger.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
      throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }

    // GOOD returns and UNKNOWN gets its own code; every other status value falls to the revoked
    // branch.
    switch (status)
    {
      case GOOD:
        if(logger.isDebugEnabled()) logger.debug("Certyfikat nie jest unieważniony na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        return;
      case UNKNOWN:
        if(logger.isDebugEnabled()) logger.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, CertificateStrings.getSubjectAndSerialNumberString(cert));
      default:
        if(logger.isDebugEnabled()) logger.debug("Certyfikat unieważniony na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_STATUS_REVOKED, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }
  }

  /**
   * Ext CRL step: finds the certificate's slot and skips the check when that slot already holds
   * CRLs. Otherwise it maps the checker's reason to a coded result. Unlike the OCSP step, it does
   * not validate the list arguments first.
   */
  private void checkCrlRevocation(X509Certificate cert, Date date, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException, CrlException, CertPathProcessingException {
    if(logger.isDebugEnabled()) logger.debug("Weryfikacja certyfikatu na CRL ze zwracaniem danych(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + date + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    initCrlChecker();

    int index = certVals.indexOf(cert);
    if(-1 == index) {
      String msg = "Nie dodano wczesniej certyfikatu do certVals (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")";
      if(logger.isDebugEnabled()) logger.debug(msg);
      throw new RuntimeException(msg);
    }

    if(false == crlVals.get(index).isEmpty()) {
      if(logger.isDebugEnabled()) logger.debug("Dla podanego certyfikatu jest w crlVals CRL więc nie sprawdzamy statusu na CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
      return;
    }

    try {
      RevocationReason reason = crlChecker.verifyCertificateExt(cert, date, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

      // UNREVOKED passes, UNDETERMINED and certificateHold get their own codes, and every other
      // reason is reported as revoked.
      switch (reason)
      {
        case UNREVOKED:
          if(logger.isDebugEnabled()) logger.debug("Certyfikat nie jest unieważniony na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          break;
        case UNDETERMINED:
          if(logger.isDebugEnabled()) logger.debug("Nieokreślony status certyfikatu na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateStrings.getSubjectAndSerialNumberString(cert));
        case certificateHold:
          if(logger.isDebugEnabled()) logger.debug("Certyfikatu na listach CRL ma status 'zawieszony' (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, CertificateStrings.getSubjectAndSerialNumberString(cert));
        default:
          if(logger.isDebugEnabled()) logger.debug("Certyfikat unieważniony na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_REVOKED, CertificateStrings.getSubjectAndSerialNumberString(cert));
      }
    }
    catch (CrlVerificationException e) {
      throw new CertPathProcessingException(e, ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }
  }

  /**
   * Delegates with null collections, so nothing fetched is kept.
   */
  @Override
  public void verifyCertificationPath(CertificationPath certPath, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date currentDate) throws IOException, CertificateException, CodedException
  {
    verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, currentDate, null, null);
  }

  /**
   * Core plain path check: completeness, critical extensions, validity, then revocation. crlVals
   * and ocspVals are appended to, not cleared; clearing is left to the caller.
   */
  @Override
  public void verifyCertificationPath(CertificationPath certPath, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date currentDate, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateException, CodedException {

    if(null == certPath || null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("certPath, endCertRevReq or caCertsRevReq is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji (certPath: " + certPath + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    if (!certPath.isComplete()) {
      throw new CertPathException(ErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateStrings.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
    }

    Vector<X509Certificate> path = certPath.getPath();
    CriticalExtensionChecker.checkUnsupportedCriticalExtensions(path);
    checkPathValidity(certPath, date);
    // Revocation comes last, so a status query is made only for a path whose certificates are all
    // within their validity period.
    checkPathRevocation(certPath, date, currentDate, endCertRevReq, caCertsRevReq, crlVals, ocspVals);

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(certPath: " + certPath + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + ")");
  }

  /**
   * Checks each path certificate except the root. Each one gets its own fresh collections, which
   * are appended to the output lists only after its check succeeds, so the entries stay in path
   * order.
   */
  private void checkPathRevocation(CertificationPath path, Date date, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateException, CodedException {

    for (X509Certificate cert : path.getPath()) {
      // The certificate equal to the path's root is logged as a trusted root and skipped, and no
      // CRL or OCSP entry is added for it.
      if (path.isComplete() && path.getRootCertificate().equals(cert)) {
        logger.info("Weryfikacja statusu certyfikatu: {} pominięta. Certyfikat jest zaufanym certyfikatem ROOT", CertificateStrings.getSubjectAndSerialNumberString(cert));
        continue;
      }
      //
      // certificateList - jesli podana referencja do listy
      //
      Collection<X509CRL> certificateLists = null;
      // A fresh collection per certificate keeps one certificate's CRLs separate from another's.
      // It stays null when the caller passed no output list, which tells the status helpers not to
      // collect.
      if(crlVals != null)
        certificateLists= new ArrayList<X509CRL>();

      Collection<byte[]> ocspResp = null;
      if(ocspVals != null){
        ocspResp= new ArrayList<byte[]>();
      }
      // End certificates use endCertRevReq and CA certificates use caCertsRevReq.
      if (!CertificateValidator.isCaCert(cert)) {
        checkCertificateStatus(cert, date, currentDate, endCertRevReq, certificateLists, ocspResp);
      } else {
        checkCertificateStatus(cert, date, currentDate, caCertsRevReq, certificateLists, ocspResp);
      }
      //
      // dodajemy listy crl, poza root ...
      //
      if(null != crlVals) {
        crlVals.add(certificateLists);
      }
      //
      // dodajemy ocsp, poza root
      //
      if(null != ocspVals) {
        ocspVals.add(ocspResp);
      }
    }
  }

  /**
   * Plain per-certificate status check with the same modes as checkCertificateRevocation. It calls
   * the checkers' plain API and lets them add fetched CRLs and OCSP responses to the given
   * collections, which may be null.
   */
  private void checkCertificateStatus(X509Certificate cert, Date date, Date currentDate, RevocationCheckMode revReq, Collection<X509CRL> crlVals, Collection<byte[]> ocspVals) throws IOException, CertificateException, CodedException {
    if(logger.isDebugEnabled()) logger.debug("Sprawdzanie statusu certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + "; revReq: " + revReq.toString() + ")");

    switch (revReq)
    {
      case bothCheck:
        checkCrlStatus(cert, date, currentDate, crlVals);
        checkOcspStatus(cert, date, currentDate, ocspVals);
        break;
      case clrCheck:
        checkCrlStatus(cert, date, currentDate, crlVals);
        break;
      // Same OCSP-then-CRL fallback as in the Ext variant. In addition, an OcspException coded
      // UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND is recorded without a warning log, while other OCSP
      // failures are logged. A successful OCSP check breaks out of the switch.
      case eitherCheck:
        ExceptionRegister<Exception> exceptionRegister = new CumulativeExceptionRegister<Exception>();
        try {
          checkOcspStatus(cert, date, currentDate, ocspVals);
          break;
        } catch (CertPathProcessingException e) {
          // sprawdzamy czy to faktycznie brak statusu, czy jakies
          // inne problemy. Jesli to czysty brak statusu to ok
          if (   !ErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode())
              && !ErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()))
          {
            throw e;
          }
          exceptionRegister.register( e );
          logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
        } catch ( OcspException e) {
          exceptionRegister.register( e );
          if (ErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND.equals(e.getErrorCode())) {
          } else {
            logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
          }
        } catch ( Exception e) {
          exceptionRegister.register( e );
          logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
        }

        // CRL is the fallback. Success returns, an undetermined result becomes
        // UNI_X509_STATUS_UNDETERMINED carrying all recorded messages, and a definite CRL result
        // is rethrown.
        try {
          checkCrlStatus(cert, date, currentDate, crlVals);
          return;
        } catch (CertPathProcessingException e) {
          if (ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())) {
            exceptionRegister.register( e );
            logger.error("Nie udało się zweryfikować certyfikatu na CRL", e);
            throw new CertPathProcessingException(ErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());
          }
          throw e;
        } catch ( Exception e) {
          exceptionRegister.register( e );
          logger.error("Nie udało się zweryfikować certyfikatu na CRL", e);
          throw new CertPathProcessingException(ErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());
        }
      case noCheck:
        break;
      case ocspCheck:
        checkOcspStatus(cert, date, currentDate, ocspVals);
        break;
      default: {
        throw new UnsupportedOperationException(revReq.toString());
      }
    }

  }

  /**
   * Queries OCSP for one certificate and maps the status the same way as the Ext step. When a
   * collection is given, the raw response is appended before the status is evaluated, so it is
   * kept even when the status then causes an exception.
   */
  private void checkOcspStatus(X509Certificate cert, Date date, Date currentDate, Collection<byte[]> ocspVals) throws IOException, CertificateEncodingException, CodedException {
    if(logger.isDebugEnabled()) logger.debug("Weryfikacja certyfikatu na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");

    Throwable exception = null;
    initOcspChecker();

    OcspStatus status = null;
    if(ocspVals != null) {
      // The checker writes the response into this stream. If nothing is written, toByteArray
      // yields an empty array, and that empty array is still appended.
      ByteArrayOutputStream ocspResp = new ByteArrayOutputStream();
      status = ocspChecker.getOCSPStatus(cert, date, currentDate, ocspResp);
      ocspVals.add(ocspResp.toByteArray());
    }
    else
      status = ocspChecker.getOCSPStatus(cert, date, currentDate, null);

    if (null == status) {
      logger.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
      throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }

    switch (status)
    {
      case GOOD:
        if(logger.isDebugEnabled()) logger.debug("Certyfikat nie jest unieważniony na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        return;
      case UNKNOWN:
        if(logger.isDebugEnabled()) logger.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, CertificateStrings.getSubjectAndSerialNumberString(cert));
      default:
        if(logger.isDebugEnabled()) logger.debug("Certyfikat unieważniony na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_STATUS_REVOKED, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }
  }


  /**
   * Synchronized on this instance, so concurrent first calls on one verifier create a single
   * checker; the factory is called at most once per instance.
   */
  private synchronized void initOcspChecker() {
    if (null == ocspChecker) {
      if(logger.isDebugEnabled()) logger.debug("Inicjalizacja uniOcsp w UniX509");
      ocspChecker = OcspCheckerFactory.getInstance();
    }
  }

  /**
   * Plain CRL check. The optional collection receives the CRLs used; reasons map as in the Ext
   * step, and a checker verification failure is logged and reported as undetermined.
   */
  private void checkCrlStatus(X509Certificate cert, Date date, Date currentDate, Collection<X509CRL> crlVals) throws CertificateException, CrlException, CertPathProcessingException {
    if(logger.isDebugEnabled()) logger.debug("Weryfikacja certyfikatu na CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");

    initCrlChecker();

    try {
      RevocationReason reason = crlChecker.verifyCertificate(cert, date, currentDate, crlVals);

      switch (reason)
      {
        case UNREVOKED:
          if(logger.isDebugEnabled()) logger.debug("Certyfikat nie jest unieważniony na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          break;
        case UNDETERMINED:
          if(logger.isDebugEnabled()) logger.debug("Nieokreślony status certyfikatu na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateStrings.getSubjectAndSerialNumberString(cert));
        case certificateHold:
          if(logger.isDebugEnabled()) logger.debug("Certyfikatu na listach CRL ma status 'zawieszony' (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, CertificateStrings.getSubjectAndSerialNumberString(cert));
        default:
          if(logger.isDebugEnabled()) logger.debug("Certyfikat unieważniony na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_REVOKED, CertificateStrings.getSubjectAndSerialNumberString(cert));
      }

    }
    catch (CrlVerificationException e) {
      logger.error("Nie udało się zweryfikować certyfikatu na CRL", e);
      throw new CertPathProcessingException(e, ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }

  }

  /**
   * Static and synchronized on the class, because the CRL checker is one static field shared by
   * every verifier; only the first call creates it.
   */
  private static synchronized void initCrlChecker() {
    if (null == crlChecker) {
      if(logger.isDebugEnabled()) logger.debug("Inicjalizacja uniCrl w UniX509");
      crlChecker = CrlVerifierProvider.getInstance();
    }
  }

  /**
   * Each path certificate must be valid at the given date, or now when it is null. The first
   * failing certificate in path order ends the check, and its coded exception carries no cause.
   */
  private void checkPathValidity(CertificationPath certPath, Date date) throws CertPathProcessingException {
    if(null == certPath) {
      throw new IllegalArgumentException("certPath is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Sprawdzanie daty ważności ścieżki certyfikacji (endCert: " + CertificateStrings.getSubjectAndSerialNumberString(certPath.getTargetCertificate()) + "; date: " + date + ")");

    Vector<X509Certificate> path = certPath.getPath();

    if(null == date) {
      date = new Date();
    }

    Iterator<X509Certificate> i = path.iterator();
    while (i.hasNext()) {
      X509Certificate cert = i.next();
      try {
        cert.checkValidity(date);
      } catch(CertificateNotYetValidException e) {
        String subjectString = CertificateStrings.getSubjectAndSerialNumberString(cert);
        if(logger.isDebugEnabled()) logger.debug("Certyfikat nie jest jeszcze ważny (cert: " + subjectString + ")");
        throw new CertPathProcessingException(ErrorCode.CERTIFICATE_NOT_YET_VALID, subjectString);
      } catch(CertificateExpiredException e) {
        String subjectString = CertificateStrings.getSubjectAndSerialNumberString(cert);
        if(logger.isDebugEnabled()) logger.debug("Certyfikat jest przeterminowany (cert: " + subjectString + ")");
        throw new CertPathProcessingException(ErrorCode.CERTIFICATE_EXPIRED, subjectString);
      }
    }
  }


  /**
   * Builds the path from certVals through the store's collection-based lookup and verifies it on
   * the supplied data. valsVerDate is passed on to the checkers alongside date.
   */
  @Override
  public void verifyCertificationPathOnGivenData(X509Certificate cert, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date valsVerDate, Date currentDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws NoSuchAlgorithmException, CertificateException, CodedException {
    if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji na podanych danych(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; valsVerDate: " + valsVerDate + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    CertificationPath certPath = pathBuilder.getCertificationPathFromCollection(certVals, cert);

    verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, date, valsVerDate, currentDate, certVals, crlVals, ocspVals);

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji na podanych danych zakończona pozytywnie(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; valsVerDate" + valsVerDate + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");
  }

  /**
   * Checks completeness, critical extensions and validity at date, then revocation on the supplied
   * lists. This variant neither checks the list sizes nor appends missing path certificates, so
   * the caller must supply aligned lists.
   */
  @Override
  public void verifyCertificationPathOnGivenData(CertificationPath certPath, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date valsVerDate, Date currentDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws NoSuchAlgorithmException, CertificateException, CodedException {
    if(null == certPath) {
      throw new IllegalArgumentException("certPath is null");
    }
    if(null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("endCertRevReq or caCertsRevReq is null");
    }

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji na podanych danych(certPath: " + certPath + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; valsVerDate: " + valsVerDate + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    if (!certPath.isComplete()) {
      throw new CertPathException(ErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateStrings.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
    }

    CriticalExtensionChecker.checkUnsupportedCriticalExtensions(certPath.getPath());
    checkPathValidity(certPath, date);
    checkPathRevocationOnGivenData(certPath, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

    if(logger.isDebugEnabled()) logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(certPath: " + certPath + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + ")");
  }


  /**
   * Every path certificate, the root included, gets a revocation check here.
   */
  private void checkPathRevocationOnGivenData(CertificationPath path, Date date, Date valsVerDate, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws NoSuchAlgorithmException, CertificateException, CodedException {
    for (X509Certificate cert : path.getPath()) {
      checkCertificateRevocationOnGivenData(cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
    }
  }

  /**
   * Selects the mode by CA status as the other variants do, then runs the OnGivenData helpers.
   */
  private void checkCertificateRevocationOnGivenData(X509Certificate cert, Date date, Date valsVerDate, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws NoSuchAlgorithmException, CertificateException, CodedException {
    if(logger.isDebugEnabled()) logger.debug("Sprawdzanie statusu certyfikatu na podanych danych(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + date + "; valsVerDate: " + valsVerDate + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    RevocationCheckMode revReq = endCertRevReq;
    if (CertificateValidator.isCaCert(cert)) {
      revReq = caCertsRevReq; // certyfikat CA - wiec CAKO
    }

    // Here bothCheck runs OCSP before CRL, so when both would fail, the OCSP failure is the one
    // reported.
    switch (revReq)
    {
      case bothCheck:
        checkOcspRevocationOnGivenData(cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
        checkCrlRevocationOnGivenData(cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
        break;
      case clrCheck:
        checkCrlRevocationOnGivenData(cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
        break;
      // Same fallback rules as the Ext variant: only no-status or unknown-status OCSP results and
      // non-coded OCSP errors lead on to CRL.
      case eitherCheck:
        ExceptionRegister<Exception> exceptionRegister = new CumulativeExceptionRegister<Exception>();

        try {
          checkOcspRevocationOnGivenData(cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
          return;
        } catch (CertPathProcessingException e) {
          if (   !ErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode())
              && !ErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()))
          {
            throw e;
          }
          exceptionRegister.register( e );
          logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
        } catch ( Exception e) {
          exceptionRegister.register( e );
          logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
        }

        try {
          checkCrlRevocationOnGivenData(cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
          return;
        } catch (CertPathProcessingException e) {
          if (ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())) {
            exceptionRegister.register( e );
            throw new CertPathProcessingException(ErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());
          }
          throw e;
        } catch ( Exception e) {
          exceptionRegister.register( e );
          throw new CertPathProcessingException(ErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());
        }
      case noCheck:
        break;
      case ocspCheck:
        checkOcspRevocationOnGivenData( cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
        break;
      // Reached only by a mode value not listed above.
      default:
        throw new UnsupportedOperationException(endCertRevReq.toString());
    }
  }

  /**
   * Validates the arguments and asks the checker for a status based on the supplied lists and
   * valsVerDate. There is no slot lookup and no skip for existing data; status mapping matches the
   * other OCSP steps.
   */
  private void checkOcspRevocationOnGivenData(X509Certificate cert, Date date, Date valsVerDate, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws NoSuchAlgorithmException, CertificateEncodingException, CodedException {
    if(logger.isDebugEnabled()) logger.debug("Weryfikacja certyfikatu na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");

    if(null == cert) {
      throw new IllegalArgumentException("cert is null");
    }
    if(null == endCertRevReq) {
      throw new IllegalArgumentException("endCertRevReq is null");
    }
    if(null == caCertsRevReq) {
      throw new IllegalArgumentException("caCertsRevReq is null");
    }

    if(null == certVals || certVals.isEmpty() || certVals.contains(null)) {
      throw new IllegalArgumentException("certVals is null, empty or contains null");
    }
    if(null == crlVals || crlVals.isEmpty() || crlVals.contains(null)) {
      throw new IllegalArgumentException("crlVals is null, empty or contains null");
    }
    if(null == ocspVals || ocspVals.isEmpty() || ocspVals.contains(null)) {
      throw new IllegalArgumentException("ocspVals is null, empty or contains null");
    }


    initOcspChecker();

    Throwable exception = null;

    OcspStatus status = ocspChecker.getOCSPStatusOnGivenData(cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
    if (null == status) {
      logger.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
      throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }

    switch (status)
    {
      case GOOD:
        if(logger.isDebugEnabled()) logger.debug("Certyfikat nie jest unieważniony na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        return;
      case UNKNOWN:
        if(logger.isDebugEnabled()) logger.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, CertificateStrings.getSubjectAndSerialNumberString(cert));
      default:
        if(logger.isDebugEnabled()) logger.debug("Certyfikat unieważniony na OCSP (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
        throw new CertPathProcessingException(ErrorCode.UNI_X509_OCSP_STATUS_REVOKED, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }
  }

  /**
   * Asks the CRL checker for a reason based on the supplied lists and valsVerDate, then maps it as
   * the other CRL steps do. There is no slot lookup or skip here.
   */
  private void checkCrlRevocationOnGivenData(X509Certificate cert, Date date, Date valsVerDate, Date currentDate, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException, CertPathProcessingException {
    if(logger.isDebugEnabled()) logger.debug("Weryfikacja certyfikatu na CRL na podanych danych(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + date + "; valsVerDate: " + valsVerDate + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");

    initCrlChecker();

    try {
      RevocationReason reason = crlChecker.verifyCertificateOnGivenData(cert, date, valsVerDate, currentDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

      switch (reason)
      {
        case UNREVOKED:
          if(logger.isDebugEnabled()) logger.debug("Certyfikat nie jest unieważniony na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          break;
        case UNDETERMINED:
          if(logger.isDebugEnabled()) logger.debug("Nieokreślony status certyfikatu na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateStrings.getSubjectAndSerialNumberString(cert));
        case certificateHold:
          if(logger.isDebugEnabled()) logger.debug("Certyfikatu na listach CRL ma status 'zawieszony' (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, CertificateStrings.getSubjectAndSerialNumberString(cert));
        default:
          if(logger.isDebugEnabled()) logger.debug("Certyfikat unieważniony na listach CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + (null == date ? "<null>" : date) + ")");
          throw new CertPathProcessingException(ErrorCode.UNI_X509_CRL_STATUS_REVOKED, CertificateStrings.getSubjectAndSerialNumberString(cert));
      }
    }
    catch (CrlVerificationException e) {
      throw new CertPathProcessingException(e, ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateStrings.getSubjectAndSerialNumberString(cert));
    }
  }


  /**
   * Flat-collection entry point: builds the path from certVals and hands the flat collections on
   * for conversion to parallel lists.
   */
  @Override
  public void verifyCertificationPathOnGivenData(X509Certificate cert, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date valsVerDate, Date currentDate, Collection<X509Certificate> certVals, Collection<X509CRL> crlVals, Collection<byte[]> ocspVals) throws NoSuchAlgorithmException, CertificateException, CodedException {
    if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
    }

    CertificationPath certPath = pathBuilder.getCertificationPathFromCollection(certVals, cert);

    verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, date, valsVerDate, currentDate, certVals, crlVals, ocspVals);
  }

  /**
   * Adapts flat collections to the parallel-list form after the completeness check; the list
   * overload then repeats that check and runs the full verification.
   */
  @Override
  public void verifyCertificationPathOnGivenData(CertificationPath certPath, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date valsVerDate, Date currentDate, Collection<X509Certificate> certVals, Collection<X509CRL> crlVals, Collection<byte[]> ocspVals) throws NoSuchAlgorithmException, CertificateException, CodedException {
    if(null == certPath) {
      throw new IllegalArgumentException("certPath is null");
    }
    if(null == endCertRevReq || null == caCertsRevReq) {
      throw new IllegalArgumentException("endCertRevReq or caCertsRevReq is null");
    }

    if (!certPath.isComplete()) {
      throw new CertPathException(ErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateStrings.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
    }

    // The copy follows certVals' iteration order and becomes the index order of the parallel
    // lists.
    List<X509Certificate> _certVals = new ArrayList<X509Certificate>(certVals);

    // every certificate gets the same CRL and OCSP collections
    List<Collection<X509CRL>> _crlVals = new ArrayList<Collection<X509CRL>>(certVals.size());
    List<Collection<byte[]>> _ocspVals = new ArrayList<Collection<byte[]>>(certVals.size());
    // Example: certVals {E, CA, R} and crlVals {c1, c2} give _crlVals with three slots, each the
    // same crlVals object. Whatever a checker adds to one slot therefore shows in every slot.
    for (X509Certificate cert : certVals) {
      _crlVals.add(crlVals);
      _ocspVals.add(ocspVals);
    }

    verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, date, valsVerDate, currentDate, _certVals, _crlVals, _ocspVals);
  }

  /**
   * Verifies through the plain path overload, collecting into crlVals and ocspVals, then appends
   * the path to issuers. Unlike the certificate-based overload, none of the lists is cleared
   * first, and issuers is filled only on success.
   */
  @Override
  public void verifyCertificationPath(CertificationPath certPath, RevocationCheckMode endCertRevReq, RevocationCheckMode caCertsRevReq, Date date, Date currentDate, List<X509Certificate> issuers, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws IOException, CertificateException, CodedException {
    verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, currentDate, crlVals, ocspVals);
    issuers.addAll(certPath.getPath());
  }

}
