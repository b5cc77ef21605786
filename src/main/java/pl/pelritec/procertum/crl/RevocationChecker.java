/*
 * Decides the revocation status of an X.509 certificate from certificate revocation lists. Each
 * public verifyCertificate entry point first clears the per-call fields. It then gathers candidate
 * CRLs from one of three sources. The first is configured and certificate distribution points,
 * looked up through the primary store, the secondary store and an optional download. The second is
 * a collection given by the caller, and the third is parallel lists of certificates and CRLs given
 * by the caller. Each CRL goes to processCrl together with a distribution point, and the shared
 * status and reasons mask build up until the check finishes or finalizeStatus throws UNDETERMINED
 * with the gathered errors.
 */
package pl.pelritec.procertum.crl;

import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.HoldInstructionCode;
import iaik.x509.extensions.InvalidityDate;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.desktop.error.FaultUtils;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreException;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.CumulativeExceptionRegister;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.exception.ExceptionRegister;
import pl.pelritec.procertum.util.CertificatePropertyKeys;
import pl.pelritec.procertum.util.ProcertumUtilException;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.crl.CrlFormatter;
import pl.pelritec.procertum.util.crl.CrlUtils;
import pl.pelritec.procertum.util.ocsp.OcspUtils;
import pl.pelritec.procertum.util.x500.X500Utils;
import pl.pelritec.procertum.verification.CertPathVerifier;
import pl.pelritec.procertum.verification.CertPathVerifierFactory;
import pl.pelritec.procertum.verification.RevocationCheckMode;

/**
 * Keeps all per-verification state in instance fields that resetState and setVerificationData
 * overwrite at the start of every entry point. One instance must therefore run one verification at
 * a time, and fields read afterwards, such as usedCrls and status, describe only the latest call.
 */
class RevocationChecker implements CertificateRevocationChecker {

    private static final Logger logger = LoggerFactory.getLogger(RevocationChecker.class);

    /** Główny magazyn list CRL */
    protected CrlStore primaryStore = null;

    /** Pomocniczy magazyn list CRL */
    protected CrlStore secondaryStore;

    /** Czy stosować delta CRL (nie obsługiwane) */
    protected boolean useDeltas = false;

    /** Certyfikat, którego status aktualnie sprawdzamy */
    protected X509Certificate certVerified = null;

    /** Aktualny status sprawdzanego certyfikatu */
    protected RevocationReason status = RevocationReason.UNREVOKED;

    /** Aktualna wartość maski pokrytych reasons */
    protected ReasonsMask reasonsMask = new ReasonsMask();

    /** Czy CRL mają być pobierane z Internetu */
    protected boolean downloadEnabled = false;

    /**
     * Supplies issuer certificates, certificates found by authority key identifier, and
     * certification paths. In given-data mode its lookups receive the certVals list.
     */
    protected CertificateStore certificateSource = null;

    /**
     * Validates the certification path of each CRL signer found by findCrlIssuerCertificate, using
     * the modes held in endCertRevReq and caCertRevReq.
     */
    protected CertPathVerifier pathValidator = CertPathVerifierFactory.getInstance();

    /**
     * Revocation mode for the end certificate when the CRL signer's path is checked.
     * setVerificationData sets it on each call, and the overloads without modes pass clrCheck.
     */
    private RevocationCheckMode endCertRevReq = RevocationCheckMode.clrCheck;

    /**
     * Revocation mode for the CA certificates in the CRL signer's path. It is set together with
     * endCertRevReq.
     */
    private RevocationCheckMode caCertRevReq = RevocationCheckMode.clrCheck;

    /**
     * Used for both modes when the CRL signer is the certificate being verified. Its path check
     * then does not ask for the very status being determined here.
     */
    private static final RevocationCheckMode noCheckRevReq = RevocationCheckMode.noCheck;

    /** czy weryfikowany certyfikat miał odpowiednią CRL */
    private boolean crlFound = false;

    /** True gdy status certyfikatu już jest zdefiniowany (revoked lub unrevoked), więc dalsza
     weryfikacja nie jest potrzebna (wystarczy pozytywnie zweryfikowana lista CRL lub 
     stwierdzony status revoked */
    private boolean verificationDone;

    /** Kolekcja list CRL faktycznie użytych podczas weryfikacji */
    private Collection<X509CRL> usedCrls = new ArrayList<X509CRL>();

    /**
     * Date for which status is determined. Null means the current time, and processCrl then also
     * demands that every CRL be current.
     */
    private Date validationDate = null;

    /** Data, po której musi być wystawiona używana lista CRL (pole this_update). */
    private Date cautionPeriodDate;

    /** Data weryfikacji przekazywana do weryfikacji ścieżki na podanych danych. */
    private Date certValidationDate = null;

    /** Zbiór certyfikatów użytych podczas weryfikacji, sprawdzanych na CRL/OCSP */
    private List<java.security.cert.X509Certificate> certVals = null;

    /** Zbiór CRL przypisanych do certyfikatów z certVals */
    private List<Collection<X509CRL>> crlVals = null;

    /** Zbiór odpowiedzi OCSP przypisanych do certyfikatów z certVals */
    private List<Collection<byte[]>> ocspVals = null;

    /** Flaga określająca czy dane do weryfikacji zostały dostarczone 
     (true) czy pobrane z magazynów i punktów dystrybucji (false). */
    private boolean givenDataMode = false;

    /**
     * Collects each per-CRL failure of one verification without stopping it. finalizeStatus puts
     * the combined message into the UNDETERMINED exception, and resetState empties the register.
     */
    private final ExceptionRegister<CrlVerificationException> exceptions = new CumulativeExceptionRegister<CrlVerificationException>();

    /**
     * Only stores the arguments. A null primary store makes cacheCrl and cacheCrlForPoint do
     * nothing, and findCrl and fetchCrl skip it.
     */
    RevocationChecker(CertificateStore certificateStore, CrlStore primaryStore, CrlStore secondaryStore, boolean downloadEnabled,
                              boolean useDeltas) {
        this.certificateSource = certificateStore;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.useDeltas = useDeltas;
        this.downloadEnabled = downloadEnabled;
    }

    /**
     * Zbiera punkty dystrybucji z konfiguracji oraz z certyfikatu i zwraca je jako kolekcję.
     * @param cert Certyfikat, którego punkty dystrybucji są poszukiwane
     * @return kolekcja obiektow {@link DistributionPoint}
     * @throws CrlException
     */
    Set<DistributionPoint> getDistributionPoints(X509Certificate cert) throws CrlException {
        // Configured points are added before the certificate's own, so the main verification loop
        // tries them first. The LinkedHashSet keeps that order and drops a point that compares
        // equal to one already added.
        Set<DistributionPoint> result = new LinkedHashSet<DistributionPoint>();
        Set<DistributionPoint> configured = getConfiguredDistributionPoints(cert);
        Set<DistributionPoint> certDistPoints = getCertDistributionPoints(cert);
        result.addAll(configured);
        result.addAll(certDistPoints);
        return result;
    }

