package pl.pelritec.procertum.util.cert;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCSyntaxV1;
import iaik.x509.extensions.qualified.structures.QCSyntaxV2;
import iaik.x509.extensions.qualified.structures.UnknownQCStatementInfo;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ExtendedKeyUsageDescriptions;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.crypto.KeyIdentifierGenerator;
import pl.pelritec.procertum.util.x500.X500Utils;
import pl.pelritec.x509.extensions.qualified.structures.SubjectSignatureTypeStatement;

/**
 * Klasa udostępnia usługi ogólnego przeznaczenia dla certyfikatów.
 * 
 */
public class CertificateValidator {
    private static final Logger log = LoggerFactory.getLogger(CertificateValidator.class);

    /**
     * Nazwa właściwości włączającej sprawdzanie AKI zarówno po <code>keyIdentifier</code>, jak i po
     * wystawcy i numerze seryjnym
     */
    public static final String CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING = "pl.pelritec.procertum.checkAkiBothKiAndIssuerSerial";

    /**
     * Any value BooleanUtils reads as true ("true", "yes", "on", in any case) enables the stricter
     * AKI matching. Anything else leaves it off.
     */
    private static boolean isAkiBothKiAndIssuerSerialCheckEnabled() {
        return BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty(CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING, "false").trim());
    }

    /**
     * Metoda sprawdza, czy certyfikat nadaje się do używania do weryfikacji podpisów znacznika czasowego. W
     * przypadku kiedy nie można odczytać rozszerzenia <code>extendedKeyUsage</code> zwracane jest 
     * <code>false</code>.
     * <p>Przy wykonywaniu weryfikacji nie jest uwzględniane to, czy certyfikat jest dla TSA kwalifikowanego czy 
     * niekwalifikowanego.
     * 
     * @param cert sprawdzany certyfikat
     * @return <code>true</code> jeśli certyfikat nadaje się do weryfikacji podpisów znacznika czasowego
     *      <code>false</code> jeśli certyfikat nie nadaje się do weryfikacji podpisów znacznika czasowego lub 
     *      nie można odczytać za pomocą biblioteki IAIK rozszerzenia <code>extendedKeyUsage</code>
     */
    public static boolean isForTimeStamping(X509Certificate cert) {
    	// Only the exact text "true", after trimming, bypasses every check below and accepts any
    	// certificate.
    	if(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.disableTimeStampingCertUsageCheck", "false").trim().equals("true")){
    		return true;
    	}
        try{
            // Lenient mode is the default. Criticality is ignored, and timeStamping may appear
            // among other purposes. getExtendedKeyUsages returns an empty array for a missing or
            // unreadable extension, which makes contains false.
            if(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.enableStrictRfc3161TsaCertUsageCheck",
            "false").trim().equals("false")){
                //Zezwalaj na certyfikaty w których extendedKeyUsage nie jest krytyczne (domyślne zachowanie)
                if (null == CertificateValidator.getExtendedKeyUsages(cert)){
                    return false;
                }
                return Arrays.asList(CertificateValidator.getExtendedKeyUsages(cert)).contains(ExtendedKeyUsage.timeStamping);
            }else{
                //Zbadaj czy rozszerzenie extendedKeyUsage jest krytyczne i jednocześnie ma wartość id-kp-timeStamping
                ObjectID[] usageArray = CertificateValidator.getCriticalExtendedKeyUsages(cert);
                //Przypadki kiedy zwracane jest false:
                if(null == usageArray){
                    if(log.isDebugEnabled())
                        log.debug("'extendedKeyUsage' nie jest krytyczne lub nie jest określone - cert nie nadaje się dla TSA" +
                                "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
                return false;
                }
                // Strict mode accepts exactly one purpose; timeStamping listed alongside anything
                // else is refused.
                if(usageArray.length != 1){
                    if(log.isDebugEnabled())
                        log.debug("'extendedKeyUsage' zawiera więcej niż jedno użycie - cert nie nadaje się dla TSA" +
                                "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
                    return false;
                }
                if(!ExtendedKeyUsage.timeStamping.equals(usageArray[0])){
                    if(log.isDebugEnabled())
                        log.debug("'extendedKeyUsage' nie zawiera użycia 'id-kp-timeStamping' - cert nie nadaje się dla TSA" +
                                "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
                    return false;                
                }
                //Przypadek kiedy zwracane jest true:
                log.info("'extendedKeyUsage' spełnia warunki dla TSA (cert: " +
                        CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
                return true;
            }
        }catch (CertificateException ce){
            if(log.isDebugEnabled())
                log.debug("nie można odczytać 'extendedKeyUsage' - cert nie nadaje się dla TSA");
            return false;
        }
    }
    
    /**
     * Metoda sprawdza (wybiórczo), czy certyfikat nadaje się do weryfikacji odpowiedzi OCSP. W
     * przypadku kiedy nie można odczytać rozszerzenia <code>extendedKeyUsage</code> zwracane jest 
     * <code>false</code>.
     * <p>Przy wykonywaniu weryfikacji nie jest uwzględniane to, czy certyfikat jest dla OCSP kwalifikowanego czy 
     * niekwalifikowanego.
     * 
     * @param cert sprawdzany certyfikat
     * @return <code>true</code> jeśli certyfikat ma ustawione extendedKeyUsage = OCSPsigning
     *      <code>false</code> jeśli certyfikat nie ma ustawionego użycia lub extendedKeyUsage nie jest ustawione 
     */
    public static boolean isForOCSPSigning(X509Certificate cert) {
            ExtendedKeyUsage eku = null;

            // A read failure is logged and gives false. Criticality is not considered here, and
            // ocspSigning anywhere in the list is enough.
            try {
                eku = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
            } catch (X509ExtensionInitException e) {
                log.error("", e);
                return false;
            }                   
            
            if(null==eku){
                log.debug("Brak rozszerzenia ExtendedKeyUsage w certyfikacie (cert: " +
                        CertificateStrings.getSubjectAndSerialNumberString(cert));
                
                return false;
            }
            
            ObjectID[] kpIds = eku.getKeyPurposeIDs();
                        
            for(int i=0;i<kpIds.length;i++){
                if(ExtendedKeyUsage.ocspSigning.equals(kpIds[i]))
                    return true;    
            }
    return false;
    }
    
    /**
     * Metoda sprawdza (wybiórczo), czy certyfikat nadaje się do pracy z serwerem DVCS.
     * 
     * @param cert sprawdzany certyfikat
     * @return <code>true</code> jeśli certyfikat ma w extendedKeyUsage użycie dvcsSigning
     *      <code>false</code> jeśli certyfikat nie ma ustawionego użycia lub extendedKeyUsage nie jest ustawione 
     */
    public static boolean isForDVCS(X509Certificate cert) {
            ExtendedKeyUsage eku = null;
    
            // Same rules as isForOCSPSigning: a read failure or a missing extension gives false,
            // and criticality is ignored.
            try {
                eku = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
            } catch (X509ExtensionInitException e) {
                log.error("", e);
                return false;
            }                   
            
            if(null==eku){
                log.debug("Brak ExtKeyUsage w certyfikacie: " + CertificateStrings.getSubjectAndSerialNumberString(cert));
                return false;
            }
            
            // Any entry equal to OidRegistry.dvcsSigning accepts the certificate, whatever the
            // other purposes are.
            ObjectID[] kpIds = eku.getKeyPurposeIDs();
        
            for(int i=0;i<kpIds.length;i++){
                if(kpIds[i].equals(OidRegistry.dvcsSigning))
                    return true;
            }
    return false;
    }
    
    /**
     * Metoda sprawdza, czy certyfikat nadaje się wyłącznie do usługi niezaprzeczalności.
     * <p>
     * <code>false</code> zwracane jest, gdy certyfikat nie ma pola <code>keyUsage</code>,
     * gdy w polu <code>keyUsage</code> ustawiona jest inna flaga niż <code>nonRepudiation</code>
     * lub gdy krytyczne rozszerzenie ExtendedKeyUsage ogranicza użycie certyfikatu.
     * 
     * <br> 
     * <br> 
     * Przykłady zwracanych wartości:
     * <ul>
     * <br>
     * <li>certyfikat ma ustawione pole <code>keyUsage</code> oraz w polu tym
     * ustawiony jedynie bit <code>nonRepudiation</code> - zwracane jest 
     * <code>true</code>.
     * <br>
     * <li>certyfikat ma ustawione pole <code>keyUsage</code> oraz w polu tym
     * ustawiony jedynie bit <code>digitalSignature</code> - zwracane jest
     * <code>false</code>.
     * <br>
     * </ul>
     * 
     * @param cert
     *            certyfikat, który ma być sprawdzony
     * @return <code>true</code> jeśli certyfikat nadaje się wyłącznie do usługi
     *         niezaprzeczalności
     * @throws java.security.cert.CertificateException
     *             w razie wystąpienia problemu z odczytem
     */
    public static boolean isForNonRepudiationOnly(java.security.cert.X509Certificate cert) throws CertificateException {
        // A null certificate is rejected with IllegalArgumentException rather than false.
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        
                
        boolean result = false;
        
        boolean[] keyUsage = cert.getKeyUsage();

        // An absent keyUsage means the certificate is not for non-repudiation only. This is the
        // opposite of isForCRLSign and isForKeyCertSign, where absence allows the use.
        if (keyUsage == null) {
            log.debug("Certyfikat nie jest certyfikatem kwalifikowanym, brak rozszerzenia KeyUsage" +
                    " (" + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            return false;
        }
        // sprawdzenie czy ustawiona jest tylko flaga nonRepudiation - jesli nie
        // to nie moze byc certyfikatem tylko do nonRepudiation                
        result = !keyUsage[0] && keyUsage[1] && !keyUsage[2] && !keyUsage[3]
                && !keyUsage[4] && !keyUsage[5] && !keyUsage[6] && !keyUsage[7]
                && !keyUsage[8];

        // keyUsage alone is not enough: a critical EKU that lacks anyExtendedKeyUsage also
        // disqualifies the certificate.
        if(true == result)
            result = isExtendedKeyUsageNonRepudiationOnly(cert);
        
        if(false == result){
            //jeśli znajdziemy już na tym etapie powód dlaczego certyfikat
            //nie jest do nonRepudiation to logujemy komunikat
            log.debug("Certyfikat nie jest certyfikatem kwalifikowanym, " +
                    "nieprawidłowa wartość KeyUsage" +
                    " (" + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            return false;
        }
        return true;
    }

    /**
     * Metoda sprawdza czy poprzez rozszerzenie OID: 0.4.0.1862.1.6 w certyfikacie podpisującym znajdują się informacje, że jest to certyfikat kwalifikowany.
     * @param cert certyfikat podpisujący
     * @return <code>true</code> jeśli jest certyfikat kwalifikowany
     * @throws CertificateException
     */
    public static boolean isEtsiQualified(java.security.cert.X509Certificate cert) throws CertificateException {
        if (cert == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        iaik.x509.X509Certificate iaikCert = null;
        iaikCert = ESSUtil.convertCertificate(cert);

        ObjectID id_statement_1 = new ObjectID("0.4.0.1862.1.6");
        ObjectID id_statement_2 = new ObjectID("0.4.0.1862.1.6.1");
        ObjectID id_statement_3 = new ObjectID("0.4.0.1862.1.6.2");

        // These are the two accepted statement-info values: a SEQUENCE holding id_statement_2, or
        // one holding id_statement_3. Each is decoded into an UnknownQCStatementInfo under
        // id_statement_1.
        SEQUENCE s = new SEQUENCE();
        s.addComponent(id_statement_2);
        SEQUENCE ss = new SEQUENCE();
        ss.addComponent(id_statement_3);
        UnknownQCStatementInfo info1 = new UnknownQCStatementInfo(id_statement_1);
        UnknownQCStatementInfo info2 = new UnknownQCStatementInfo(id_statement_1);
        info1.decode(s);
        info2.decode(ss);
        try {
            // A missing QCStatements extension means not qualified. A malformed extension is
            // reported as CertificateException rather than false.
            QCStatements q = (QCStatements) iaikCert.getExtension(QCStatements.oid);
            if (q == null) {
                return false;
            }
            QCStatement[] list = q.getQCStatements();
            for (QCStatement qCStatement : list) {
                // 0.4.0.1862.1.6
                if (qCStatement.getStatementID().equals(id_statement_1)) {

                    UnknownQCStatementInfo unqs = (UnknownQCStatementInfo) qCStatement.getStatementInfo();

                    // Equality is judged by the hashCode of the decoded info, not by equals. A
                    // statement under id_statement_1 qualifies only if its info hashes like one of
                    // the two reference values.
                    if (unqs.hashCode() == info1.hashCode() || unqs.hashCode() == info2.hashCode()) {

                        return true;
                    }

                }
            }
        } catch (X509ExtensionInitException e) {
            log.error("Błąd podczas parsowania certyfikatu", e);
            throw new CertificateException(e);
        }
        return false;
    }

    /**
     * Metoda sprawdza czy certyfikat podpisujący jest certyfikatem kwalifikowanym: na podstawie
     * {@link #isEtsiQualified(java.security.cert.X509Certificate)} lub, gdy certyfikat jest wyłącznie
     * do usługi niezaprzeczalności, na podstawie znanych identyfikatorów w rozszerzeniu QCStatements.
     * 
     * @param cert
     *            certyfikat podpisujący
     * @return <code>true</code> jeśli jest certyfikat kwalifikowany
     * @throws CertificateException
     */
    public static boolean isQualified(java.security.cert.X509Certificate cert) throws CertificateException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        // ETSI qualification short-circuits everything else, including the keyUsage test below.
        if(isEtsiQualified(cert)){
            return true; 
        }
        // sprawdzenie musi zacząć się od sprawdzenia czy
        // certyfikat może być do nonRepudiation
        if (false == isForNonRepudiationOnly(cert)) {
            return false;
        }

        // Every QC statement in the certificate must have its id in this list. A single unknown id
        // makes the certificate non-qualified.
        List<ObjectID> validQCStatmentsIds = new ArrayList<ObjectID>();
        validQCStatmentsIds.add(QCSyntaxV1.statementID);

        validQCStatmentsIds.add(QCSyntaxV2.statementID);
        validQCStatmentsIds.add(QcEuCompliance.statementID);
        validQCStatmentsIds.add(QcEuLimitValue.statementID);
        validQCStatmentsIds.add(QcEuRetentionPeriod.statementID);
        validQCStatmentsIds.add(new ObjectID("0.4.0.1862.1.4"));

        String country = "PL";
        // SubjectSignatureTypeStatement is accepted only when the issuer name carries country PL,
        // compared case-insensitively.
        if (isIssuerCountry(cert, country))
            validQCStatmentsIds.add(SubjectSignatureTypeStatement.statementID);

        iaik.x509.X509Certificate iaikCert = null;
        iaikCert = ESSUtil.convertCertificate(cert);

        // flag mowiacy czy wszystkie OID sa znane
        boolean allKnownQCStatementOids = true;
        try {
            QCStatements q = (QCStatements) iaikCert.getExtension(QCStatements.oid);
            // If the QCStatements extension is absent, control falls through to the final true, so
            // a non-repudiation-only certificate without statements counts as qualified. An
            // extension with an empty statement list also returns true.
            if (q != null) {
                QCStatement[] list = q.getQCStatements();

                for (QCStatement qCStatement : list) {
                    ObjectID id_statement = qCStatement.getStatementID();
                    boolean knownQCStatmentOid = false;
                    // sprawdza czy znaleziony OID jest w liscie
                    // dozwolonych
                    for (ObjectID objectID : validQCStatmentsIds) {
                        if (objectID.equals(id_statement)) {
                            // break i zmiana flagi - znalezlismy
                            // dozwolony OID
                            knownQCStatmentOid = true;
                            break;
                        }
                    }
                    // jezeli nie istnieje dany OID to zmieniamy
                    // flage i przerywamy sprawdzanie
                    if (knownQCStatmentOid == false) {
                        allKnownQCStatementOids = false;
                        break;
                    }

                }
                if (allKnownQCStatementOids == false) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (X509ExtensionInitException e) {
            log.error("Błąd podczas parsowania certyfikatu", e);
            throw new CertificateException(e);

        }
        return true;
    }

    /**
     * Metoda sprawdza, czy wystawca certyfikatu pochodzi z danego kraju.
     * 
     * @param certificate sprawdzany certyfikat
     * @param order kod kraju
     * @return true jeśli atrybut kraju w nazwie wystawcy odpowiada podanemu kodowi, false w przeciwnym razie  
     * @throws CertificateException 
     */
    private static boolean isIssuerCountry(java.security.cert.X509Certificate certificate, String order) throws CertificateException {
        if (null == certificate) {
            throw new IllegalArgumentException("cert is null");
        }
        if (StringUtils.isBlank(order)) {
            return false;
        }
        String issuerCountry = null;

        // wystawca (issuer) certyfikatu
        Name certIssuer = null;
        List avas;
        try {
            // The issuer is re-parsed from its DER encoding into an IAIK Name. A parse failure is
            // rethrown as CertificateException, so isQualified propagates it.
            certIssuer = new Name(certificate.getIssuerX500Principal().getEncoded());
            avas = X500Utils.getAVAs(certIssuer);
        } catch (CodingException e) {
            log.error("Błąd podczas parsowania certyfikatu", e);

            throw new CertificateException(e);
        }

        // If the issuer name holds several country attributes, the last one read wins. With no
        // country attribute issuerCountry stays null, which never equals order.
        for (Iterator iterator = avas.iterator(); iterator.hasNext();) {
            AVA ava = (AVA) iterator.next();
            if (ava.getType().equals(ObjectID.country)) {
                issuerCountry = ava.getValue().toString();
            }
        }
        if (order.equalsIgnoreCase(issuerCountry))
            return true;

        return false;
    }

    /**
     * Funkcja sprawdza czy podany certyfikat może być wykorzystany do
     * podpisywania listy CRL,<br/>
     * tzn. czy flaga CrlSign w certyfikacie jest ustawiona
     * 
     * @param certificate
     * @return true - jesli certyfikat podpisuje listy CRL oraz wtedy gdy
     *         certyfikat nie ma rozszerzenia keyUsage
     */
    public static boolean isForCRLSign(X509Certificate certificate) {
        boolean canSignCRLs = false;

        boolean[] issuerKeyUsage = certificate.getKeyUsage();

        // No keyUsage means no restriction, so CRL signing is allowed. Otherwise index 6 (cRLSign)
        // alone decides.
        if (issuerKeyUsage == null) {
            canSignCRLs = true;
        } else {
            if (issuerKeyUsage[6])
                canSignCRLs = true;
            else {
                log.debug("Nieprawidłowy certyfikat podpisujący listy CRL" +
                        " (" + CertificateStrings.getSubjectAndSerialNumberString(certificate) + ")" );
            } // else
        }

        return canSignCRLs;
    }

    /**
     * Funkcja sprawdza czy certyfikat może być wykorzystywany jako wystawca
     * kolejnych certyfikatów - sprawdza flagę <code>keyCertSign</code>
     * w wartości <code>keyUsage</code> certyfikatu.
     * 
     * Brak rozszerzenia <code>keyUsage</code> nie ogranicza wystawiania certyfikatów.
     * 
     * @param certificate
     *            sprawdzany certyfikat
     * @return <code>true</code> jeśli certyfikat może być wykorzystywany do
     *         wystawiania certyfikatów, w pozostałych przypadkach <code>false</code>
     */
    public static boolean isForKeyCertSign(java.security.cert.X509Certificate certificate) {
        boolean canSignCerts = false;

        boolean[] issuerKeyUsage = certificate.getKeyUsage();

        // An absent keyUsage allows certificate signing. Otherwise index 5 (keyCertSign) alone
        // decides.
        if (issuerKeyUsage == null) {
            // Brak rozszerzenia keyUsage

            canSignCerts = true;
        } else // Jest rozszerzenie keyUsage
        if (issuerKeyUsage[5]) {
            canSignCerts = true;
        }

        if (log.isDebugEnabled()) {
            log.debug("Rozszerzenie 'keyUsage' " + ((canSignCerts) ? "" : "NIE ") + "pozwala na podpisywanie certyfikatów" +
                    " (cert: " + CertificateStrings.getSubjectAndSerialNumberString(certificate) + ")" );
        }

        return canSignCerts;
    } // isForKeyCertSign

    /**
     * Funkcja sprawdza czy certyfikat jest możliwym wystawcą certyfikatów tzn.<br/>
     * czy flaga w rozszerzeniu BasicConstraints - <code>cA</code> ma ustawioną wartość true.<br/>
     * Sprawdzanie można wyłączyć właściwością
     * <code>pl.pelritec.procertum.util.cert.allowCaWithoutCaFlag</code>.
     * 
     * @param certificate
     * @return true - jesli pole cA w BasicConstraints jest ustawione na true
     */
    public static boolean isCaCert(java.security.cert.X509Certificate certificate) {
        boolean isCaCert = false;

        // With the override property on, every certificate passes, including end-entity ones. In
        // canSignCerts, only keyUsage and EKU then decide.
        if(BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.util.cert.allowCaWithoutCaFlag", "false"))){
            //Zezwalaj na certyfikaty bez ustawionej flagi cA w BasicConstraints
            log.debug("Sprawdzanie czy certyfikat ma ustawioną flagę cA w BasicConstraints wyłączone");
            return true;
            
        }else{
            //Nie akceptuj certyfikatów bez ustawionej flagi cA w BasicConstraints
            isCaCert = certificate.getBasicConstraints() >= 0;
            if(log.isDebugEnabled()){
                log.debug("Sprawdzany certyfikat (" + CertificateStrings.getSubjectAndSerialNumberString(certificate) + ") " + 
                        ((isCaCert) ? "MA ustawioną flagę": "NIE MA ustawionej flagi") +
                        " cA w BasicConstraints na TRUE)" );
            }
            return isCaCert;
        }
    }

    /**
     * Metoda sprawdza czy aktualny podpis znajduje się w kwalifikowanej
     * ścieżce.
     * 
     * @param fc
     *            aktualnie obsługiwany certyfikat
     * @throws CertificateException
     *             w przypadku niepowodzenia
     * @throws CodedException
     *             gdy certyfikat nie jest kwalifikowany lub nie można zbudować
     *             kwalifikowanej ścieżki certyfikacji
     */
    public static void checkIsInQualifiedPath(java.security.cert.X509Certificate fc) throws CertificateException, CodedException {

        // The certificate's own qualification is checked before any path is built, and it may
        // throw CertificateException.
        if (false == isQualified(fc)) {
            throw new CodedException(ErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateStrings
                    .getSubjectAndSerialNumberString(fc));
        }
        // sprawdza czy certyfikat jest wystawiony
        // przez kwalifikowanego wystawce
        CertificateStore certificateStore = CertificateStoreFactory.getInstance();
        CertificationPath shortestPath = null;

        try {
            // A CodedException while building the path is only logged. The resulting null path
            // ends in the same not-issued-by-qualified error as a path that is not qualified.
            shortestPath = certificateStore.getCertificationPath(fc);
        } catch (CodedException e) {
            log.error("", e);
        }
        if (null == shortestPath || false == shortestPath.isQualified()) {
            throw new CodedException(ErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT,
                    CertificateStrings.getSubjectAndSerialNumberString(fc));
        }

    }

    /**
     * Metoda odczytuje rozszerzenie z certyfikatu. Jeśli rozszerzenie nie
     * zawiera Extended Key Usage zwracana jest pusta tablica (długość tablicy
     * jest równa 0).
     * 
     * @param cert
     *            certyfikat, z którego ma zostać pobrane rozszerzenie
     * @return tablica identyfikatorów Extended Key Usage (OBJECT ID)
     * @throws CertificateEncodingException 
     */
    public static ObjectID[] getExtendedKeyUsages(java.security.cert.X509Certificate cert) throws CertificateEncodingException {
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);
        List<ObjectID> resultList = new ArrayList<ObjectID>();

        ExtendedKeyUsage eku = null;

        // This never returns null. An unreadable extension and a missing one both give an empty
        // array, which the caller cannot tell apart. Criticality is ignored here, unlike in
        // getCriticalExtendedKeyUsages.
        try {
            eku = (ExtendedKeyUsage) iaikCert.getExtension(ExtendedKeyUsage.oid);
        } catch (X509ExtensionInitException e) {
            log.error("", e);
            return resultList.toArray(new ObjectID[resultList.size()]);
        }

        if (null == eku) {
            log.debug("Brak ExtKeyUsage w certyfikacie: " + CertificateStrings.getSubjectAndSerialNumberString(cert));
            return resultList.toArray(new ObjectID[resultList.size()]);
        }

        ObjectID[] kpIds = eku.getKeyPurposeIDs();
        for (int i = 0; i < kpIds.length; i++) {
            resultList.add(kpIds[i]);
        }

        return resultList.toArray(new ObjectID[resultList.size()]);
    }

    /**
     * @param cert certyfikat, z którego odczytywane są extended key usage
     * @return tablica stringów opisująca extended key usage lub pustą tablicę jeśli takowe nie
     *      znajdują się w certyfikacie
     * @throws CertificateEncodingException 
     * @see ExtendedKeyUsageDescriptions
     * @see #getExtendedKeyUsageStrings(java.security.cert.X509Certificate, Locale)
     */
    public static String[] getExtendedKeyUsageStrings(java.security.cert.X509Certificate cert) throws CertificateEncodingException{
        return getExtendedKeyUsageStrings(cert, Locale.getDefault());
    }
    
    /**
     * @param cert certyfikat, z którego odczytywane są extended key usage
     * @param locale lokalizacja
     * @return tablica stringów opisująca extended key usage lub pustą tablicę jeśli takowe nie
     *      znajdują się w certyfikacie
     * @throws CertificateEncodingException 
     * @see ExtendedKeyUsageDescriptions
     * @see #getExtendedKeyUsageStrings(java.security.cert.X509Certificate)
     */
    public static String[] getExtendedKeyUsageStrings(java.security.cert.X509Certificate cert, Locale locale) throws CertificateEncodingException{
        // A null locale falls back to the JVM default rather than failing.
        if(locale == null){
            locale = Locale.getDefault();
        }
        
        return ExtendedKeyUsageDescriptions.getDescriptions(getExtendedKeyUsages(cert), locale);
    }

    /**
     * Metoda odczytuje rozszerzenie <code>Key Usage</code> z certyfikatu.
     *
     * @param cert certyfikat, z którego odczytywane są key usage
     * @return tablica stringów opisująca key usage. Pusta jeśli takowe nie
     *      znajdują się w certyfikacie
     * @throws CertificateEncodingException
     */
    public static String[] getKeyUsageStrings(java.security.cert.X509Certificate cert) throws CertificateEncodingException{
        return getKeyUsageStrings(cert, Locale.getDefault());
    }

    /**
     * Metoda odczytuje rozszerzenie <code>Key Usage</code> z certyfikatu i zwraca jego
     * tekstowy opis (do celów prezentacyjnych).
     *
     * @param cert certyfikat, z którego odczytywane są key usage
     * @param locale lokalizacja, która ma być zastosowana jeśli rozszerzenie istnieje i ustawiono jakieś 
     *      flagi
     * @return tablica stringów opisująca key usage lub pustą tablicę jeśli takowe nie
     *      znajdują się w certyfikacie
     * @throws CertificateEncodingException
     */
    public static String[] getKeyUsageStrings(java.security.cert.X509Certificate cert, Locale locale) throws CertificateEncodingException{
        if(locale == null){
            locale = Locale.getDefault();
        }
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);
        List<String> resultList = new ArrayList<String>();

        // The bundle keys are the Polish labels themselves. A key absent from the whole bundle
        // chain makes getString throw MissingResourceException.
        ResourceBundle rs = ResourceBundle.getBundle("pl/pelritec/procertum/util/cert/Messages", locale);

        
        boolean[] keyUsage = iaikCert.getKeyUsage();
        // The output lists labels in bit order, 0 to 8, and indices up to 8 are read. An absent
        // keyUsage yields an empty array.
        if(null != keyUsage){
            if(true == keyUsage[0]){
                resultList.add(rs.getString("Podpis cyfrowy"));
            }
            if(true == keyUsage[1]){
                resultList.add(rs.getString("Realizacja usług niezaprzeczalności"));
            } 
            if(true == keyUsage[2]){
                resultList.add(rs.getString("Wymiana kluczy"));
            } 
            if(true == keyUsage[3]){
                resultList.add(rs.getString("Szyfrowanie danych"));
            } 
            if(true == keyUsage[4]){
                resultList.add(rs.getString("Uzgadnianie kluczy"));
            } 
            if(true == keyUsage[5]){
                resultList.add(rs.getString("Podpisywanie certyfikatu"));
            } 
            if(true == keyUsage[6]){
                resultList.add(rs.getString("Podpisywanie list CRL"));
            } 
            if(true == keyUsage[7]){
                resultList.add(rs.getString("Tylko szyfrowanie"));
            } 
            if(true == keyUsage[8]){
                resultList.add(rs.getString("Tylko deszyfrowanie"));
            }
        
        }
        
        return resultList.toArray(new String[resultList.size()]);
    }

    /**
     * Metoda sprawdza potencjalne naruszenie ograniczenia
     * <code>pathLenConstraint</code> na długość ścieżki certyfikacji.<br>
     * Certyfikaty samowystawione nie są wliczane do długości ścieżki.
     * 
     * @param certificationPath
     *            ścieżka certyfikacji, którą należy sprawdzić
     * @return certyfikat, który nie zachowuje ograniczenia na długość ścieżki
     *         certyfikacji; <code>null</code> jeśli ścieżka zachowuje
     *         ograniczenie
     */
    public static java.security.cert.X509Certificate verifyPathLenConstraint(CertificationPath certificationPath) {
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie zachowania zgodności ścieżki z ograniczeniem pathLenConstraint");
        }

        java.security.cert.X509Certificate pathLenConstraintCertificate = null;
        // An empty path has nothing to violate and yields null, which callers read as obeyed.
        if (certificationPath.getPath().isEmpty()) {
            if (log.isDebugEnabled())
                log.debug("Ścieżka certyfikacji jest pusta");
            return pathLenConstraintCertificate;
        }

        int caCount = certificationPath.getPath().size();
        Vector path = certificationPath.getPath();

        // Sprawdzenie łańcucha od końca
        for (int i = certificationPath.getPath().size() - 1; i >= 0; i--) {
            java.security.cert.X509Certificate currentCertificate = (java.security.cert.X509Certificate) path.elementAt(i);

            // Każdy certyfikat, który nie jest samowystawiony, obniża wartość o 1
            if (!isSelfIssued(currentCertificate))
                caCount--;

            // Sprawdź, czy nie ma naruszenia ograniczenia
            if (caCount < -1) {
                pathLenConstraintCertificate = currentCertificate;
                if (log.isDebugEnabled())
                    log.debug("Naruszono ograniczenie na długość ścieżki 'pathLenConstraint' w certyfikacie "
                            + CertificateStrings.getSubjectAndSerialNumberString(currentCertificate));
                break;
            } // if

            // Ustaw zgodnie z
            // aktualnymi ograniczeniami
            int pathLenConstraint = currentCertificate.getBasicConstraints();
            // Only a certificate with an explicit constraint lowers the remaining budget, and only
            // when that constraint is tighter than what is left. getBasicConstraints returns -1
            // when the certificate has no cA flag, so such entries change nothing. Example with
            // three non-self-issued certificates where only the last has pathLenConstraint 0: at
            // index 2 the count drops from 3 to 2 and is then capped to 0. At index 1 it drops to
            // -1, which is still accepted. At index 0 it drops to -2, and that certificate is
            // returned as the violator.
            if (pathLenConstraint >= 0 && pathLenConstraint < caCount) // -1 =>
            // nie ma
            // BasicConstraints
            {
                caCount = pathLenConstraint;
            } // if
        } // for

        if (pathLenConstraintCertificate == null) {
            if (log.isDebugEnabled())
                log.debug("'pathLenConstraint' nienaruszone w ścieżce");
        }

        return pathLenConstraintCertificate;
    }

    /**
     * Metoda sprawdza, czy ograniczenie <code>pathLenConstraint</code> zostało
     * zachowane w ścieżce certyfikacji.
     * 
     * @param certificationPath
     *            ścieżka certyfikacji, którą należy sprawdzić
     * @return <code>true</code> jeśli ścieżka zachowuje ograniczenia <code>pathLenConstraint</code>,
     * 		<code>false</code> w przeciwnym razie
     */
    public static boolean isPathLengthConstraintObeyed(CertificationPath certificationPath) {
        return verifyPathLenConstraint(certificationPath) == null;
    }

    /**
     * Sprawdza, czy certyfikat jest samowystawiony, tzn. issuer jest taki sam jak subject.
     * <p>
     * Certyfikat z pustą nazwą wystawcy nie jest uznawany za samowystawiony.
     * 
     * @param cert
     * @return <code>true</code> - jeśli certyfikat jest samowystawiony, tzn.
     *         issuer jest taki sam jak subject, <code>false</code> - w
     *         pozostałych przypadkach.
     */
    private static boolean isSelfIssued(java.security.cert.X509Certificate cert) {
        // Equal issuer and subject principals alone are not enough; an empty issuer name is
        // excluded. A certificate like that therefore still spends one step in
        // verifyPathLenConstraint.
        return (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()) && !cert.getIssuerX500Principal().getName().equals(""));
    }

    /**
     * Metoda sprawdza czy podany jako argument certyfikat jest certyfikatem
     * głównym (root certyfikat).<br>
     * <code>Certyfikat jest rootem gdy:</code><br>
     * 1) certyfikat jest wystawiony przez samego siebie <br>
     * 2) certyfikat może wystawiać certyfikaty (CA=true w BasicConstraints, keyCertSign) <br>
     * 3) certyfikat nie ma rozszerzenia AKI lub AKI pasuje do tego certyfikatu
     * 
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli <code>cert</code> jest rootem,
     *         <code>false</code> jeśli <code>cert</code> nie jest rootem
     * @throws CodingException
     *             w razie błędu kodowania
     * @throws CertificateException
     *             w razie błędu po stronie IAIK lub problemu z odczytem
     *             certyfikatu
     * @throws CodedException
     */
    public static boolean isRoot(java.security.cert.X509Certificate cert) throws CodingException, CertificateException, CodedException {
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie czy certyfikat jest rootem (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) +
                    ")");
        }

        boolean isRoot = false;

        // 1)
        if (isSelfIssued(cert)) {
            // 2)
            if (canSignCerts(cert)) {
                AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
                // 3) brak AKI lub AKI pasujące do certyfikatu
                if (aki == null || isAkiMatched(aki, cert)) {
                    isRoot = true;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Certyfikat " + ((!isRoot) ? "NIE " : "") + "jest rootem" +
                    " (cert:" + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
        }

        return isRoot;
    }

    /**
     * Metoda sprawdza czy wartość <code>aki.keyIdentifier</code> jest
     * identyczna z wartością
     * rozszerzenia <code>subjectKeyIdentifier</code> dla certyfikatu
     * wystawiającego.<br>
     * Uwaga: Jeśli SKI nie jest ustawione w certyfikacie to metoda sprawdza
     * dopasowanie za pomocą wygenerowanego
     * skrótu klucza publicznego.
     * 
     * @param aki
     *            rozszerzenie, którego wartość keyIdentifier ma być porównana
     * @param cert
     *            certyfikat, z którym ma być dokonane porównanie
     * @return <code>true</code> - jeśli wartość <code>keyIdentifier</code>
     *         odpowiada wartości rozszerzenia <code>subjectKeyIdentifier</code>
     *         lub
     *         wygenerowanemu
     *         skrótowi klucza publicznego (jeśli SKI jest puste), <code>false</code> - w pozostałych
     *         przypadkach
     * @throws CertificateEncodingException 
     * @throws CodedException
     */
    private static boolean matchesSubjectKeyIdentifier(AuthorityKeyIdentifier aki, X509Certificate cert) throws CertificateEncodingException, CodedException {
        boolean matches = false;

        // isAkiMatched calls this only when keyIdentifier is present, so the null check guards
        // other callers.
        if (aki.getKeyIdentifier() == null) {
            throw new IllegalArgumentException("'keyIdentifier' mustn't be null");
        }

        if (cert == null) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        // When the issuing certificate carries an SKI, only a byte-exact match against it counts.
        // The generated-hash fallback runs only when the SKI is absent, never when it is present
        // but different.
        SubjectKeyIdentifier ski = getSubjectKeyIdentifier(cert);
        if (null != ski) {
            matches = Arrays.equals(aki.getKeyIdentifier(), ski.get());
        } else {
            //brak rozszerzenia SKI
            if (log.isDebugEnabled()) {
                log.debug("W certyfikacie wystawcy brak SKI. Próbuję dopasowac keyIdentifier z AKI do wygenerowanego SKI");
            }
            matches = matchesKeyIdentifierByGeneratedHash(cert, aki.getKeyIdentifier());
        }

        if (log.isDebugEnabled()) {
            log.debug("SKI ({}) " + ((matches) ? "" : "nie ") + "pasuje do keyIdentifier z AKI ({})" + ", cert: " +
                    CertificateStrings.getSubjectAndSerialNumberString(cert),
                    (ski != null ? ski.toString() : "null"), aki.toString());
        }

        return matches;
    }


    /**
     * Sprawdza dopasowanie keyIdentifier z AKI dla certyfikatu wystawiającego poprzez generowanie SKI (z całego 
     * SPKI i z samej wartości klucza) i sprawdzenie czy wygenerowane SKI pasuje do keyIdentifier w AKI.
     * 
     * @param cert certyfikat wystawcy
     * @param aki wartość keyIdentifier z AKI
     * @return true jeśli któryś z wygenerowanych skrótów pasuje do wartości z AKI, false w pozostałych przypadkach
     */
    private static boolean matchesKeyIdentifierByGeneratedHash(X509Certificate cert, byte[] aki) {
        boolean matches = false;

        // The two derivations are tried in order, and either one matching is enough. A failure to
        // compute the first is only logged, so the second still gets a chance. If both fail, or
        // neither matches, the result is false.
        try {
            matches = Arrays.equals(aki, KeyIdentifierGenerator.generatePkTlvSha1(cert));
            if (matches) {
                return matches;
            }
        } catch (NoSuchAlgorithmException e) {
            log.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI" +
                    "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")",e);
        } catch (IOException e) {
            log.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI" +
                    "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")",e);
        }

        try {
            matches = Arrays.equals(aki, KeyIdentifierGenerator.generatePkValueSha1(cert));
            if (matches) {
                return matches;
            }
        } catch (NoSuchAlgorithmException e) {
            log.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI" +
                    "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")",e);
        } catch (IOException e) {
            log.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI" +
                    "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")",e);
        }

        return matches;
    }

    /**
     * Metoda sprawdza czy podany w AKI <code>authorityCertIssuer</code> oraz
     * <code>authorityCertSerial</code> pasuje do wystawcy i numeru seryjnego
     * certyfikatu <code>cert</code>.
     * 
     * @param authorityCertIssuer
     *            wystawca certyfikatu wystawiającego
     * @param authorityCertSerial
     *            numer seryjny certyfikatu wystawiającego
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> - jesli podane <code>authorityCertIssuer</code> oraz <code>authorityCertSerial</code>  
     *              pasują do certyfikatu,
     *         <code>false</code> - w pozostałych przypadkach
     * @throws CodingException 
     */
    private static boolean matchesAuthorityCertIssuerAndSerial(GeneralNames authorityCertIssuer,
    		BigInteger authorityCertSerial, X509Certificate cert) throws CodingException {
        boolean matches = false;

        if (authorityCertIssuer == null) {
            throw new IllegalArgumentException("'authorityCertIssuer' mustn't be null");
        }
        if (authorityCertSerial == null) {
            throw new IllegalArgumentException("'authorityCertSerial' mustn't be null");
        }
        //porównaj wystawcę podanego AKI z wystawcą badanego certyfikatu
        GeneralName[] generalNameArray = authorityCertIssuer.getNames(GeneralName.directoryName);
        GeneralName currentName = null;
        for (int i = 0; i < generalNameArray.length; i++) {
            currentName = generalNameArray[i];
            // Names are compared in string form through X500Utils.equals. The serial must also
            // match for the same entry to count.
            if (X500Utils.equals(currentName.getName().toString(), cert.getIssuerX500Principal().toString())&& 
            		authorityCertSerial.equals(cert.getSerialNumber())) {
                matches = true;
                break;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("authorityCertIssuer i authorityCertSerialNumber " + ((matches) ? "" : "NIE ") +
            		"pasują do certyfikatu " + "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + 
                    "; authorityCertIssuer: " + authorityCertIssuer + 
                    "; authorityCertSerialNumber: " + authorityCertSerial + ")");
        }

        return matches;
    }

    /**
     * Metoda sprawdza czy AKI pasuje do certyfikatu wystawiającego
     *         
     * @param aki rozszerzenie AKI, którego wartość ma być sprawdzona
     * @param authorityCert certyfikat wystawiający
     * @return <code>true</code> jeśli <code>aki</code> pasuje do <code>authorityCert</code>, <code>false</code>
     *      w przeciwnym razie
     * @throws CodingException 
     * @throws CertificateEncodingException 
     * @throws CodedException 
     */
    public static boolean isAkiMatched(AuthorityKeyIdentifier aki, java.security.cert.X509Certificate authorityCert) throws CodingException,
            CertificateEncodingException, CodedException {
        boolean matched = false;
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie dopasowania AKI do certyfikatu (aki: " + aki + 
                    "; cert: "+CertificateStrings.getSubjectAndSerialNumberString(authorityCert)+")" );
        }
        if (null == aki) {
            throw new IllegalArgumentException("'aki' mustn't be null");
        }

        if (null == authorityCert) {
            throw new IllegalArgumentException("'authorityCert mustn't be null'");
        }

        boolean isKeyIdentifierPopulated = (aki.getKeyIdentifier() != null);

        boolean isAuthorityCertPopulated = ((aki.getAuthorityCertIssuer() != null) && (aki.getAuthorityCertSerialNumber() != null));
        
        // An AKI is rejected when it has neither keyIdentifier nor the issuer/serial pair, or when
        // it has only one half of the pair. Such an AKI raises INVALID_EXTENSION_VALUE_AKI instead
        // of returning false, so isRoot, isLegalIssuer and isSelfSignedIntermediateCa pass this
        // exception up to their callers.
        if(!(isKeyIdentifierPopulated||isAuthorityCertPopulated)
                || ((aki.getAuthorityCertIssuer() == null && aki.getAuthorityCertSerialNumber() != null))
                || ((aki.getAuthorityCertIssuer() != null && aki.getAuthorityCertSerialNumber() == null))){
            
            log.warn("Nieprawidłowa postać rozszerzenia 'AuthorityKeyIdentifier' " +
                    "- brak pola 'keyIdentifier' i/lub obu pól 'authorityCertIssuer' i 'authorityCertSerialNumber'" + 
                    " (AKI: " + aki + ")");
            throw new CodedException(ErrorCode.INVALID_EXTENSION_VALUE_AKI, aki.toString()); 
        }else{
            // The key identifier and issuer/serial helpers take the IAIK certificate type, so the
            // conversion happens once, before any of them runs.
            X509Certificate authorityCerti = CertificateConverter.convert(authorityCert);
            
            // keyIdentifier takes precedence. A keyIdentifier match is accepted on its own unless
            // the both-check property is on and the issuer/serial pair is present; in that case
            // the pair must match as well.
            if(isKeyIdentifierPopulated){
                // If keyIdentifier does not match, the issuer/serial pair gets a second chance
                // when it is present. Without the pair the result stays false, and a keyIdentifier
                // mismatch is never overridden by the property.
                if(matchesSubjectKeyIdentifier(aki, authorityCerti)){
                    //rozszerzenie authorityKeyIdentifier pasuje do certyfikatu po zawartości pola keyIdentifier
                    if(isAkiBothKiAndIssuerSerialCheckEnabled() && isAuthorityCertPopulated){
                        if(matchesAuthorityCertIssuerAndSerial(aki.getAuthorityCertIssuer(), 
                                aki.getAuthorityCertSerialNumber(), authorityCerti)){                        
                            matched = true;
                        }else{
                            matched=false;
                        }
                    }else{
                        matched = true;
                    }
                }else{
                    //rozszerzenie authorityKeyIdentifier NIE PASUJE do certyfikatu po zawartości pola keyIdentifier,
                    //sprawdzenie po wystawcy i numerze seryjnym
                    if(isAuthorityCertPopulated)
                        if(matchesAuthorityCertIssuerAndSerial(aki.getAuthorityCertIssuer(), 
                            aki.getAuthorityCertSerialNumber(), authorityCerti)){
                            
                            matched = true;
                        }else{
                            matched=false;
                        }
                }
            }else if(isAuthorityCertPopulated){
                // Without keyIdentifier the pair alone decides. The validation above guarantees
                // that both halves are present here.
                if(matchesAuthorityCertIssuerAndSerial(aki.getAuthorityCertIssuer(), 
                    aki.getAuthorityCertSerialNumber(), authorityCerti)){
                    
                    matched = true;
                }else{
                    matched=false;
                }
            }
        }
        
        return matched;
    }

    /**
     * Metoda sprawdza potencjalne naruszenie ograniczenia
     * <code>pathLenConstraint</code> na długość ścieżki certyfikacji i
     * rzuca wyjątek <code>CodedException</code> w razie wykrycia takowej sytuacji.
     * 
     * @param certificationPath
     *            ścieżka certyfikacji, którą należy sprawdzić
     * @throws CodedException
     *             jeśli ścieżka narusza ograniczenie
     */
    public static void checkPathLenConstraintObedience(CertificationPath certificationPath) throws CodedException {
        java.security.cert.X509Certificate pathLenConstraintCertificate = verifyPathLenConstraint(certificationPath);
        if (null != pathLenConstraintCertificate) {
            throw new CodedException(ErrorCode.PATH_LEN_CONSTRAINT_VIOLATION, CertificateStrings
                    .getSubjectAndSerialNumberString(pathLenConstraintCertificate));
        }
    }

    /**
     * Metoda sprawdza, czy certyfikat może służyć do wystawiania (walidacji) innych certyfikatów:
     * flaga cA w BasicConstraints, flaga keyCertSign w keyUsage oraz brak ograniczeń
     * w krytycznym rozszerzeniu Extended Key Usage.
     * 
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli certyfikat może wystawiać certyfikaty, <code>false</code>
     *         w przeciwnym razie
     * @throws CertificateException
     *             w razie problemu z odczytem certyfikatu
     */
    public static boolean canSignCerts(java.security.cert.X509Certificate cert) throws CertificateException {
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie czy certyfikat może służyć do walidacji certyfikatów" +
                    " (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
        }

        if (null == cert) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        
        // All three conditions must hold, and && stops at the first failure. With
        // allowCaWithoutCaFlag on, only keyUsage and EKU still matter.
        boolean canSign = isCaCert(cert) && isForKeyCertSign(cert) && isExtendedKeyUsageCertSignAllowed(cert);

        if (log.isDebugEnabled()) {
            log.debug("Certyfikat " + ((!canSign) ? "NIE " : "") + "może służyć do walidacji certyfikatów" +
                    " (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
        }

        return canSign;
    }

    /**
     * Metoda sprawdza, czy rozszerzenie Extended Key Usage pozwala na
     * wystawianie certyfikatów. Wynikiem jest <code>true</code> w przypadku
     * braku krytycznego rozszerzenia Extended Key Usage lub obecności w nim
     * <code>anyExtendedKeyUsage</code>.
     * 
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli Extended Key Usage nie ogranicza użycia
     *         certyfikatu do wystawiania certyfikatów, <code>false</code>
     *         jeśli ogranicza
     * @throws CertificateException
     *             w razie problemu z otwarciem certyfikatu do odczytania przez
     *             IAIK
     */
    private static boolean isExtendedKeyUsageCertSignAllowed(java.security.cert.X509Certificate cert) throws CertificateException {
        if (null == cert) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        boolean allowed = false;
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);

        ObjectID[] kpIds = getCriticalExtendedKeyUsages(iaikCert);
        // Warunek znaczy, że EKU nie zdefiniowane lub ignorowane (dla
        // <code>anyExtendedKeyUsage</code>)
        allowed = (kpIds == null);

        if (log.isDebugEnabled()) {
            if (allowed) {
                log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu do podpisywania innych certyfikatów " +
                        "lub może być zignorowane (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            } else {
                log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu do podpisywania innych certyfikatów" +
                        " (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            }
        }

        return allowed;
    }

    /**
     * Metoda sprawdza, czy rozszerzenie Extended Key Usage pozwala na
     * użycie certyfikatu do podpisu cyfrowego (<i>digitalSignature</i>). Wynikiem jest <code>true</code> w przypadku
     * braku krytycznego rozszerzenia Extended Key Usage lub obecności w nim
     * <code>anyExtendedKeyUsage</code>.
     * 
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli Extended Key Usage nie ogranicza użycia
     *         certyfikatu do podpisu cyfrowego, <code>false</code>
     *         jeśli ogranicza
     * @throws CertificateException
     *             w razie problemu z otwarciem certyfikatu do odczytania przez
     *             IAIK
     */
    private static boolean isExtendedKeyUsageDigitalSignatureAllowed(java.security.cert.X509Certificate cert) throws CertificateException {
        if (null == cert) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        boolean allowed = false;
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);

        ObjectID[] kpIds = getCriticalExtendedKeyUsages(iaikCert);
        // Warunek znaczy, że EKU nie zdefiniowane lub ignorowane (dla
        // <code>anyExtendedKeyUsage</code>)
        allowed = (kpIds == null);

        if (log.isDebugEnabled()) {
            if (allowed) {
                log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu do podpisu cyfrowego (digitalSignature)" +
                        " lub może być zignorowane (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            } else {
                log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu do podpisu cyfrowego (digitalSignature)" +
                        " (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            }
        }

        return allowed;
    }

    /**
     * Metoda sprawdza, czy rozszerzenie <code>ExtendedKeyUsage</code>
     * pozwala na użycie certyfikatu do szyfrowania kluczy tajnych i prywatnych -
     * <i>keyEncipherment</i>
     * 
     * @param cert
     *            certyfikat, które ma zostać sprawdzony
     * @return <code>true</code> jeśli Extended Key Usage nie jest krytyczne, nie istnieje
     *         lub zawiera <code>anyExtendedKeyUsage</code>, <code>false</code> w przeciwnym razie
     * @throws CertificateException
     *             w razie problemu z otwarciem certyfikatu do odczytania przez
     *             IAIK
     */
    private static boolean isExtendedKeyUsageKeyEnciphermentAllowed(java.security.cert.X509Certificate cert) throws CertificateException {
        if (null == cert) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        boolean allowed = false;
        iaik.x509.X509Certificate iaikCert = null;
        iaikCert = CertificateConverter.convert(cert);

        //Sprawdzanie czy EKU pozwala na uzytkowanie go do szyfrowania
        ObjectID[] kpIds = getCriticalExtendedKeyUsages(iaikCert);

        // Warunek znaczy, że EKU nie zdefiniowane lub ignorowane (dla
        // <code>anyExtendedKeyUsage</code>)
        allowed = (kpIds == null);

        if (log.isDebugEnabled()) {
            if (allowed) {
                log.debug("Rozszerzenie ExtendedKeyUsage pozwala na użycie certyfikatu do szyfrowania kluczy tajnych i prywatnych" +
                        " (keyEncipherment) lub może być zignorowane" +
                        " (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            } else {
                log.debug("Rozszerzenie ExtendedKeyUsage NIE pozwala na użycie certyfikatu do szyfrowania kluczy tajnych " +
                        "i prywatnych" +
                        " (keyEncipherment) (cert: "+ CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
            }

        }

        return allowed;
    } // isExtendedKeyUsageKeyEnciphermentAllowed

    /**
     * Metoda sprawdza, czy rozszerzenie Extended Key Usage pozwala na
     * korzystanie z samego <i>nonRepudiation</i>.
     * 
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli Extended Key Usage nie ogranicza użycia certyfikatu
     *         (brak krytycznego rozszerzenia lub obecność <i>anyExtendedKeyUsage</i>);
     *         <code>false</code> w przeciwnym razie
     * @throws CertificateException
     *             w razie problemu z otwarciem certyfikatu do odczytania przez
     *             IAIK
     */
    private static boolean isExtendedKeyUsageNonRepudiationOnly(java.security.cert.X509Certificate cert) throws CertificateException {
        if (null == cert) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        boolean allowed = false;
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);

        ObjectID[] kpIds = getCriticalExtendedKeyUsages(iaikCert);
        // Warunek znaczy, że EKU nie zdefiniowane lub ignorowane (dla
        // <code>anyExtendedKeyUsage</code>)
        if (kpIds == null) {
            allowed = true;
        }

        if (log.isDebugEnabled()) {
            if (allowed) {
                log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu tylko do usługi niezaprzeczalności (nonRepudiation)" +
                        " lub może być zignorowane (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            } else {
                log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu tylko do usługi niezaprzeczalności " +
                        "(nonRepudiation)" +
                        "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")" );
            }
        }

        return allowed;
    }

    /**
     * Funkcja zwraca identyfikatory krytycznego rozszerzenia <code>Extended Key Usage</code> certyfikatu.<br>
     * Obecność identyfikatora <code>anyExtendedKeyUsage</code> daje wynik jak dla niezdefiniowanego
     * EKU (tzn. <code>null</code>).
     * 
     * @param certificate
     *            certyfikat z którego chcemy odczytać EKU
     * @return wartość pola Extended Key Usage lub <code>null</code> jeśli rozszerzenie
     *         nie istnieje, nie jest krytyczne lub zawiera <code>anyExtendedKeyUsage</code>
     * @throws CertificateException
     */
    private static ObjectID[] getCriticalExtendedKeyUsages(X509Certificate certificate) throws CertificateException {
        ObjectID[] resultPurposeIDs = null;
        ExtendedKeyUsage extendedKeyUsage;
        log.debug("Pobranie rozszerzenia ExtendedKeyUsage certyfikatu");
        try {
            extendedKeyUsage = (ExtendedKeyUsage) certificate.getExtension(ExtendedKeyUsage.oid);
        } catch (X509ExtensionInitException e) {
            throw new CertificateException(e);
        }

        // This returns null for an absent or non-critical EKU, and for one containing
        // anyExtendedKeyUsage. Otherwise it returns the purpose array as read. A read failure is
        // thrown as CertificateException, unlike getExtendedKeyUsages, which returns an empty
        // array.
        if (null != extendedKeyUsage && extendedKeyUsage.isCritical()) {
            ObjectID[] purposeIDs = extendedKeyUsage.getKeyPurposeIDs();
            resultPurposeIDs = purposeIDs;
            for (ObjectID purposeID : purposeIDs) {
                if (purposeID.equals(ExtendedKeyUsage.anyExtendedKeyUsage)) {
                    log.debug("Rozszerzenie ExtendedKeyUsage zawiera identyfikator anyExtendedKeyUsage");
                    log.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
                    // anyExtendedKeyUsage anywhere in the list cancels the whole restriction, not
                    // just its own entry.
                    resultPurposeIDs = null;
                    break;
                }
            }
            log.debug("Rozszerzenie ExtendedKeyUsage może ograniczac użycie certyfikatu");
        } else {
            log.debug("Certyfikat nie zawiera rozszerzenia ExtendedKeyUsage lub nie jest ono krytyczne");
            log.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
            resultPurposeIDs = null;
        }
        return resultPurposeIDs;
    }

    /**
     * Metoda pobiera rozszerzenie <code>AuthorityKeyIdentifier</code> z
     * certyfikatu.
     * 
     * @param cert
     *            certyfikat, które ma zostać sprawdzony
     * @return rozszerzenie <code>AuthorityKeyIdentifier</code> certyfikatu;
     *         <code>null</code> jeśli certyfikat nie zawiera takowego
     *         rozszerzenia
     * @throws CertificateEncodingException 
     * @throws CodedException 
     */
    public static AuthorityKeyIdentifier getAuthorityKeyIdentifier(java.security.cert.X509Certificate cert) throws CertificateEncodingException, CodedException {
    	if (log.isDebugEnabled()) {
    		log.debug("Pobieranie AuthorityKeyIdentifier (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
    	}
    	
        if (cert == null) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        iaik.x509.X509Certificate iaikCert = null;
        AuthorityKeyIdentifier result = null;
        try {
        	iaikCert = CertificateConverter.convert(cert);
        	// An absent extension gives null. A malformed one becomes a CodedException with
        	// EXTERNAL_EXCEPTION, so callers cannot mistake it for a missing AKI.
        	result = (AuthorityKeyIdentifier) iaikCert.getExtension(AuthorityKeyIdentifier.oid);
        } catch (X509ExtensionInitException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, "Nie można odczytać rozszerzenia 'AuthorityKeyIdentifier' (cert: "
            		+CertificateStrings.getSubjectAndSerialNumberString(cert)+")" );
        }
        if (log.isDebugEnabled()) {
        	log.debug("Odczytano AKI. AKI: " + result + "; cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert));
        }
        return result;
    }

    /**
     * Metoda pobiera rozszerzenie <code>SubjectKeyIdentifier</code> z
     * certyfikatu.
     * 
     * @param cert
     *            certyfikat, które ma zostać sprawdzony
     * @return rozszerzenie <code>SubjectKeyIdentifier</code> certyfikatu;
     *         <code>null</code> jeśli certyfikat nie zawiera takowego
     *         rozszerzenia
     * @throws CertificateEncodingException 
     * @throws CodedException 
     */
    public static SubjectKeyIdentifier getSubjectKeyIdentifier(java.security.cert.X509Certificate cert) throws CertificateEncodingException, CodedException {
    	if (log.isDebugEnabled()) {
    		log.debug("Pobieranie SubjectKeyIdentifier (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
    	}
    	
        if (cert == null) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        iaik.x509.X509Certificate iaikCert = null;
        SubjectKeyIdentifier result = null;
        try {
        	iaikCert = CertificateConverter.convert(cert);
        	// As with the AKI, a malformed SKI is raised as CodedException, and only a missing SKI
        	// yields null.
        	result = (SubjectKeyIdentifier) iaikCert.getExtension(SubjectKeyIdentifier.oid);
        } catch (X509ExtensionInitException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, "Nie można odczytać rozszerzenia 'SubjectKeyIdentifier' (cert: "
            		+CertificateStrings.getSubjectAndSerialNumberString(cert)+")" );
        }
        if (log.isDebugEnabled()) {
        	log.debug("Odczytano SKI. SKI: " + result + "; cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert));
        }
        return result;
    }

    /**
     * Metoda sprawdza, czy <code>cert</code> jest podpisany z użyciem klucza publicznego
     * <code>potentialIssuer</code>.
     * 
     * @param cert
     *            certyfikat, który ma być zweryfikowany
     * @param potentialIssuer
     *            wystawca <code>cert</code>
     * @return <code>true</code> jeśli weryfikacja podpisu <code>cert</code>
     *         powiodła się, <code>false</code> w przeciwnym razie
     * @throws InvalidKeyException
     *             jeżeli przekazano niepoprawny klucz IAIK
     * @throws NoSuchAlgorithmException
     *             jeżeli nie można uzyskać instancji algorytmu podpisu IAIK
     * @throws NoSuchProviderException
     *             jeżeli podano niepoprawny provider IAIK
     * @throws CertificateException
     *             w razie wystąpienia błędu z odczytem certyfikatu
     */
    public static boolean isSignedBy(java.security.cert.X509Certificate cert, java.security.cert.X509Certificate potentialIssuer) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        boolean isVerified = false;

        // Only SignatureException turns into false. Invalid key, missing algorithm or provider,
        // and certificate errors propagate to the caller.
        try {
            cert.verify(potentialIssuer.getPublicKey());
            isVerified = true;
        } catch (SignatureException se) {
            log.error("Błąd weryfikacji podpisu pod certyfikatem!", se);
        }

        return isVerified;
    }

    /**
     * Metoda sprawdza, czy certyfikat <code>potentialIssuer</code> jest
     * prawidłowym wystawcą certyfikatu <code>cert</code> (nazwy, AKI,
     * uprawnienia do wystawiania certyfikatów oraz podpis).
     * 
     * @param potentialIssuer
     *            potencjalny wystawca, którego należy sprawdzić
     * @param cert
     *            certyfikat, dla którego należy sprawdzić wystawcę
     * @return <code>true</code> jeśli <code>potentialIssuer</code> nadaje się
     *         na wystawcę certyfikatu <code>cert</code>, <code>false</code>
     *         w przeciwnym
     *         razie
     * @throws InvalidKeyException
     *             IAIK
     * @throws NoSuchAlgorithmException
     *             IAIK
     * @throws NoSuchProviderException
     *             IAIK
     * @throws CertificateException
     *             w razie problemu z odczytem certyfikatu
     * @throws CodingException 
     * @throws CodedException 
     */
    public static boolean isLegalIssuer(java.security.cert.X509Certificate potentialIssuer, java.security.cert.X509Certificate cert) throws CodingException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, CodedException {
    	if (log.isDebugEnabled()) {
    		log.debug("Sprawdzanie czy certyfikat jest wystawcą drugiego certyfikatu (potentialIssuer: " + 
    				CertificateStrings.getSubjectAndSerialNumberString(potentialIssuer) + 
    				"; cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
    	}

        if (potentialIssuer == null) {
            throw new IllegalArgumentException("'potentialIssuer' mustn't be null");
        }
        if (cert == null) {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }
        boolean isIssuer = false;

        log.debug("Cert Issuer:      {}", cert.getIssuerX500Principal());
        log.debug("Potential Issuer: {}", potentialIssuer.getSubjectX500Principal());
        
        // When this property is on, a mismatch between subject and issuer names no longer rejects.
        // The AKI, the signing rights and the signature still decide.
        boolean allowDifferentSubjectIssuerNames = BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty(
        		"pl.pelritec.procertum.allowDifferentSubjectIssuerNames", "false"));

        // porównaj subject certyfikatu wystawcy z issuerem
        // certyfikatu podpisanego
        if (X500Utils.equals(cert.getIssuerX500Principal(), potentialIssuer.getSubjectX500Principal()) || allowDifferentSubjectIssuerNames) {

            AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
            // If cert has no AKI, key identifier matching is skipped entirely, and only the name,
            // signing-rights and signature checks apply.
            if (aki == null || isAkiMatched(aki, potentialIssuer)) {                                                      
                // sprawdź, czy klucz publiczny pozwala na wystawianie
                // certyfikatów...
                if (canSignCerts(potentialIssuer)) {
                    // ...i że certyfikat wystawcy nie jest samopodpisanym
                    // certyfikatem pośrednim
                    if (!isSelfSignedIntermediateCa(potentialIssuer)) {
                        // sprawdź prawdziwość podpisu
                        if (isSignedBy(cert, potentialIssuer)) {
                            isIssuer = true;
                        } // if
                    } // if
                } // if
            } // if
        } // if
        
        if (log.isDebugEnabled()) {
        	log.debug("'potentialIssuer' " + ((isIssuer) ? "" : "NIE ") + "jest wystawcą 'cert'" +
        			" (potentialIssuer: " + CertificateStrings.getSubjectAndSerialNumberString(potentialIssuer) + 
        			"; cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        }
        
        return isIssuer;
    }

    /**
     * Metoda sprawdza, czy <code>cert</code> jest samopodpisanym certyfikatem
     * pośredniego CA (samowystawiony certyfikat CA z AKI niepasującym do niego samego).
     * 
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli <code>cert</code> jest samopodpisanym
     *         certyfikatem pośredniego CA, <code>false</code> w przeciwnym razie
     * @throws CodingException
     *             w razie błędu kodowania
     * @throws CertificateException
     *             w razie błędu po stronie IAIK lub problemu z odczytem
     *             certyfikatu
     * @throws CodedException 
     */
    private static boolean isSelfSignedIntermediateCa(java.security.cert.X509Certificate cert) throws CodingException, CertificateException, CodedException {
        boolean isRoot = false;

        //1)
        if (isSelfIssued(cert)) {
        	//2)
        	if (canSignCerts(cert)) {
        		AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
	        	//Tylko w przypadku kiedy certyfikat ma ustawione AKI i nie pasuje ono do niego samego, 
	        	//certyfikat jest samopodpisanym certyfikatem posrednim CA
	        	if (aki != null && !isAkiMatched(aki, cert)) {
	        		isRoot = true;
	        	}
        	}
        }

        if (log.isDebugEnabled()) {
        	if(isRoot){
	            log.debug("Certyfikat jest samopodpisanym certyfikatem pośredniego CA (cert:" 
	            		+ CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        	}else{
	            log.debug("Certyfikat nie jest samopodpisanym certyfikatem pośredniego CA (cert:" 
	            		+ CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        	}
        }
        return isRoot;
    }

    /**
     * Metoda sprawdza czy certyfikat nadaje się do <i>Digital signature</i>, 
     * uwzględnia <code>keyUsage</code> i <code>extendedKeyUsage</code>.
     * <p>
     * Certyfikat przeznaczony wyłącznie do usługi niezaprzeczalności
     * (<i>nonRepudiation</i>) również jest akceptowany.
     * 
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli certyfikat nadaje się do usługi
     *         podpisu cyfrowego (<i>Digital signature</i>), bądź
     *         jest wyłącznie do <i>nonRepudiation</i>, 
     *      false w pozostałych przypadkach
     * @throws CertificateException
     */
    public static boolean isForDigitalSignature(java.security.cert.X509Certificate cert) throws CertificateException {
        boolean isForDigitalSignature = false;
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);

        boolean[] keyUsageFields = iaikCert.getKeyUsage();

        // This property is read without a default. BooleanUtils.toBoolean treats a missing value
        // as false, and accepts "true", "yes" or "on" in any case.
        boolean isAllowIgnoreExtendedKeyUsageEnabled = BooleanUtils.toBoolean(ConfigManager.getInstance().
                getProperty("pl.pelritec.procertum.util.cert.allowIgnoreExtendedKeyUsage"));
        
        //Przy włączonym ignorowaniu extendedKeyUsage wystarcza flaga digitalSignature w keyUsage
        if(isAllowIgnoreExtendedKeyUsageEnabled && keyUsageFields != null && keyUsageFields[0]){
            isForDigitalSignature = true;
          }
          else {
              if(null == keyUsageFields){
                  //Brak rozszerzenia keyUsage - decyduje extendedKeyUsage
                  isForDigitalSignature = isExtendedKeyUsageDigitalSignatureAllowed(cert);
              }else if(keyUsageFields[0]){
                  isForDigitalSignature = isExtendedKeyUsageDigitalSignatureAllowed(cert);
              }
          }
          // As a fallback, a non-repudiation-only certificate is accepted even without
          // digitalSignature. This call runs only when the check above failed, and it may throw
          // CertificateException.
          if(!isForDigitalSignature && isForNonRepudiationOnly(cert)){
           // uwzględniamy także ustawioną flagę nonRepudiation
              isForDigitalSignature = true;
       }
          
       return isForDigitalSignature;
    }

    /**
     * Metoda sprawdza czy certyfikat umożliwia szyfrowanie kluczy.<br> 
     * Weryfikacja polega na odczytaniu wartości flagi <i>keyEncipherment</i> w keyUsage
     * (brak rozszerzenia keyUsage nie ogranicza użycia), a następnie na sprawdzeniu
     * extendedKeyUsage, chyba że włączono ignorowanie extendedKeyUsage.
     * 
     * @param cert
     *            certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli certyfikat nadaje się do szyfrowania,
     *         <code>false</code>
     *         w pozostałych przypadkach
     * @throws CertificateException
     */
    public static boolean isForKeyEncipherment(java.security.cert.X509Certificate cert) throws CertificateException {
        boolean isForKeyEncipherment = false;
        log.debug("Sprawdzenie czy certyfikat może byc użyty do szyfrowania kluczy prywatnych i tajnych");
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);
        //Sprawdzanie czy KeyUsage pozwala na użytkowanie go do szyfrowania       
        log.debug("Pobranie pola KeyUsage certyfikatu");
        boolean[] keyUsageFields = iaikCert.getKeyUsage();
        // An absent keyUsage is no restriction. Index 2 is keyEncipherment.
        if(null == keyUsageFields){
            log.debug("Certyfikat nie zawiera pola KeyUsage");
            isForKeyEncipherment = true;
        }else if(keyUsageFields[2]){
            log.debug("Pole keyUsage certyfikatu pozwala na jego wykorzystanie do szyfrowania kluczy tajnych i prywatnych");
            isForKeyEncipherment = true;
        }else{
            log.debug("Pole keyUsage certyfikatu nie pozwala na jego wykorzystanie do szyfrowania kluczy tajnych i prywatnych");
            isForKeyEncipherment = false;
        }
        boolean isAllowIgnoreExtendedKeyUsageEnabled = BooleanUtils.toBoolean(ConfigManager.getInstance().
                getProperty("pl.pelritec.procertum.util.cert.allowIgnoreExtendedKeyUsage"));
        
        //Przy włączonym ignorowaniu extendedKeyUsage decyduje samo keyUsage
        if(isAllowIgnoreExtendedKeyUsageEnabled && isForKeyEncipherment){
          isForKeyEncipherment = true;
        }
        else {
            if(isForKeyEncipherment){
                isForKeyEncipherment = isExtendedKeyUsageKeyEnciphermentAllowed(cert);
            }
        }
        
        return isForKeyEncipherment;
    }

    /**
     * Metoda sprawdza czy certyfikat nadaje się do usługi TSA
     * (Time Stamping Authority).
     * <br>
     * Warunki:
     * <ol>
     * <li> certyfikat musi nadawać się do znakowania czasem ({@link #isForTimeStamping(X509Certificate)}),
     * <li> rozszerzenie keyUsage, jeśli jest obecne, może mieć ustawione jedynie flagi
     *      <i>digitalSignature</i> i <i>nonRepudiation</i>,
     * <li> dla kwalifikowanego TSA rozszerzenie keyUsage musi mieć ustawioną flagę <i>nonRepudiation</i>.
     * </ol>
     * Sprawdzanie można wyłączyć właściwością
     * <code>pl.pelritec.procertum.disableTimeStampingCertUsageCheck</code>.
     * 
     * @param certificate certyfikat, który ma zostać sprawdzony
     * @param isQualified <code>true</code> zostanie sprawdzony kwalifikowany
     *            certyfikat TSA
     * @return <code>true</code> certyfikat nadaje się na TSA, <code>false</code>
     *         w przeciwnym przypadku
     */
    public static boolean isTsa(java.security.cert.X509Certificate certificate, boolean isQualified)throws CertificateEncodingException {
        // Conversion runs before the disable check, so a conversion failure throws even when
        // checks are disabled.
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(certificate);
        if(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.disableTimeStampingCertUsageCheck", "false").trim().equals("true")){
            return true;
        }       
        // isForTimeStamping applies the strict or the lenient EKU rule, chosen by
        // enableStrictRfc3161TsaCertUsageCheck.
        if (false == isForTimeStamping(iaikCert)) {
            return false;
        }
    	KeyUsage keyUsage = null;
        // A read failure only warns and leaves keyUsage null. A non-qualified TSA then passes the
        // mask test, while a qualified one is refused below.
        try {
            //sprawdzanie czy certyfikat jest przeznaczony do stemplowania
            keyUsage = (KeyUsage) iaikCert.getExtension(KeyUsage.oid);
        } catch (X509ExtensionInitException xeie) {
            //błąd przy odczycie nie oznacza że certyfikat nie jest ok - stąd tylko warn
            log.warn("Nie można odczytać 'keyUsage'", xeie);
        }
        
    	if( null != keyUsage){
            // Any of these seven masks set rejects the certificate, for qualified and
            // non-qualified TSA alike.
            if (keyUsage.isSet(KeyUsage.cRLSign) || keyUsage.isSet(KeyUsage.dataEncipherment) || keyUsage.isSet(KeyUsage.decipherOnly) || keyUsage.isSet(KeyUsage.encipherOnly)
                || keyUsage.isSet(KeyUsage.keyAgreement) || keyUsage.isSet(KeyUsage.keyCertSign) || keyUsage.isSet(KeyUsage.keyEncipherment)){
                log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla TSA" +
                        " (cert:"+CertificateStrings.getSubjectAndSerialNumberString(certificate)+")" );
                    return false;
            }
        }
        // The log text ties this mask to nonRepudiation. A qualified TSA needs keyUsage present
        // with that flag set, so an absent keyUsage fails here although it passed the mask test
        // above.
        if (true == isQualified && 
           (null == keyUsage || !keyUsage.isSet(KeyUsage.nonRepudiation))) {
            //gdy brak rozszerzenia keyUsage lub nie zawiera ono flagi nonRepudiation
            log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla kwalifikowanego TSA - brak flagi 'nonRepudiation'" +
                    " (cert:" + CertificateStrings.getSubjectAndSerialNumberString(certificate)+")" );
            return false;
        }
        log.debug("'keyUsage' i 'extendedKeyUsage' pozwala na użycie certyfikatu dla "
                +((isQualified)?"kwalifikowanego ":"niekwalifikowanego ")+"TSA" +
                " (cert:"+CertificateStrings.getSubjectAndSerialNumberString(certificate)+")" );
        return true;
    } // isTsa

    
    /**
     * Metoda sprawdza czy certyfikat nadaje się do podpisywania odpowiedzi OCSP.
     * 
     * @param cert certyfikat, który ma zostać sprawdzony
     * @return <code>true</code> jeśli extendedKeyUsage zawiera ocspSigning, a keyUsage (jeśli jest obecne)
     *      zawiera digitalSignature lub nonRepudiation, <code>false</code> w przeciwnym razie
     * @throws CertificateEncodingException 
     */
    public static boolean isOCSP(java.security.cert.X509Certificate cert) throws CertificateEncodingException {
        
        iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);
        // As with the TSA switch, a missing property is tolerated here. An exact "true", after
        // trimming, disables all OCSP checks.
        String ignoreOCSPSigningCheck = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.disableOcspSigningCertUsageCheck");
        if( null != ignoreOCSPSigningCheck && ignoreOCSPSigningCheck.trim().equals("true")) {
            return true;
        }       
        
        if (false == isForOCSPSigning(iaikCert)) {
            return false;
        }
        
        KeyUsage keyUsage = null;
        try {
            //sprawdzanie czy certyfikat jest przeznaczony do podpisywania odpowiedzi OCSP
            keyUsage = (KeyUsage) iaikCert.getExtension(KeyUsage.oid);
        } catch (X509ExtensionInitException xeie) {
            //błąd przy odczycie nie oznacza że certyfikat nie jest ok - stąd tylko warn
            log.warn("nie można odczytać 'keyUsage'", xeie);
        }
        
        // keyUsage is optional, but when present it must carry digitalSignature or nonRepudiation.
        // A read failure is treated like absence and accepts.
        if( null != keyUsage) {
            boolean isUsedForOcspSign =keyUsage.isSet(KeyUsage.digitalSignature) || keyUsage.isSet(KeyUsage.nonRepudiation);
            if(!isUsedForOcspSign) {
                log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla OCSP" +
                        " (cert:"+CertificateStrings.getSubjectAndSerialNumberString(cert)+")" );
                    return false;
            }
            
        }
               
        log.debug("'keyUsage' i 'extendedKeyUsage' pozwala na użycie certyfikatu dla OCSP" +
                " (cert:"+CertificateStrings.getSubjectAndSerialNumberString(cert)+")" );
        return true;
        
    } // isOCSP
}