    /**
     *  Zbiera punkty dystrybucji dla podanego certyfikatu z rozszerzenia (CRLDistributionPoints) i zwraca je jako kolekcję
     *  @param  cert
     *          Certyfikat, którego punkty dystrybucji są poszukiwane
     *
     *  @return kolekcja obiektow {@link DistributionPoint}
     */
    Set<DistributionPoint> getCertDistributionPoints(X509Certificate cert) {
        if (logger.isDebugEnabled()) {
            logger.debug("Pobieranie punktów dystrybucji z certyfikatu (" + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        }
        Set<DistributionPoint> result = new LinkedHashSet<DistributionPoint>();
        try {
            // A certificate without the CRLDistributionPoints extension yields an empty set.
            CRLDistributionPoints crlDistributionPointsExt = (CRLDistributionPoints) cert
                    .getExtension(CRLDistributionPoints.oid);
            if (crlDistributionPointsExt != null) {
                Enumeration<?> cdPoints = crlDistributionPointsExt.getDistributionPoints();
                while (cdPoints.hasMoreElements()) {
                    DistributionPoint distributionPoint = (DistributionPoint) cdPoints.nextElement();
                    result.add(distributionPoint);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Dodano punkt dystrybucji do wynikowej kolekcji (" + distributionPoint.toString() + ")");
                    }
                }
            }
        } catch (X509ExtensionInitException e) {
            // An extension that cannot be decoded is only logged. The caller then sees no points
            // instead of an error, and may fall back to the issuer-based store scan.
            logger.warn("Nie można odczytać rozszerzenia CRLDistributionPoints z certyfikatu ( "
                    + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Pobrano " + result.size() + " punktów dystrybucji z certyfikatu");
        }
        return result;
    }

    /**
     * Zbiera zdefiniowane w konfiguracji punkty dystrybucji dla podanego certyfikatu i zwraca je jako kolekcję.
     * Do punktów dystrybucji są dodawane tylko adresy URL (UriDpName).
     * @param cert Certyfikat, którego punkty dystrybucji są poszukiwane
     * @return kolekcja obiektow {@link DistributionPoint}
     * @throws CrlException
     */
    Set<DistributionPoint> getConfiguredDistributionPoints(X509Certificate cert) throws CrlException {
        if (logger.isDebugEnabled()) {
            logger.debug("Pobieranie punktów dystrybucji dla certyfikatu z konfiguracji (weryfikowany certyfikat: "
                    + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        }
        Set<DistributionPoint> result = new LinkedHashSet<DistributionPoint>();
        int configUrlsCount = 0;
        try {
            // The property key is derived from the issuer fingerprint of cert, so every
            // certificate from the same issuer shares one configured URL list. A missing key reads
            // as the empty string and gives no points.
            String urlKey = CertificatePropertyKeys.getPropertyKeyForCertByIssuerFingerPrint("pl.pelritec.procertum.crl.distributionPoint.urls.forCertsIssuedBy", cert);
            ConfigManager config = ConfigManager.getInstance();
            String urls = config.getProperty(urlKey, "");
            if (!"".equals(urls)) {
                try {
                    Set<URL> urlSet = CertificatePropertyKeys.parseUrls(urls);
                    for (URL url : urlSet) {
                        // Each configured URL becomes its own distribution point holding a single
                        // URI name. findCrlInStore and findCrl later use that URI as the store key
                        // and the download address.
                        DistributionPoint dp = new DistributionPoint(new String[] { url.toString() });
                        result.add(dp);
                    }
                    configUrlsCount = urlSet.size();
                } catch (MalformedURLException e) {
                    logger.error("Błąd w konfiguracji adresu URL dla CRL (" + urlKey + ")", e);
                    // One malformed URL rejects the whole configured list. The CrlException is not
                    // registered: it propagates out of getDistributionPoints and the main
                    // verifyCertificate.
                    throw new CrlException(e, ErrorCode.UNI_CRL_CONFIG_ERROR, urlKey);
                }
            }
        } catch (ProcertumUtilException e) {
            logger.error("Błąd podczas odczytywania konfiguracji CRL", e);
            // A failure to read the configuration also becomes UNI_CRL_CONFIG_ERROR, but it names
            // the certificate instead of the key.
            throw new CrlException(e, ErrorCode.UNI_CRL_CONFIG_ERROR, CertificateStrings.getSubjectAndSerialNumberString(cert));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Odczytano " + configUrlsCount + " różnych adresów URL z konfiguracji");
        }
        return result;
    }

    /**
     * Sprawdza czy w przekazanej kolekcji punktów dystrybucji znajduje się chociaż jeden
     * UriDpName (adres URL do CRL), z którego można by pobrać CRL
     * @param dpColl kolekcja punktów dystrybucji do sprawdzenia
     * @return true czy jest co najmniej jeden UriDpName
     */
    boolean hasCrlUri(Collection<DistributionPoint> dpColl) {
        if (logger.isDebugEnabled()) {
            logger.debug("Sprawdzam czy w kolekcji DistributionPoint znajduje się URI do CRL");
        }
        for (DistributionPoint dp : dpColl) {
            // A point counts only if it has at least one URI name, and points with other kinds of
            // names are ignored. An empty collection returns false.
            if (!ArrayUtils.isEmpty(dp.getDistributionPointNameURIs())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Znaleziono URI do CRL");
                }
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Brak URI do CRL");
        }
        return false;
    }

    /**
     * Sprawdza czy CRL (z punktu dystrybucji) i certyfikat mają ten sam issuer.
     * @param dp punkt dystrybucji, na którym jest CRL
     * @param completeCrl CRL, którego issuer jest sprawdzany
     * @param cert certyfikat, którego issuer jest sprawdzany
     * @return true, jeśli wystawca CRL został dopasowany
     * @throws CrlVerificationException
     */
    private boolean matchCrlIssuer(DistributionPoint dp, iaik.x509.X509CRL completeCrl,
                                   X509Certificate cert) throws CrlVerificationException {
        // Every path returns true or throws, except one. When the point's cRLIssuer does not hold
        // exactly one directoryName, the method returns false. processCrl reads that as an
        // indirect CRL whose signer must be found by AKI.
        if (null == completeCrl) {
            throw new IllegalArgumentException("completeCrl is null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Sprawdzanie dopasowania wystawcy CRL do certyfikatu i DistributionPoint(DP: " + dp + "; CRL: "
                    + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + "; cert: "
                    + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        }
        boolean result = false;
        // cRLIssuer in the distribution point names the CRL issuer when it differs from the
        // certificate issuer. Without it, the CRL issuer must equal the certificate issuer.
        GeneralNames crlIssuer = dp.getCrlIssuer();
        Principal crlIssuerName = completeCrl.getIssuerDN();
        if (crlIssuer != null) {
            GeneralName[] generalNames = crlIssuer.getNames(GeneralName.directoryName);
            if (generalNames == null || generalNames.length != 1) {
                logger.warn("Nieobsługiwana struktura cRLIssuer w weryfikowanym certyfikacie. "
                        + "Brak lub więcej niż jedna wartość directoryName");
            } else {
                Name name = (Name) (generalNames[0].getName());
                try {
                    // The names are compared with X500Utils.equals on their string forms. A
                    // mismatch throws only for a CRL marked indirect; a direct CRL whose issuer
                    // differs from cRLIssuer still reaches result = true.
                    if (!X500Utils.equals(name.toString(), crlIssuerName.toString())) {
                        if (completeCrl.isIndirectCRL()) {
                            throw new CrlVerificationException(ErrorCode.UNI_CRL_NOT_MATCHING_CERT, CrlFormatter
                                    .getIssuerAndThisUpdate(completeCrl), CertificateStrings
                                    .getSubjectAndSerialNumberString(cert));
                        }
                    }
                    result = true;
                } catch (CodingException e) {
                    logger.error("Błąd podczas sprawdzania zgodności CRL Issuer z certyfikatu i listy CRL", e);
                    throw new CrlVerificationException(ErrorCode.UNI_CRL_NOT_MATCHING_CERT, CrlFormatter
                            .getIssuerAndThisUpdate(completeCrl), CertificateStrings.getSubjectAndSerialNumberString(cert));
                }
            }
        } else {
            // Compares the issuer principals with equals. A different issuer throws instead of
            // returning false, so this branch never gives the caller false.
            if (!crlIssuerName.equals(cert.getIssuerDN())) {
                throw new CrlVerificationException(ErrorCode.UNI_CRL_NOT_MATCHING_CERT, CrlFormatter.getIssuerAndThisUpdate(completeCrl),
                        CertificateStrings.getSubjectAndSerialNumberString(cert));
            }
            result = true;
        }
        return result;
    }

    /**
     * Weryfikuje rozszerzenie Issuing Distribution Point kompletnej CRL.
     *
     * @param dp punkt dystrybucji, na którym ma być CRL
     * @param completeCrl obiekt kompletnej CRL do sprawdzenia
     * @param cert certyfikat, którego punkt dystrybucji dotyczy
     * @throws CertificateException
     * @throws CrlException gdy CRL nie obejmuje certyfikatu
     */
    protected void verifyIssuingPoint(DistributionPoint dp, iaik.x509.X509CRL completeCrl, X509Certificate cert)
            throws CertificateException, CrlException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja IssuingDistributionPoint dla CRL");
        }
        boolean result = false;
        // A CRL without the IssuingDistributionPoint extension is taken to cover any certificate,
        // and the method returns without any checks.
        IssuingDistributionPoint idpExt = getIssuingDistributionPoint(completeCrl);
        if (idpExt != null) {
            ASN1Type idpDpName = idpExt.getDistributionPointName();
            ASN1Type dpName = dp.getDistributionPointName();
            // result becomes true only through a name match below. An extension without a
            // distributionPoint name leaves it false, and the CRL is rejected right after this
            // block.
            if (idpDpName != null) {
                if (dpName != null) {
                    // Both names must be GeneralNames. Any other name form raises
                    // UnsupportedOperationException, which processCrl does not catch, so it ends
                    // the whole verification.
                    if (dpName instanceof GeneralNames && idpDpName instanceof GeneralNames) {
                        result = matchGeneralNames((GeneralNames) idpDpName, (GeneralNames) dp.getDistributionPointName());
                    } else {
                        throw new UnsupportedOperationException();
                    }
                } else {
                    // A point with no name of its own is matched by comparing its cRLIssuer with
                    // the extension's name.
                    GeneralNames crlIssuer = dp.getCrlIssuer();
                    result = matchGeneralNames(crlIssuer, (GeneralNames) idpDpName);
                }
            }
            if (!result) {
                throw new CrlException(ErrorCode.UNI_CRL_NOT_MATCHING_CERT, CrlFormatter.getIssuerAndThisUpdate(completeCrl),
                        CertificateStrings.getSubjectAndSerialNumberString(cert));
            }
            BasicConstraints basicConstraints;
            try {
                basicConstraints = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
            } catch (X509ExtensionInitException e) {
                throw new CertificateException(e);
            }
            // The scope flags then exclude certificates by kind. A user-only CRL rejects a
            // certificate whose BasicConstraints marks it as a CA.
            if (idpExt.getOnlyContainsUserCerts()) {
                if (basicConstraints != null && basicConstraints.ca()) {
                    throw new CrlException(ErrorCode.UNI_CRL_NOT_MATCHING_CERT, CrlFormatter.getIssuerAndThisUpdate(completeCrl),
                            CertificateStrings.getSubjectAndSerialNumberString(cert));
                }
            }
            // A CA-only CRL rejects a certificate that has no BasicConstraints or has cA false.
            if (idpExt.getOnlyContainsCaCerts()) {
                if (basicConstraints == null || !basicConstraints.ca()) {
                    throw new CrlException(ErrorCode.UNI_CRL_NOT_MATCHING_CERT, CrlFormatter.getIssuerAndThisUpdate(completeCrl),
                            CertificateStrings.getSubjectAndSerialNumberString(cert));
                }
            }
            // A CRL limited to attribute certificates is rejected for every certificate checked
            // here.
            if (idpExt.getOnlyContainsAttributeCerts()) {
                throw new CrlException(ErrorCode.UNI_CRL_NOT_MATCHING_CERT, CrlFormatter.getIssuerAndThisUpdate(completeCrl),
                        CertificateStrings.getSubjectAndSerialNumberString(cert));
            }
        }
    }

    /**
     * A decoding failure becomes UNI_CRL_EXTENSION_DECODE_ERROR. A missing extension returns null,
     * which callers treat as no restriction.
     */
    private IssuingDistributionPoint getIssuingDistributionPoint(iaik.x509.X509CRL completeCrl) throws CrlException {
        IssuingDistributionPoint idpExt;
        try {
            idpExt = (IssuingDistributionPoint) completeCrl.getExtension(IssuingDistributionPoint.oid);
        } catch (X509ExtensionInitException e) {
            throw new CrlException(e, ErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR, CrlFormatter.getIssuerAndThisUpdate(completeCrl));
        }
        return idpExt;
    }

    /**
     * gn2 is enumerated afresh for each name of gn1, and the method returns true at the first
     * equal pair. For example, {URI a, URI b} against {URI b} matches on the second outer step. A
     * gn1 without names gives false.
     */
    private boolean matchGeneralNames(GeneralNames gn1, GeneralNames gn2) {
        if (logger.isDebugEnabled()) {
            logger.debug("Sprawdzanie dopasowania nazw (gn1: " + gn1 + "; gn2: " + gn2 + ")");
        }
        Enumeration<?> gnames = gn1.getNames();
        while (gnames.hasMoreElements()) {
            GeneralName gn = (GeneralName) gnames.nextElement();
            Enumeration<?> gmames = gn2.getNames();
            while (gmames.hasMoreElements()) {
                GeneralName gm = (GeneralName) gmames.nextElement();
                if (gm.equals(gn)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Weryfikacja list DeltaCRL - nie jest obsługiwana.
     *
     * @param completeCrl CRL bazowa.
     * @param deltaIndicator lista delta CRL
     * @param deltaCert certyfikat weryfikowany
     */
    protected void verifyDeltaCrl(iaik.x509.X509CRL completeCrl, iaik.x509.X509CRL deltaIndicator,
                                  java.security.cert.X509Certificate deltaCert) {
        // Always throws UnsupportedOperationException. processCrl also refuses useDeltas before
        // any delta work.
        throw new UnsupportedOperationException();
    }

    /**
     * Wyznacza reasons pokrywane przez aktualnie przetwarzaną CRL.
     * @param dp punkt dystrybucji, na którym ma być CRL
     * @param completeCrl CRL, która jest sprawdzana
     * @return reasons, które pokrywa CRL dla podanego punktu dystrybucji
     */
    protected ReasonsMask getInterimReasonsMask(DistributionPoint dp, iaik.x509.X509CRL completeCrl)
            throws CrlException {
        if (logger.isDebugEnabled()) {
            logger.debug("Wyznaczanie interim_reasons_mask ((DP: " + dp + "CRL: " + CrlFormatter.getIssuerAndThisUpdate(completeCrl)
                    + ")");
        }
        // reasons, które pokrywa ta CRL
        ReasonsMask interimReasonsMask = new ReasonsMask();

        IssuingDistributionPoint iDPExt = getIssuingDistributionPoint(completeCrl);

        // The code treats -1 as "no reason flags". The mask is built as follows: the IDP reasons
        // intersected with the point reasons when both exist, whichever one exists otherwise, and
        // all reasons when neither does. For example, IDP {keyCompromise, cACompromise} with point
        // {keyCompromise} gives {keyCompromise}.
        if (iDPExt != null && iDPExt.getReasonFlags() != -1) {
            // maska z IssuingDistributionPoint
            interimReasonsMask.setMask(iDPExt.getReasonFlags());
            if ((dp.getReasonFlags()) != -1) { // część wspólna z maską punktu dystrybucji
                interimReasonsMask.intersect(dp.getReasonFlags());
            }
        } else { // maska punktu dystrybucji lub wszystkie reasons
            if ((dp.getReasonFlags()) != -1) {
                interimReasonsMask.setMask(dp.getReasonFlags());
            } else {
                interimReasonsMask.setMask(ReasonsMask.ALL_REASONS);
            }
        }
        return interimReasonsMask;
    }

    /**
     * Szuka wystawcy certyfikatu, na którego wystawiona jest CRL i sprawdza
     * używając {@link #certificateSource} i {@link #pathValidator}
     * ścieżkę certyfikacji wystawcy certyfikatu z CRL.
     * @param crl CRL do weryfikacji
     * @param issuerFromAki czy szukać wystawcy CRL na podstawie rozszerzenia (true), czy z certyfikatu weryfikowanego (false)
     * @return certyfikat wystawcy CRL
     * @throws CrlException
     */
    protected X509Certificate findCrlIssuerCertificate(iaik.x509.X509CRL crl, boolean issuerFromAki) throws CrlException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki wystawcy CRL (CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl) + ")");
        }
        X509Certificate crlIssuerCert = null;
        // issuerFromAki is true only when matchCrlIssuer returned false in processCrl. Otherwise
        // the signer is sought as the issuer of the verified certificate.
        if (!issuerFromAki) {
            if (logger.isDebugEnabled()) {
                logger.debug("Szukanie wystawcy CRL będącego wystawcą certyfikatu sprawdzanego");
            }
            // use certificate issuer, if it is ok
            if (givenDataMode) {
                // In given-data mode the issuer is looked up among certVals and must itself be an
                // element of certVals. A signer outside the supplied data fails with
                // UNI_CRL_ISSUER_NOT_FOUND.
                try {
                    crlIssuerCert = new X509Certificate(certificateSource.getIssuerCertificate(certVals, certVerified).getEncoded());
                } catch (Exception e) {
                    throw new CrlException(e, ErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
                            CrlFormatter.getIssuerAndThisUpdate(crl));
                }
                if (!certVals.contains(crlIssuerCert)) {
                    throw new CrlException(ErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
                            CrlFormatter.getIssuerAndThisUpdate(crl));
                }
            } else {
                try {
                    // When the configuration allows it for this issuer, findCrlIssuer may pick an
                    // AKI-named signer that shares a root with the verified certificate. Otherwise
                    // the direct issuer is used. Any exception in these lookups becomes
                    // UNI_CRL_ISSUER_NOT_FOUND, with the cause attached.
                    if (isDifferentSignerAllowed(certVerified)) {
                        crlIssuerCert = findCrlIssuer(certVerified, crl);
                    } else {
                        crlIssuerCert = new X509Certificate(certificateSource.getIssuerCertificate(certVerified).getEncoded());
                    }
                } catch (Exception e) {
                    throw new CrlException(e, ErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
                            CrlFormatter.getIssuerAndThisUpdate(crl));
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Szukanie wystawcy CRL po AKI");
            }
            // use authorityKeyIdentifier Extension
            AuthorityKeyIdentifier aki;
            // The AKI branch needs the CRL's AuthorityKeyIdentifier. Without it no signer can be
            // sought, and the CRL is rejected.
            try {
                aki = (AuthorityKeyIdentifier) crl.getExtension(AuthorityKeyIdentifier.oid);
            } catch (X509ExtensionInitException e) {
                throw new CrlException(e, ErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR, CrlFormatter.getIssuerAndThisUpdate(crl));
            }
            if (null == aki) {
                throw new CrlException(ErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CrlFormatter.getIssuerAndThisUpdate(crl));
            }

            // Same containment rule as above: in given-data mode the certificate found by AKI must
            // be one of certVals.
            if (givenDataMode) {
                try {
                    crlIssuerCert = new X509Certificate(certificateSource.getCertificate(certVals, aki).getEncoded());
                } catch (Exception e) {
                    throw new CrlException(e, ErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
                            CrlFormatter.getIssuerAndThisUpdate(crl));
                }
                if (!certVals.contains(crlIssuerCert)) {
                    throw new CrlException(ErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
                            CrlFormatter.getIssuerAndThisUpdate(crl));
                }
            } else {
                try {
                    crlIssuerCert = new X509Certificate(certificateSource.getCertificate(aki).getEncoded());
                } catch (Exception e) {
                    throw new CrlException(e, ErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
                            CrlFormatter.getIssuerAndThisUpdate(crl));
                }
            }
        }

        // Catches the cases where a lookup produced no certificate, such as findCrlIssuer
        // returning null because the names differed, no AKI certificate was found, or conversion
        // failed.
        if (null == crlIssuerCert) {
            throw new CrlException(ErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
                    CrlFormatter.getIssuerAndThisUpdate(crl));
        }

        // check keyUsage
        if (!CertificateValidator.isForCRLSign(crlIssuerCert)) {
            // The signer must be allowed to sign CRLs, as judged by
            // CertificateValidator.isForCRLSign, before its path is checked.
            throw new CrlException(ErrorCode.UNI_CRL_CERT_NOT_FOR_CRL_SIGNING, CertificateStrings
                    .getSubjectAndSerialNumberString(crlIssuerCert));
        }

        // verify certification path of crl issuer
        try {
            /*
             * if the crl issuer is the certificate being checked, its path is
             * verified without revocation checking.
             */
            RevocationCheckMode endRevReq_cl = endCertRevReq;
            RevocationCheckMode caRevReq_cl = caCertRevReq;
            // When the signer is the certificate under verification, both modes become noCheck.
            // Its path check then does not need the revocation status being computed here.
            if (crlIssuerCert.equals(certVerified)) {
                endRevReq_cl = noCheckRevReq;
                caRevReq_cl = noCheckRevReq;
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat wystawcy CRL jest certyfikatem sprawdzanym. " + "Przyjmuję: endRevReq: "
                            + endRevReq_cl + "; caRevReq: " + caRevReq_cl);
                }
            }
                        
            // Given-data mode validates the signer's path only against certVals, crlVals and
            // ocspVals, using certValidationDate. Otherwise the verifier uses its own sources.
            // cautionPeriodDate is passed in both cases.
            if (givenDataMode) {                          
                 pathValidator.verifyCertificationPathOnGivenData(crlIssuerCert, endRevReq_cl, caRevReq_cl, validationDate, certValidationDate, cautionPeriodDate, certVals, crlVals, ocspVals);
             } 
             else {
                 pathValidator.verifyCertificationPath(crlIssuerCert, endRevReq_cl, caRevReq_cl, validationDate, cautionPeriodDate);
             }
        } catch (RuntimeException rex) {
            // Runtime exceptions pass through unchanged. Every checked failure of the path check
            // becomes UNI_CRL_CERT_PATH_ERROR, naming both the CRL and the signer.
            throw rex;
        } catch (Exception e) {
            throw new CrlException(e, ErrorCode.UNI_CRL_CERT_PATH_ERROR, CrlFormatter
                    .getIssuerAndThisUpdate(crl), CertificateStrings.getSubjectAndSerialNumberString(crlIssuerCert));
        }
        return crlIssuerCert;
    }

    /**
     * Sprawdza podpis CRL
     * @param completeCrl obiekt CRL do weryfikacji
     * @param crlIssuerCert certyfikat issuera tej CRL
     * @throws CrlException
     */
    protected void verifyCrlSignature(iaik.x509.X509CRL completeCrl, X509Certificate crlIssuerCert) throws CrlException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja podpisu CRL (CRL: " + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + ")");
        }
        // Each checked failure of verify maps to UNI_CRL_SIGNATURE with the CRL described.
        // processCrl performs the same verify itself, with finer error codes.
        try {
            completeCrl.verify(crlIssuerCert.getPublicKey());
        } catch (InvalidKeyException e) {
            throw new CrlException(e, ErrorCode.UNI_CRL_SIGNATURE, CrlFormatter.getIssuerAndThisUpdate(completeCrl));
        } catch (SignatureException e) {
            throw new CrlException(e, ErrorCode.UNI_CRL_SIGNATURE, CrlFormatter.getIssuerAndThisUpdate(completeCrl));
        } catch (NoSuchProviderException e) {
            throw new CrlException(e, ErrorCode.UNI_CRL_SIGNATURE, CrlFormatter.getIssuerAndThisUpdate(completeCrl));
        } catch (NoSuchAlgorithmException e) {
            throw new CrlException(e, ErrorCode.UNI_CRL_SIGNATURE, CrlFormatter.getIssuerAndThisUpdate(completeCrl));
        } catch (CRLException e) {
            throw new CrlException(e, ErrorCode.UNI_CRL_SIGNATURE, CrlFormatter.getIssuerAndThisUpdate(completeCrl));
        }
    }

    /**
     * Wyznacza status certyfikatu na podstawie list CRL. Podawana jest modyfikowana
     * wartość <code>status</code> statusu certyfikatu.
     *
     * @param status aktualny status
     * @param completeCrl lista CRL, po sprawdzeniu integralności i daty wystawienia
     * @param refCert certyfikat, którego status jest wyznaczany
     * @param refDate data, na którą wyznaczany jest status
     * @return nowy status certyfikatu
     */
    protected RevocationReason updateStatusFromCrl(RevocationReason status, iaik.x509.X509CRL completeCrl,
                                                   X509Certificate refCert, Date refDate) throws CrlException {
        // containsCertificate gives the CRL entry for refCert, or null. A missing entry, or one
        // revoked after refDate, leaves status unchanged. For example, an entry revoked on day 10
        // and checked for day 5 keeps the incoming status.
        RevokedCertificate revokedCertificate = completeCrl.containsCertificate(refCert);
        Date revocationDate = (revokedCertificate == null ? null : revokedCertificate.getRevocationDate());
        if (null == revokedCertificate || revocationDate.after(refDate)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Certyfikat nie znajduje się na CRL lub revocationDate > date (cert: "
                        + CertificateStrings.getSubjectAndSerialNumberString(refCert) + ", " + "CRL: "
                        + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + ")");
            }
            return status; // bez zmian
        }

        // The invalidity date and the hold instruction code are only logged at debug level. The
        // status uses only the revocation date and the reason code.
        if (logger.isDebugEnabled()) {
            try {
                InvalidityDate invalidityDate = (InvalidityDate) revokedCertificate.getExtension(InvalidityDate.oid);
                if (invalidityDate != null) {
                    // remark about the validation model: ignore this value
                    // and use revocationDate
                    logger.debug("Invalidity date: {}", invalidityDate.toString());
                }
            } catch (X509ExtensionInitException e) {
                logger.error("Błąd podczas odczytu rozszerzenia InvalidityDate", e);
            }
        }

        if (logger.isDebugEnabled()) {
            try {
                HoldInstructionCode holdInstructionCode = (HoldInstructionCode) revokedCertificate.getExtension(HoldInstructionCode.oid);
                if (holdInstructionCode != null) {
                    // remark about the validation model: ignore this value
                    logger.debug("Hold instruction code: {}", holdInstructionCode.getHoldInstructionCode().toString());
                }
            } catch (X509ExtensionInitException e) {
                logger.error("Błąd podczas odczytu rozszerzenia HoldInstructionCode", e);
            }
        }

        // An entry revoked after the CRL's own thisUpdate raises an unchecked RuntimeException.
        // processCrl catches only CrlException here, so this ends the whole verification instead
        // of rejecting one CRL.
        if (revocationDate.after(completeCrl.getThisUpdate())) {
            // error
            throw new RuntimeException("revocationDate > thisUpdate (cert: "
                    + CertificateStrings.getSubjectAndSerialNumberString(refCert) + "" + "CRL: "
                    + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + ")");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Certyfikat znajduje się na CRL (cert: "
                    + CertificateStrings.getSubjectAndSerialNumberString(refCert) + "; CRL: "
                    + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + "; revocationDate: " + revocationDate + ")");
        }
        try {
            // The new status is RevocationReason.fromReasonCode applied to the entry's ReasonCode
            // extension. A decode error becomes UNI_CRL_EXTENSION_DECODE_ERROR.
            status = RevocationReason.fromReasonCode((ReasonCode) revokedCertificate.getExtension(ReasonCode.oid));
            if (logger.isDebugEnabled()) {
                logger.debug("Zmieniono CertStatus: " + status);
            }
            return status;
        } catch (X509ExtensionInitException e) {
            throw new CrlException(e, ErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR, CrlFormatter.getIssuerAndThisUpdate(completeCrl));
        }
    }

    /**
     * Przeprowadza weryfikację kompletnej CRL i
     * odpowiednio ustawia właściwości RevocationChecker
     *
     * @param completeCrl obiekt kompletnej CRL do sprawdzenia
     * @param dp punkt dystrybucyjny, pod którym się znajduje ta CRL
     */
    private void processCrl(iaik.x509.X509CRL completeCrl, DistributionPoint dp) throws CrlVerificationException {
        // Steps run in a fixed order: dates, issuer and scope, reasons mask, signer search,
        // signature, status. Each rejection throws CrlVerificationException, which callers
        // register before moving to the next CRL or point. Apart from crlFound, shared state
        // changes only at the end, for a CRL that passed every check.
        if (null == completeCrl) {
            throw new IllegalArgumentException("completeCrl is null");
        }

        // check date
        try {
            // thisUpdate must fall before the verified certificate expires. When cautionPeriodDate
            // is set, thisUpdate must also come after it.
            if (!CrlUtils.isCrlIssuedBeforeCertExpiration(completeCrl, certVerified)) {
                CrlVerificationException ex = new CrlVerificationException(
                        ErrorCode.UNI_CRL_THIS_UPDATE_OUT_OF_CERT_VALIDITY, CertificateStrings
                                .getSubjectAndSerialNumberString(certVerified), CrlFormatter
                                .getIssuerAndThisUpdate(completeCrl));
                logger.warn(ex.getMessage());
                throw ex;
            }
            if (null != cautionPeriodDate) {
                if (!CrlUtils.isCrlIssuedAfter(completeCrl, cautionPeriodDate)) {
                    CrlVerificationException ex = new CrlVerificationException(
                            ErrorCode.UNI_CRL_THIS_UPDATE_BEFORE_CAUTION_PERIOD, CrlFormatter
                                    .getIssuerAndThisUpdate(completeCrl));
                    logger.warn(ex.getMessage());
                    throw ex;
                }
            }
            // Only a check against the current time demands a current CRL. With a validation date,
            // date matching is left to the store lookups and to CrlUtils.matchDate in the callers.
            if (null == validationDate) {
                // the CRL must be up-to-date
                if (!CrlUtils.isCurrentCrl(completeCrl)) {
                    CrlVerificationException ex = new CrlVerificationException(ErrorCode.UNI_CRL_NOT_CURRENT,
                            CrlFormatter.getIssuerThisUpdateNextUpdate(completeCrl));
                    logger.warn(ex.getMessage());
                    throw ex;
                }
            }
        } catch (CRLException e) {
            logger.warn("Błąd w używanej CRL podczas sprawdzania jej daty ważnośći", e);
            throw new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        }

        X509Certificate cert;
        try {
            // Works on a fresh encoded copy of certVerified. If the copy fails, the CRL is
            // rejected with CODING_ERROR.
            cert = new X509Certificate(certVerified.getEncoded());
        } catch (Exception e) {
            logger.warn("Błąd dekodowania weryfikowanego certyfikatu", e);
            throw new CrlVerificationException(ErrorCode.CODING_ERROR);
        }

        boolean indirectCrl;
        // Verify the issuer and, if present, the CRL's scope
        try {
            // indirectCrl is true only when matchCrlIssuer could not read a single directoryName
            // from cRLIssuer. In that case findCrlIssuerCertificate searches by AKI.
            indirectCrl = !matchCrlIssuer(dp, completeCrl, cert);
            verifyIssuingPoint(dp, completeCrl, cert);
        } catch (CrlException e) {
            logger.warn("Negatywna weryfikacja wystawcy lub zakresu kompletnej CRL (" + CrlFormatter.getIssuerAndThisUpdate(completeCrl)
                    + ")", e);
            throw new CrlVerificationException(e);
        } catch (CertificateException e) {
            logger.warn("Negatywna weryfikacja wystawcy lub zakresu kompletnej CRL (" + CrlFormatter.getIssuerAndThisUpdate(completeCrl)
                    + ")", e);
            throw new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        }

        // Set as soon as issuer and scope match, before the signer and signature checks.
        // finalizeStatus then adds no UNI_CRL_NO_CRL_AVAILABLE for a CRL that failed later.
        crlFound = true;
        // With useDeltas true, every CRL reaching this point fails with an unchecked exception
        // that ends the verification.
        if (useDeltas) {
            logger.error("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
            throw new UnsupportedOperationException("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
        }

        // compute interim_reason_mask
        ReasonsMask interimReasonsMask;
        try {
            interimReasonsMask = getInterimReasonsMask(dp, completeCrl);
        } catch (CrlException e) {
            if (logger.isWarnEnabled()) {
                logger.warn("Błąd w wyznaczaniu interim_reason_mask", e);
            }
            throw new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        }

        // do not process the CRL if it does not cover a new reason
        if (reasonsMask.equalsMask(interimReasonsMask.getMask())) {
            // Skips a CRL whose mask equals the mask gathered so far, leaving status, usedCrls and
            // the mask unchanged. For example, after a CRL covering {keyCompromise}, a second one
            // covering exactly {keyCompromise} is ignored, while {keyCompromise, superseded} is
            // processed.
            return;
        }

        X509Certificate issuerCert;
        try {
            // Any failure to find or validate the signer is wrapped as it is into
            // CrlVerificationException and logged only at debug level.
            issuerCert = findCrlIssuerCertificate(completeCrl, indirectCrl);
        } catch (CrlException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Błąd w weryfikacji ścieżki certyfikacji wystawcy CRL", e);
            }
            throw new CrlVerificationException(e);
        }

        /* Check the CRL signature */
        try {
            // The signature is checked with the public key of the signer found above. A tampered
            // CRL maps to UNI_CRL_SIGNATURE, and other failures map to
            // UNI_CRL_COULD_NOT_PROCESS_CRL.
            completeCrl.verify(issuerCert.getPublicKey());
        } catch (InvalidKeyException e) {
            logger.warn("Nieprawidłowy format klucza publicznego (certyfikat:"
                    + CertificateStrings.getSubjectAndSerialNumberString(issuerCert) + "; CRL: "
                    + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + ")", e);
            throw new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        } catch (SignatureException e) {
            logger.warn("Naruszona integralność podpisu CRL (certyfikat:"
                    + CertificateStrings.getSubjectAndSerialNumberString(issuerCert) + "; CRL: "
                    + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + ")", e);
            throw new CrlVerificationException(ErrorCode.UNI_CRL_SIGNATURE, CrlFormatter
                    .getIssuerAndThisUpdate(completeCrl));
        } catch (NoSuchAlgorithmException e) {
            logger.warn("Nieobsługiwany algorytm podpisu (certyfikat:"
                    + CertificateStrings.getSubjectAndSerialNumberString(issuerCert) + "; CRL: "
                    + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + ")", e);
            throw new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        } catch (CRLException e) {
            logger.warn("Błąd kodowania CRL (CRL: " + CrlFormatter.getIssuerAndThisUpdate(completeCrl) + ")", e);
            throw new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        } catch (NoSuchProviderException e) {
            logger.error("Błąd w konfiguraracji środowiska", e);
            throw new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        }

        if (useDeltas) {
            logger.error("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
            throw new UnsupportedOperationException("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
        } else {
            /* Let's determine the status based on the current CRL */
            if (status == RevocationReason.UNREVOKED) {
                try {
                    // The status changes only while it is still UNREVOKED, so the first revocation
                    // found is kept. The reference date is the current time when no validation
                    // date was given.
                    if (null == validationDate) {
                        status = updateStatusFromCrl(status, completeCrl, cert, new Date());
                    } else {
                        status = updateStatusFromCrl(status, completeCrl, cert, validationDate);
                    }
                } catch (CrlException e) {
                    logger.error("Błąd w czasie określania statusu certyfikatu", e);
                    throw new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
                }
            }
        }
        // An entry with reason removeFromCRL counts as not revoked. It neither finishes the check
        // nor stops later CRLs from setting a status.
        if (status == RevocationReason.removeFromCRL) {
            status = RevocationReason.UNREVOKED;
        }

        // Only a CRL that passed every check adds its reasons and joins usedCrls. verificationDone
        // turns true once the mask is full or a revocation was found, and this stops the callers'
        // loops.
        reasonsMask.addReasons(interimReasonsMask.getMask());
        usedCrls.add(completeCrl);
        if (reasonsMask.isFull() || status != RevocationReason.UNREVOKED) {
            verificationDone = true;
        }
    }

    /**
     * Uses clrCheck for both the signer's end and CA certificates, then follows the store and
     * download path.
     */
    @Override
    public RevocationReason verifyCertificate(java.security.cert.X509Certificate cert, Date date, Date cautionPeriodDate)
            throws CertificateException, CrlException {
        return verifyCertificate(cert, date, cautionPeriodDate, RevocationCheckMode.clrCheck, RevocationCheckMode.clrCheck);
    }

    /** 
     * Sprawdza listy CRL zapisane w podanym magazynie, dopóki status certyfikatu
     * nie zostanie ustalony. Listy z magazynu pomocniczego są zapamiętywane w magazynie głównym.
     *
     * @throws CrlException
     */
    private void checkCrlsFromStore(java.security.cert.X509Certificate cert, CrlStore store, CRLSelector crlSelector, 
                                     DistributionPoint dp, Date date) throws CrlException {
        // dp must be non-null because processCrl matches against it. A null store is skipped
        // without error.
        if (null == dp) {
            throw new IllegalArgumentException("dp is null");
        }
        if (store == null) {
            return;
        }
        // Any store other than the primary counts as secondary when a primary exists. Its CRLs are
        // copied into the primary store.
        boolean isSecondary = primaryStore != null && store != primaryStore;
        // Tries every key in the store, not only keys named by the certificate. The selector and
        // the date decide what a key yields.
        String[] issuerCrlUrls = store.getKeys().toArray(new String[0]);
        for (String url : issuerCrlUrls) {
            iaik.x509.X509CRL x509Crl = null;
            try {
                x509Crl = store.findCrlByKey(url, crlSelector, date);
                // A key without a matching CRL registers UNI_CRL_NOT_MATCHING_CERT with that key
                // and the subject, and the loop moves on.
                if (null == x509Crl) {
                    exceptions.register(new CrlVerificationException(ErrorCode.UNI_CRL_NOT_MATCHING_CERT, url, cert.getSubjectX500Principal().toString()));
                    continue;
                }
            } catch (Exception e) {
                exceptions.register(new CrlVerificationException(e));
                continue;
            }
            try {
                processCrl(x509Crl, dp);
            } catch (CrlVerificationException ex) {
                exceptions.register(ex);
            }
            // The copy into the primary store happens whether or not processCrl accepted the CRL.
            if (isSecondary) {
                cacheCrl(url, x509Crl);
            }
            if (verificationDone) {
                break;
            }
        }
    }

    /**
     * Ustala końcowy status weryfikacji.
     * @throws CrlVerificationException gdy status nie został określony
     */
    private void finalizeStatus() throws CrlVerificationException {
        // Must run after the CRL loops. An unfinished check becomes UNDETERMINED even if some CRLs
        // were used. For example, one CRL covering only {keyCompromise} with no entry leaves the
        // mask partial, so the method throws.
        if (!verificationDone) {
            status = RevocationReason.UNDETERMINED;
        }
        // The lack of any matching CRL is registered as one more error, so it appears in the
        // combined message below.
        if (!crlFound) { // nie znaleziono żadnej odpowiedniej CRL
            logger.warn("Nie znaleziono żadnej odpowiedniej listy CRL dla certyfikatu ("
                    + CertificateStrings.getSubjectAndSerialNumberString(certVerified) + ")");
            exceptions.register(new CrlVerificationException(ErrorCode.UNI_CRL_NO_CRL_AVAILABLE, CertificateStrings.getSubjectAndSerialNumberString(certVerified)));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Status certyfikatu: " + status + " (cert: " + CertificateStrings.getSubjectAndSerialNumberString(certVerified)
                    + ", użyte listy CRL: " + SystemUtils.LINE_SEPARATOR + usedCrls + ")");
        }
        // UNDETERMINED is thrown here as UNI_CRL_STATUS_UNDETERMINED, carrying every registered
        // error, instead of being returned.
        if (RevocationReason.UNDETERMINED.equals(status)) {
            throw new CrlVerificationException(ErrorCode.UNI_CRL_STATUS_UNDETERMINED, exceptions.getMessage());
        }
    }

    private static iaik.x509.X509CRL findCrlInStore(CrlStore store, DistributionPoint dp, CRLSelector crlSelector, Date date)
            throws IOException, CRLException {
        if (store == null || dp == null || crlSelector == null) {
            throw new IllegalArgumentException("store, dp or crlSelector is null");
        }
        iaik.x509.X509CRL crl = null;
        // Tries the point's URIs in order and returns the first CRL the store finds for one of
        // them under the selector and the date. It returns null if none is found.
        String[] issuerCrlUrls = dp.getDistributionPointNameURIs();
        for (String url : issuerCrlUrls) {
            // The LDAP switch is read from configuration for each URI. When it is true, URIs that
            // begin with ldap are skipped.
            boolean disabledLdap = BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.crl.disableLdapDistributionPoint",
                    "false"));
            boolean prohibitedLdap = url.startsWith("ldap") && disabledLdap;
            if (!prohibitedLdap) {
                try {
                    crl = store.findCrlByKey(url, crlSelector, date);
                } catch (CrlException e) {
                    logger.error("Błąd podczas pobierania listy CRL", e);
                    // Unwraps the store's CrlException so that the main verifyCertificate can map
                    // malformed URLs and I/O errors to UNI_CRL_COULD_NOT_GET_VALID_CRL, and other
                    // errors to UNI_CRL_COULD_NOT_PROCESS_CRL. An error on one URI also abandons
                    // the remaining URIs.
                    Throwable cause = e.getCause();
                    if (cause instanceof MalformedURLException) {
                        throw (MalformedURLException) cause;
                    } else if (cause instanceof IOException) {
                        throw (IOException) cause;
                    } else {
                        throw new CRLException("Błąd podczas pobierania listy CRL", e);
                    }
                }
                if (crl != null) {
                    return crl;
                }
            }
        }
        return crl;
    }

    /** Szuka listy CRL dla punktu dystrybucji. Szuka w magazynach i ewentualnie
     * pobiera listę z internetu (jeśli ustawiona flaga downloadEnabled), a znalezioną
     * listę zapamiętuje w magazynie głównym.
     *
     * @param dp punkt dystrybucji, pod którym umieszczane są CRL-e
     * @param crlSelector selektor list CRL
     * @param date data, do której dopasowywana jest CRL
     * @return znaleziona lista CRL lub null
     * @throws CrlException gdy nie udało się zapamiętać listy
     */
    private iaik.x509.X509CRL findCrl(DistributionPoint dp, CRLSelector crlSelector, Date date) throws IOException, CRLException, CrlException {
        iaik.x509.X509CRL crl = null;
        // Lookup order is primary store, secondary store, then download. A later source is used
        // only when the earlier ones found nothing.
        if (primaryStore != null) {
            crl = findCrlInStore(primaryStore, dp, crlSelector, date);
        }
        if (crl == null) {
            crl = findCrlInStore(secondaryStore, dp, crlSelector, date);
        }
        // Downloads only when downloading is enabled and the point has URI names.
        // CrlUtils.download is given all URIs of the point.
        if (crl == null && downloadEnabled) {
            if (dp.containsUriDpName()) {
                X509CRL urlCrl = CrlUtils.download(dp.getDistributionPointNameURIs());
                // A downloaded CRL is kept only if it passes the same selector and date as stored
                // ones. It is then added to the secondary store under each URI, as a separate copy
                // for each.
                if (crlSelector.match(urlCrl) && CrlUtils.matchDate(urlCrl, date)) {
                    for (String url : dp.getDistributionPointNameURIs()) {
                        iaik.x509.X509CRL copy = new iaik.x509.X509CRL(urlCrl.getEncoded());
                        secondaryStore.addCrl(url, copy);
                    }
                    // The returned CRL is one more fresh decode, separate from the stored copies.
                    crl = new iaik.x509.X509CRL(urlCrl.getEncoded());
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("DistributionPoint nie zawiera URI - nie pobrano listy CRL");
            }
        }
        // Whatever source supplied it, the CRL is then added to the primary store under each URI
        // of the point, so later lookups find it there first.
        if (crl != null) {
            cacheCrlForPoint(dp, crl);
        }
        return crl;
    }

    /** Szuka listy CRL pod podanym kluczem w magazynach, a gdy jej nie ma, pobiera ją
     * z podanego adresu.
     * @throws CrlException gdy nie udało się pobrać listy
     */
    private iaik.x509.X509CRL fetchCrl(String key, Date date) throws CrlException {
        // A single key serves as both store key and download URL. The lookup order matches
        // findCrl, but a download failure is thrown as UNI_CRL_DOWNLOAD_ERROR instead of being
        // registered.
        NextUpdateCrlSelector crlSelector = new NextUpdateCrlSelector();
        iaik.x509.X509CRL crl = null;
        if (primaryStore != null) {
            crl = primaryStore.findCrlByKey(key, crlSelector, date);
        }
        if (crl == null && secondaryStore != null) {
            crl = secondaryStore.findCrlByKey(key, crlSelector, date);
        }
        if (crl == null) {
            try {
                X509CRL urlCrl = CrlUtils.download(new String[] { key });
                // A download that fails the selector or the date leaves crl null without any
                // error.
                if (crlSelector.match(urlCrl) && CrlUtils.matchDate(urlCrl, date)) {
                    crl = new iaik.x509.X509CRL(urlCrl.getEncoded());
                    secondaryStore.addCrl(key, crl);
                }
            } catch (Exception e) {
                logger.info("Nie udało się pobrać listy CRL z " + key, e);
                throw new CrlException(e, ErrorCode.UNI_CRL_DOWNLOAD_ERROR, key);
            }
        }
        // Stores the found CRL in the primary store under the key, even when it came from the
        // primary store itself.
        if (crl != null) {
            cacheCrl(key, crl);
        }
        return crl;
    }

    /**
     * Umieszcza w primary store CRLę pod adresami z punktu dystrybucji
     * @param dp punkt dystrybucji, na którym jest CRL
     * @param x509Crl CRL do umieszczenia w cache
     * @throws CrlException
     */
    private void cacheCrlForPoint(DistributionPoint dp, iaik.x509.X509CRL x509Crl) throws CrlException {
        if (null == dp || null == x509Crl) {
            throw new IllegalArgumentException("dp or crl is null");
        }
        // Without a primary store nothing is cached. Otherwise the same CRL object is added once
        // for each URI of the point.
        if (primaryStore == null) {
            return;
        }
        for (String uri : dp.getDistributionPointNameURIs()) {
            primaryStore.addCrl(uri, x509Crl);
        }
    }

    /**
     * Umieszcza w primary store CRLę.
     * @param key użyty klucz dostępu do zapamiętanej listy
     * @param x509Crl obiekt CRL
     * @throws CrlException
     */
    private void cacheCrl(String key, iaik.x509.X509CRL x509Crl) throws CrlException {
        if (null == x509Crl) {
            throw new IllegalArgumentException("crl is null");
        }
        // Same rule as cacheCrlForPoint: a null primary store disables caching. The key is the one
        // used by checkCrlsFromStore or fetchCrl.
        if (primaryStore == null) {
            return;
        }
        primaryStore.addCrl(key, x509Crl);
    }

    /**
     * Metoda wykorzystywana przez verifyCertificate, czyści stan weryfikacji
     * @throws CertificateEncodingException jesli podany certyfikat nie moze zostac zakodowany
     */
    private void resetState(final java.security.cert.X509Certificate cert, final Date date, final Date cautionPeriodDate) throws CertificateEncodingException {
        if (logger.isDebugEnabled()) {
            logger.debug("Resetowanie zmiennych stanu weryfikacji");
        }
        // Every entry point calls this first. If cert cannot be encoded, the call aborts before
        // any field changes.
        certVerified = new X509Certificate(cert.getEncoded());
        // A null date means the current time for the status, and it makes processCrl require
        // current CRLs.
        validationDate = date;
        this.cautionPeriodDate = cautionPeriodDate;
        // Clearing the mask, status, flags, used CRLs and errors makes each call independent of
        // earlier calls on the same instance.
        reasonsMask.reset();
        status = RevocationReason.UNREVOKED;
        crlFound = false;
        verificationDone = false;
        usedCrls.clear();
        exceptions.reset();
    }

    /**
     * Metoda wykorzystywana przez verifyCertificate to ustawiania parametrów weryfikacji
     */
    private void setVerificationData(Date certValidationDate, final RevocationCheckMode endCertRevReq,
                                     final RevocationCheckMode caCertRevReq, final List<java.security.cert.X509Certificate> certVals,
                                     final List<Collection<X509CRL>> crlVals, final List<Collection<byte[]>> ocspVals) {
        // Must follow resetState. Only the given-data overload passes non-null lists, and
        // findCrlIssuerCertificate and the path verifier read them when givenDataMode is set.
        this.certValidationDate = certValidationDate;
        this.endCertRevReq = endCertRevReq;
        this.caCertRevReq = caCertRevReq;
        this.certVals = certVals;
        this.crlVals = crlVals;
        this.ocspVals = ocspVals;
    }

    @Override
    public RevocationReason verifyCertificate(java.security.cert.X509Certificate cert, Date date, Date cautionPeriodDate, iaik.x509.X509CRL crl)
            throws CertificateException, CrlVerificationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja certyfikatu na wskazanej CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert)
                    + "; date: " + date + "; CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl) + ")");
        }
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == crl) {
            throw new IllegalArgumentException("crl is null");
        }
        // Wraps the single CRL in a collection and delegates. That overload performs the reset,
        // the per-CRL processing and finalizeStatus.
        Collection<X509CRL> coll = new ArrayList<X509CRL>();
        coll.add(crl);
        return verifyCertificate(cert, coll, date, cautionPeriodDate);
    }

    /**
     * Builds a point with no URI names whose distributionPoint name is the certificate issuer as a
     * directoryName. hasCrlUri ignores it, and processCrl matches it against the CRL issuer.
     */
    private DistributionPoint buildIssuerDistributionPoint(java.security.cert.X509Certificate cert) throws CertificateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Tworzenie punktu dystrybucji na podstawie wystawcy certyfikatu (cert: "
                    + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        }
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        DistributionPoint dp = new DistributionPoint();
        try {
            Name certIssuerName = new Name(cert.getIssuerX500Principal().getEncoded());
            GeneralName generalName = new GeneralName(GeneralName.directoryName, certIssuerName);
            GeneralNames gnames = new GeneralNames();
            gnames.addName(generalName);
            dp.setDistributionPointName(gnames);
        } catch (Exception e) {
            throw new CertificateException("Błąd pobierania nazw wystawcy certyfikatu ("
                    + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")", e);
        }
        return dp;
    }

    @Override
    public RevocationReason verifyCertificate(java.security.cert.X509Certificate cert, String crlPath, Date date)
            throws MalformedURLException, CertificateException, CrlException {
        // crlPath must parse as a URL, because new URL below throws MalformedURLException
        // otherwise. Its string form becomes both the store key and the download address.
        if ((cert == null) || (crlPath == null)) {
            throw new IllegalArgumentException("cert or uri is null");
        }
        if (logger.isInfoEnabled()) {
            logger.info("Weryfikacja certyfikatu na CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; uri: "
                    + crlPath + ")");
        }

        // The date argument is stored as cautionPeriodDate while validationDate stays null. The
        // CRL must therefore be current and issued after date.
        resetState(cert, null, date);
        setVerificationData(null, RevocationCheckMode.clrCheck, RevocationCheckMode.clrCheck, null, null, null);
        givenDataMode = false;

        // fetchCrl runs without a date. If it returns null, the delegate throws
        // IllegalArgumentException. The delegate resets the state again and already calls
        // finalizeStatus.
        verifyCertificate(cert, null, date, fetchCrl(new URL(crlPath).toString(), null));
        // Runs finalizeStatus again on the state the delegate left behind. An undetermined status
        // has already thrown inside the delegate.
        finalizeStatus();
        return status;
    }

    /**
     * Weryfikuje certyfikat na CRL i dopisuje użyte listy CRL do podanej kolekcji.
     *
     * @param cert certyfikat weryfikowany
     * @param date data weryfikacji
     * @param cautionPeriodDate data do sprawdzenia daty aktualnosci listy CRL
     * @param crlCollCacheHit kolekcja, do której dopisywane są użyte listy CRL (może być null)
     * @throws CertificateException
     * @throws CrlException
     */
    @Override
    public RevocationReason verifyCertificate(java.security.cert.X509Certificate cert, Date date, Date cautionPeriodDate,
            Collection<X509CRL> crlCollCacheHit) throws CertificateException, CrlException {
        // Delegates to the store and download path, then appends the CRLs used by that call. If
        // the delegate throws UNDETERMINED, crlCollCacheHit stays unchanged.
        RevocationReason revocationReason = verifyCertificate(cert, date, cautionPeriodDate);
        if (null != crlCollCacheHit) {
            crlCollCacheHit.addAll(usedCrls);
        }
        if (logger.isInfoEnabled()) {
            logger.info("Zweryfikowano certyfikat na CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert)
                    + "; status: " + revocationReason + ")");
        }
        return revocationReason;
    }

    /**
     * Weryfikuje certyfikat <code>cert</code> i zwraca status certyfikatu na
     * jego podstawie wykorzystując listy CRL z magazynów i
     * Internetu o ile <code>downloadEnabled == true</code>.
     *
     * @param cert certyfikat weryfikowany
     * @param validationDate data weryfikacji
     * @param cautionPeriodDate data do sprawdzenia daty aktualnosci listy CRL
     * @param endCertRevReq
     * @param caCertRevReq
     * @throws CertificateException
     * @throws CrlException
     */
    @Override
    public RevocationReason verifyCertificate(java.security.cert.X509Certificate cert, Date validationDate, Date cautionPeriodDate,
            final RevocationCheckMode endCertRevReq, final RevocationCheckMode caCertRevReq) throws CertificateException,
            CrlException {
        if (logger.isInfoEnabled()) {
            logger.info("Weryfikacja certyfikatu na CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: "
                    + validationDate + ")");
        }

        // Each call starts from cleared state with no given-data lists, so signer paths are
        // checked against the verifier's own sources.
        resetState(cert, validationDate, cautionPeriodDate);
        setVerificationData(null, endCertRevReq, caCertRevReq, null, null, null);
        givenDataMode = false;

        // punkty dystrybucji z konfiguracji i z certyfikatu
        Collection<DistributionPoint> dps = getDistributionPoints(certVerified);
        // One selector serves every point. It is narrowed to the issuer only for the fallback scan
        // below.
        NextUpdateCrlSelector nextUpdateCrlSelector = new NextUpdateCrlSelector();
        for (DistributionPoint dp : dps) {
            iaik.x509.X509CRL crl = null;
            try {
                // An error getting a CRL for one point is registered, and the next point is tried.
                // A null result means no source held a CRL for this point.
                crl = findCrl(dp, nextUpdateCrlSelector, validationDate);
            } catch (CRLException e) {
                logger.warn("Błąd w czasie pobierania CRL", e);
                exceptions.register(new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
                continue;
            } catch (MalformedURLException e) {
                logger.warn("Błąd w czasie pobierania CRL", e);
                exceptions.register(new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL, FaultUtils.getFaultString(e)));
                continue;
            } catch (IOException e) {
                logger.warn("Błąd w czasie pobierania CRL", e);
                exceptions.register(new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL, FaultUtils.getFaultString(e)));
                continue;
            }
            if (null != crl) {
                try {
                    processCrl(crl, dp);
                } catch (CrlVerificationException ex) {
                    exceptions.register(ex);
                }
            }
            // Stops at the first point that finishes the check, so later points are not fetched or
            // downloaded.
            if (verificationDone) {
                break;
            }
        }

        // Znajdź CRL na podstawie 'wystawcy' w magazynach
        // tylko wtedy, gdy verificationDone == false oraz 
        // punkty dystrybucji nie zawierają
        // żadnego URI
        if (!verificationDone && !hasCrlUri(dps)) {
            // The fallback runs only when no point has a URI. CRLs are then sought across every
            // key of the primary store, and then of the secondary store, with the issuer criterion
            // reset to the verified certificate's issuer.
            nextUpdateCrlSelector.setIssuers(null);
            nextUpdateCrlSelector.addIssuer(certVerified.getIssuerX500Principal());
            // The synthetic issuer-named point lets processCrl match these CRLs by issuer name
            // alone.
            DistributionPoint dp = buildIssuerDistributionPoint(certVerified);
            checkCrlsFromStore(cert, primaryStore, nextUpdateCrlSelector, dp, validationDate);
            // The secondary store is scanned only if the primary store did not finish the check.
            if (!verificationDone) {
                checkCrlsFromStore(cert, secondaryStore, nextUpdateCrlSelector, dp, validationDate);
            }
        }

        // Returns only a determined status, because finalizeStatus throws for UNDETERMINED.
        finalizeStatus();
        return status;
    }

    /** Weryfikuje certyfikat <code>cert</code> i zwraca jego status
     * wykorzystując tylko podane jako argumenty listy CRL.
     * @param cert
     * @param crlsToUse
     * @param date
     * @param cautionPeriodDate
     * @throws CertificateException
     * @throws CrlVerificationException
     */
    @Override
    public RevocationReason verifyCertificate(java.security.cert.X509Certificate cert, Collection<X509CRL> crlsToUse, Date date,
            Date cautionPeriodDate) throws CertificateException, CrlVerificationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja certyfikatu na podanej kolekcji CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert)
                    + "; date: " + date + "; crlsToUse: " + CrlFormatter.getIssuerAndThisUpdate(crlsToUse) + ")");
        }
        // Each CRL is tried against the certificate's own points plus the issuer-named point,
        // until one of them finishes the check. Configured points are not used in this overload.
        if (null == cert || null == crlsToUse) {
            throw new IllegalArgumentException("cert or crlsToUse is null");
        }
        resetState(cert, date, cautionPeriodDate);
        setVerificationData(null, RevocationCheckMode.clrCheck, RevocationCheckMode.clrCheck, null, null, null);
        givenDataMode = false;
        
        for (X509CRL crl : crlsToUse) {
            try {
                // A CRL failing CrlUtils.matchDate for date is only logged, not registered, so it
                // is missing from the final error message.
                if (CrlUtils.matchDate(crl, date)) {
                    // punkty dystrybucji z certyfikatu
                    Set<DistributionPoint> crlPoints = getCertDistributionPoints(certVerified);
                    /* punkt dystrybucji na podstawie wystawcy certyfikatu */
                    crlPoints.add(buildIssuerDistributionPoint(certVerified));
                    iaik.x509.X509CRL x509Crl = new iaik.x509.X509CRL(crl.getEncoded());
                    for (DistributionPoint dp : crlPoints) {
                        // A rejection by processCrl is caught outside the inner loop, so the
                        // remaining points are not tried for that CRL.
                        processCrl(x509Crl, dp);
                        if (verificationDone) {
                            break;
                        }
                    }
                } else {
                    logger.warn("Lista CRL nie jest aktualna (" + CrlFormatter.getIssuerAndThisUpdate(crl) + ")");
                }
            } catch (CRLException e) {
                logger.warn("Błąd w CRL", e);
                exceptions.register(new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
            } catch (CrlVerificationException ex) {
                exceptions.register(ex);
            }
            // Stops at the first CRL that finishes the check; later CRLs in the collection are not
            // examined.
            if (verificationDone) {
                break;
            }
        }
        
        finalizeStatus();
        return status;
    }

    /** 
     * Weryfikuje certyfikat <code>cert</code> bazując na podanych danych (certyfikaty, listy CRL, odpowiedzi OCSP)
     *
     * @param cert certyfikat weryfikowany
     * @param validationDate data weryfikacji
     * @param certValidationDate data weryfikacji ścieżki wystawcy CRL
     * @param cautionPeriodDate data do sprawdzenia daty aktualnosci listy CRL
     * @param endCertRevReq
     * @param caCertRevReq
     * @param certVals certyfikaty
     * @param crlVals listy CRL przypisane do certyfikatów z certVals
     * @param ocspVals odpowiedzi OCSP przypisane do certyfikatów z certVals
     * @throws CertificateException
     * @throws CrlVerificationException
     */
    @Override
    public RevocationReason verifyCertificate(java.security.cert.X509Certificate cert, Date validationDate, Date certValidationDate,
            Date cautionPeriodDate, final RevocationCheckMode endCertRevReq, final RevocationCheckMode caCertRevReq,
            final List<java.security.cert.X509Certificate> certVals, final List<Collection<X509CRL>> crlVals,
            final List<Collection<byte[]>> ocspVals) throws CertificateException, CrlVerificationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja certyfikatu na podanych danych (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert)
                    + "; date: " + validationDate + ")");
        }

        // Only cert and endCertRevReq are checked here; the lists are used as given.
        if (null == cert || null == endCertRevReq) {
            throw new IllegalArgumentException("cert or crlsToUse is null");
        }
        resetState(cert, validationDate, cautionPeriodDate);
        setVerificationData(certValidationDate, endCertRevReq, caCertRevReq, certVals, crlVals, ocspVals);
        // Setting givenDataMode after setVerificationData makes the CRL signer search and its path
        // check use only certVals, crlVals and ocspVals.
        givenDataMode = true;

        // Only the CRLs paired with cert in crlVals are considered. If cert is not in certVals,
        // nothing is processed, and finalizeStatus throws UNDETERMINED with
        // UNI_CRL_NO_CRL_AVAILABLE among the errors.
        Collection<X509CRL> crls = findCrlsForCert(cert, certVals, crlVals);

        if (crls != null) {
            for (X509CRL crl : crls) {
                try {
                    // Same per-CRL loop as the collection overload, but dated by validationDate.
                    if (CrlUtils.matchDate(crl, validationDate)) {
                        // punkty dystrybucji z certyfikatu
                        Set<DistributionPoint> crlPoints = getCertDistributionPoints(certVerified);
                        /* punkt dystrybucji na podstawie wystawcy certyfikatu */
                        crlPoints.add(buildIssuerDistributionPoint(certVerified));
                        iaik.x509.X509CRL x509Crl = new iaik.x509.X509CRL(crl.getEncoded());
                        for (DistributionPoint dp : crlPoints) {
                            processCrl(x509Crl, dp);
                            if (verificationDone) {
                                break;
                            }
                        }
                    } else {
                        logger.warn("Lista CRL nie jest aktualna (" + CrlFormatter.getIssuerAndThisUpdate(crl) + ")");
                    }
                } catch (CRLException e) {
                    exceptions.register(new CrlVerificationException(ErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
                } catch (CrlVerificationException ex) {
                    exceptions.register(ex);
                }
                if (verificationDone) {
                    break;
                }
            }
        }
        
        finalizeStatus();
        return status;
    }

    /**
     * Szuka list crl przypisanych do cert w podanych listach
     * @return listy CRL lub null, gdy certyfikatu nie ma w certVals
     */
    private Collection<X509CRL> findCrlsForCert(java.security.cert.X509Certificate cert, final List<java.security.cert.X509Certificate> certVals,
                                                final List<Collection<X509CRL>> crlVals) {
        // certVals and crlVals are parallel lists: the CRLs for certVals.get(i) are
        // crlVals.get(i). Certificates are found by equals, and the first equal entry wins.
        if (certVals.contains(cert)) { // znaleziono certyfikat w tablicach
            return crlVals.get(certVals.indexOf(cert));
        } else {
            return null;
        }
    }

    /**
     * Weryfikuje certyfikat i zapisuje dane potrzebne podczas weryfikacji certyfikatów
     * nadrzędnych w listach. certVals, crlVals oraz ocspVals muszą być wszystkie null
     * lub wszystkie różne od null
     *
     * @param cert certyfikat weryfikowany
     * @param validationDate data weryfikacji
     * @param cautionPeriodDate data do sprawdzenia daty aktualnosci listy CRL
     * @param endCertRevReq
     * @param caCertRevReq
     * @param certVals certyfikaty zweryfikowane
     * @param crlVals listy CRL użyte do weryfikacji certyfikatów z certVals
     * @param ocspVals odpowiedzi OCSP użyte do weryfikacji certyfikatów z certVals
     * @throws CertificateException
     * @throws CrlException
     */
    @Override
    public RevocationReason verifyCertificate(java.security.cert.X509Certificate cert, Date validationDate, Date cautionPeriodDate,
            RevocationCheckMode endCertRevReq, RevocationCheckMode caCertRevReq, List<java.security.cert.X509Certificate> certVals,
            List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException, CrlException {
        if (logger.isInfoEnabled()) {
            logger.info("Weryfikacja certyfikatu na CRL ze zwracaniem użytych danych (cert: "
                    + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; date: " + validationDate + "; endCertRevReq: "
                    + endCertRevReq + "; caCertsRevReq: " + caCertRevReq + "; certVals: "
                    + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: "
                    + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");
        }

        // Requires the three parallel lists to be all absent or all present, so an index found in
        // certVals is also valid for crlVals and ocspVals.
        if (null == certVals) { // listy muszą być wszystkie podane lub wszystkie null
            if (null != crlVals || null != ocspVals) {
                throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
            }
        } else if (null == crlVals || null == ocspVals) {
            throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
        }
        // The check itself uses the stores and downloads, not these lists. The lists only receive
        // the outcome, and nothing is recorded if the check throws.
        RevocationReason revocationReason = verifyCertificate(cert, validationDate, cautionPeriodDate, endCertRevReq, caCertRevReq);
        if (null != crlVals && null != certVals) {
            int certIdx = certVals.indexOf(cert);
            // A new certificate appends one entry to each list at the same index, keeping them
            // parallel. For example, with two certificates already recorded, cert goes to index 2
            // in all three, with an empty OCSP collection.
            if (-1 == certIdx) { // dodaj certyfikat do listy
                certVals.add(cert);
                crlVals.add(usedCrls);
                ocspVals.add(new ArrayList<byte[]>());
            } else { // uaktualnij istniejącą listę CRL
                // A certificate already recorded gets the used CRLs appended to its existing CRL
                // collection at the same index.
                crlVals.get(certIdx).addAll(usedCrls);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Zweryfikowano certyfikat na CRL (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert)
                    + "; status: " + revocationReason + "; date: " + validationDate + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: "
                    + caCertRevReq + "; certVals: " + CertificateStrings.getSubjectAndSerialNumberString(certVals) + "; crlVals: "
                    + CrlFormatter.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OcspUtils.getResponderNameAndProducedAt(ocspVals) + ")");
        }
        return revocationReason;
    }         

    /** Znajduje certyfikat wystawcy listy CRL: certyfikat wskazany przez AKI z CRL, jeśli
     * ma wspólny certyfikat root z certyfikatem weryfikowanym, a w przeciwnym razie
     * wystawcę certyfikatu weryfikowanego. */
    private X509Certificate findCrlIssuer(X509Certificate certVerified, iaik.x509.X509CRL crl) {

        if (null == certVerified) {
            throw new NullPointerException("'certVerified' can't be null");
        }
        if (null == crl) {
            throw new NullPointerException("'crl' can't be null");
        }

        X500Principal crlIssuer = crl.getIssuerX500Principal();

        // The CRL must come from an issuer with the same name as the verified certificate's
        // issuer. Otherwise null is returned, which findCrlIssuerCertificate turns into
        // UNI_CRL_ISSUER_NOT_FOUND.
        if (!certVerified.getIssuerX500Principal().equals(crlIssuer)) {
            logger.warn("Nazwa wystawcy certyfikatu weryfikowanego i wystawcy CRL są różne (cert )");
            return null;
        }

        // With an AKI, the signer is first looked up by it. Finding no certificate returns null at
        // once, while a lookup error is only logged and falls back to the direct issuer.
        AuthorityKeyIdentifier aki = CrlUtils.getAki(crl);
        java.security.cert.X509Certificate akiCert = null;
        if (null != aki) {
            try {
                akiCert = certificateSource.getCertificate(aki);
                if (null == akiCert) {
                    logger.debug("Nie znaleziono certyfikatu podpisującego CRL na podstawie AKI z CRL");
                    return null;
                }
            } catch (CertificateStoreException ex) {
                logger.warn("Błąd podczas szukania certyfikatu na podstawie AKI z CRL", ex);
            } catch (CodedException ex) {
                logger.warn("Błąd podczas szukania certyfikatu na podstawie AKI z CRL", ex);
            }
        } else {
            logger.debug("Nie odczytano rozszerzenia AuthorityKeyIdentifier z CRL. (cert weryfikowany: "
                    + CertificateStrings.getSubjectAndSerialNumberString(certVerified) + "; CRL: "
                    + CrlFormatter.getIssuerAndThisUpdate(crl) + ")");
        }

        java.security.cert.X509Certificate issCrlCertByName = null;
        // The AKI certificate is accepted only when both paths end at the same root. For example,
        // a separate CRL-signing certificate under the same root is chosen, but one under another
        // root is replaced by the direct issuer.
        if (akiCert != null && hasCommonRoot(certVerified, akiCert)) {
            issCrlCertByName = akiCert;
        }

        // get the crl issuer by name from the certificatestore
        if (null == issCrlCertByName) {
            // The direct issuer from the store is the fallback. Store errors are only logged and
            // leave issCrlCertByName null.
            try {
                // otherwise get the issuing certificate
                issCrlCertByName = certificateSource.getIssuerCertificate(certVerified);
            } catch (CertificateStoreException ex) {
                logger.warn("Błąd podczas szukania certyfikatu do weryfikacji CRL", ex);
            } catch (CodedException ex) {
                logger.warn("Błąd podczas szukania certyfikatu do weryfikacji CRL", ex);
            }
        }

        X509Certificate result = null;
        try {
            // Converts to the iaik type. A conversion failure is logged and yields null.
            result = CertificateConverter.convert(issCrlCertByName);
        } catch (CertificateException e) {
            logger.error("Błąd konwertowania obiektu X509Certificate", e);
        }
        return result;
    }

    /**
     * Zwraca true tylko jeżeli kompletne ścieżki certyfikacji obu certyfikatów
     * kończą się tym samym certyfikatem root.
     */
    private boolean hasCommonRoot(java.security.cert.X509Certificate cert1, java.security.cert.X509Certificate cert2) {
        if (null == cert1 || null == cert2) {
            throw new NullPointerException("'cert1' nor 'cert2' can't be null");
        }
        try {
            // Both certification paths must be complete according to the store. A missing or
            // incomplete path gives false.
            CertificationPath c1CertPath = certificateSource.getCertificationPath(cert1);
            if (null == c1CertPath || !c1CertPath.isComplete()) {
                return false;
            }
            CertificationPath c2CertPath = certificateSource.getCertificationPath(cert2);
            if (null == c2CertPath || !c2CertPath.isComplete()) {
                return false;
            }
            if (!c1CertPath.getRootCertificate().equals(c2CertPath.getRootCertificate())) {
                return false;
            }
            return true;
        } catch (CertificateStoreException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Bład podczas sprawdzania czy certyfikaty maj wspólny certyfikat root", e);
            }
            // Store errors count as no common root, so findCrlIssuer falls back to the direct
            // issuer.
            return false;
        } catch (CodedException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Bład podczas sprawdzania czy certyfikaty maj wspólny certyfikat root", e);
            }
            return false;
        }
    }

    /**
     * Sprawdza czy dla certyfikatu weryfikowanego można szukać certyfikatu CRL Signera
     * innego niż bezpośredni wystawca certyfikatu weryfikowanego
     * (na podstawie listy odcisków SHA-1 wystawców w konfiguracji).
     *
     * @param certVerified certyfikat weryfikowany
     * @return true jeśli w konfiguracji jest ustawione, że dla wystawcy podanego certyfikatu
     *         dozwolony jest inny certyfikat podpisujący CRL
     */
    private boolean isDifferentSignerAllowed(X509Certificate certVerified) {
        if (null == certVerified) {
            throw new NullPointerException("'certVerified' can't be null");
        }
        boolean result = false;

        try {
            // The property lists SHA-1 fingerprints of issuer certificates. A blank or missing
            // value gives false without asking the store.
            String allowedIssuersStr = ConfigManager.getInstance().getProperty(
                    "pl.pelritec.procertum.crl.differentCrlSignerCertAllowed.issuers", "");
            if (StringUtils.isBlank(allowedIssuersStr)) {
                return false;
            }
            List<byte[]> allowedIssuersInHex = CertificatePropertyKeys.parseSha1(allowedIssuersStr);
            // The fingerprint comes from the verified certificate's issuer, not from any CRL
            // signer, so the setting applies per issuing CA.
            java.security.cert.X509Certificate issuerCertificate = certificateSource.getIssuerCertificate(certVerified);
            if (null == issuerCertificate) {
                logger.warn("nie znaleziono certyfikatu wystawcy (cert: " + CertificateStrings.getSubjectAndSerialNumberString(certVerified) + ")");
                return false;
            }
            X509Certificate issuerCertificateX509 = CertificateConverter.convert(issuerCertificate);
            byte[] certFingerprint = issuerCertificateX509.getFingerprintSHA();
            for (byte[] issuerInHex : allowedIssuersInHex) {
                // Fingerprints are compared as byte arrays, and the first equal entry allows a
                // different signer.
                if (Arrays.equals(certFingerprint, issuerInHex)) {
                    result = true;
                    break;
                }
            }
        } catch (ProcertumUtilException e) {
            // Any configuration, store or conversion error is logged and leaves result false, so
            // the caller uses the direct issuer.
            logger.error("Błąd podczas odczytu ustawień z konfiguracji", e);
        } catch (CertificateStoreException e) {
            logger.error("Błąd podczas odczytu ustawień z konfiguracji", e);
        } catch (CodedException e) {
            logger.error("Błąd podczas odczytu ustawień z konfiguracji", e);
        } catch (CertificateException e) {
            logger.error("Błąd podczas odczytu ustawień z konfiguracji", e);
        }

        return result;
    }

}
