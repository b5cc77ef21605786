/*
 * Extends the library's ObjectID with extra object identifier constants and two static helpers:
 * isOID, which checks an identifier string by testing its first and last characters and then
 * building and DER-encoding it, and getFriendlyName, which maps an ObjectID to a localized label.
 * Both helpers read the same Messages resource bundle. isOID uses a default-locale bundle held in
 * a static field, while getFriendlyName loads a bundle for the requested locale. Labels come from
 * a fixed chain of equality tests where the first match wins, and an identifier with no matching
 * branch falls back to its short name.
 */
package pl.pelritec.procertum;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa rozszerzająca standardową klasę ObjectID o brakujące identyfikatory.
 */
public class OidRegistry extends ObjectID {
    /**
     * Used only by isOID, to log why a string was rejected.
     */
    private static final Logger logger = LoggerFactory.getLogger(OidRegistry.class);
    /**
     * Loaded once at class initialisation with the default locale, so a missing Messages bundle
     * makes ResourceBundle.getBundle throw before any constant here can be used; getFriendlyName
     * does not use this field but loads its own bundle per locale.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/Messages");

    // identyfikator klucza podmiotu
    public static final OidRegistry subjectKeyIdentifier = new OidRegistry("2.5.29.14", "subjectKeyIdentifier");
    // identyfikator klucza urzędu
    public static final OidRegistry authorityKeyIdentifier = new OidRegistry("2.5.29.35", "authorityKeyIdentifier");
    // cRLDistributionPoints
    public static final OidRegistry cRLDistributionPoints = new OidRegistry("2.5.29.31", "cRLDistributionPoints");
    // subjectAltName
    public static final OidRegistry subjectAltName = new OidRegistry("2.5.29.17", "subjectAltName");

    // id-spq-ets-sqt-uri, id-spq-ets-sqt-unotice
    public static final OidRegistry id_spq_ets_sqt_uri = new OidRegistry("1.2.840.113549.1.9.16.5.1", "id-spq-ets-sqt-uri");
    /**
     * Shares its prefix with the constant above and differs only in the last arc, so equals
     * distinguishes the two.
     */
    public static final OidRegistry id_spq_ets_sqt_unotice = new OidRegistry("1.2.840.113549.1.9.16.5.2", "id-spq-ets-sqt-unotice");
    // CertificateRefs
    public static final OidRegistry id_aa_ets_certificaterefs = new OidRegistry("1.2.840.113549.1.9.16.2.21", "id-aa-ets-CertificateRefs");
    // RevocationRefs
    public static final OidRegistry id_aa_ets_revocationRefs = new OidRegistry("1.2.840.113549.1.9.16.2.22", "id_aa_ets_revocationRefs");
    //  certificate values
    public static final OidRegistry id_aa_ets_certValues = new OidRegistry("1.2.840.113549.1.9.16.2.23", "id_aa_ets_certValues");
    // revocation values
    public static final OidRegistry id_aa_ets_revocationValues = new OidRegistry("1.2.840.113549.1.9.16.2.24", "id_aa_ets_revocationValues");
    // escTimeStamp
    public static final OidRegistry id_aa_ets_escTimeStamp = new OidRegistry("1.2.840.113549.1.9.16.2.25", "id_aa_ets_escTimeStamp");
    // id_aa_ets_certCRLTimestamp
    public static final OidRegistry id_aa_ets_certCRLTimestamp = new OidRegistry("1.2.840.113549.1.9.16.2.26", "id_aa_ets_certCRLTimestamp");
    // id-aa-ets-archiveTimestamp
    public static final OidRegistry id_aa_ets_archiveTimestamp = new OidRegistry("1.2.840.113549.1.9.16.2.27", "id_aa_ets_archiveTimestamp");
    // attrCertificateRefs
    public static final OidRegistry id_aa_ets_attrCertificateRefs = new OidRegistry("1.2.840.113549.1.9.16.2.44", "id_aa_ets_attrCertificateRefs");
    // attrRevocationRefs
    public static final OidRegistry id_aa_ets_attrRevocationRefs = new OidRegistry("1.2.840.113549.1.9.16.2.45", "id_aa_ets_attrRevocationRefs");
    // archiveTimestamp2
    public static final OidRegistry id_aa_ets_archiveTimestamp2 = new OidRegistry("1.2.840.113549.1.9.16.2.48", "id_aa_ets_archiveTimestamp2");
    // signerLocation
    public static final OidRegistry id_aa_ets_signerLocation = new OidRegistry("1.2.840.113549.1.9.16.2.17", "id_aa_ets_signerLocation");
    // signerAttr
    public static final OidRegistry id_aa_ets_signerAttr = new OidRegistry("1.2.840.113549.1.9.16.2.18", "id_aa_ets_signerAttr");
    // contentTimestamp
    public static final OidRegistry id_aa_ets_contentTimestamp = new OidRegistry("1.2.840.113549.1.9.16.2.20", "id_aa_ets_contentTimestamp");

    // commitmentType
    public static final OidRegistry id_aa_ets_commitmentType = new OidRegistry("1.2.840.113549.1.9.16.2.16", "id_aa_ets_commitmentType");

    // dvcsSigning
    public static final OidRegistry dvcsSigning = new OidRegistry("1.3.6.1.5.5.7.3.10", "dvcsSigning");

    // policy-id
    public static final OidRegistry policyId = new OidRegistry("1.2.840.113549.1.9.16.2.15", "policy-id");

    // contentTimestamp
    public static final OidRegistry contentTimestamp = new OidRegistry("1.2.840.113549.1.9.16.2.20", "contentTimestamp");

    // signedFile
    public static final OidRegistry signedFile = new OidRegistry("1.2.616.1.113527.3.1.1.3.1", "signedFile");

    // signersDeclaration
    public static final OidRegistry signersDeclaration = new OidRegistry("1.2.616.1.113527.3.1.1.3.2", "signersDeclaration");

    // experimentalIssuerAndSerialNumber
    public static final OidRegistry experimentalIssuerAndSerialNumber = new OidRegistry("1.2.840.113549.1.9.10", "experimentalIssuerAndSerialNumber");

    // signedFilename
    public static final OidRegistry signedFilename = new OidRegistry("1.2.616.1.113615.20.10.10.10", "signedFilename");

    // revocationInfoArchival
    public static final OidRegistry revocationInfoArchival = new OidRegistry("1.2.840.113583.1.1.8", "revocationInfoArchival");

    // archiveTimestamp3
    public static final OidRegistry archiveTimestamp3 = new OidRegistry("0.4.0.1733.2.4", "archiveTimestamp3");

    // businessCategory oraz trzy części Jurisdiction of Incorporation
    public static final OidRegistry businessCategory = new OidRegistry("2.5.4.15", "businessCategory");
    /**
     * getFriendlyName has no branch for this constant or the next two, so for these three it
     * returns getShortName.
     */
    public static final OidRegistry jurisdictionOfIncorporationLocalityName = new OidRegistry("1.3.6.1.4.1.311.60.2.1.1", "joLIN");
    public static final OidRegistry jurisdictionOfIncorporationStateOrProvinceName = new OidRegistry("1.3.6.1.4.1.311.60.2.1.2", "joISoPN");
	public static final OidRegistry jurisdictionOfIncorporationCountryName = new OidRegistry("1.3.6.1.4.1.311.60.2.1.3", "joICN");

    /**
     * Konstruktor.
     */
    public OidRegistry() {}

    /**
     * Passes all three strings unchanged to ObjectID; unlike the two-argument form, this one also
     * takes a short name.
     */
    public OidRegistry(String oid, String name, String shortName){
        super(oid, name, shortName);
    }

    /**
     * Creates an identifier with a name but no separate short name.
     */
    public OidRegistry(String oid, String name){
        super(oid, name);
    }

    /**
     * Creates an identifier from its dotted string alone, with no name.
     */
    public OidRegistry(String oid){
        super(oid);
    }

    /**
     * Sprawdza poprawność identyfikatora X.208.
     * ObjectID = first-subidentifier "." second-subidentifier *( "." subsequent-subidentifier )
     * first-subidentifier      = "0" / "1" / "2"
     * second-subidentifier     = 1*DIGIT
     * subsequent-subidentifier = 1*DIGIT
     * Przyklad: 1.2.3.4
     *
     * @param oid
     * @return <b>true</b> gdy OID ma poprawny format.
     * <b>false</b> gdy OID ma nieprawidłowy format.
     */
    public static boolean isOID(String oid){

        // Rejects null, empty and whitespace-only input before charAt(0) is reached, so an empty
        // string cannot raise StringIndexOutOfBoundsException.
        if(StringUtils.isBlank(oid))
            return false;

        // Hold the numeric value of the first and last characters; only their parse matters, not
        // the values.
        int first = 0;
        int last = 0;

        // Integer.parseInt on a one-character string succeeds only for a digit, so a non-digit
        // first or last character ends in the catch below.
        try{
            // For "a.1" the first character is 'a', parseInt throws NumberFormatException, and the
            // method returns false.
            first = Integer.parseInt(String.valueOf(oid.charAt(0)));
            if(first < 0 || first > 9){
                // The log text is looked up in the bundle by its Polish key, then the rejected
                // string is appended.
                logger.error(messages.getString("Niepoprawny OID: ")+oid);
                return false;
            }
            // A trailing dot is caught here: for "1.2." the last character is '.', parsing it
            // fails, and the result is false.
            last = Integer.parseInt(String.valueOf(oid.charAt(oid.length()-1)));
            if(last < 0 || last > 9){
                logger.error(messages.getString("Niepoprawny OID: ") +oid);
                return false;
            }
        }
        catch(NumberFormatException ex){
            // Same message as above, with the parse exception attached for the log.
            logger.error(messages.getString("Niepoprawny OID: ")+oid, ex);
            return false;
        }

        // The character checks cover only the two ends, so the full dotted structure is tested by
        // constructing an ObjectID and DER-encoding it.
        try{
            // Reaching the return means construction and encoding both completed, so the string is
            // accepted.
            DerCoder.encode(new ObjectID(oid));
            return true;
        }
        catch(NumberFormatException ex){
            // Only NumberFormatException is turned into false here; any other exception from
            // construction or encoding is not caught and reaches the caller.
            logger.error(messages.getString("Niepoprawny OID: ")+oid, ex);
            return false;
        }
    }


    /**
     * Metoda zwraca czytelny opis poszczególnych OID.
     *
     * @param id identyfikator OID.
     * @return String opis identyfikatora OID.
     */
    public static String getFriendlyName(ObjectID id){
        // Delegates with the JVM default locale; the two-argument form treats null the same way.
        return getFriendlyName(id,Locale.getDefault());
    }

    /**
     * Metoda zwraca czytelny opis poszczególnych OID dostępny dla podanego języka.
     *
     * @param id identyfikator OID.
     * @param locale język opisu; gdy null, używany jest domyślny.
     * @return String opis identyfikatora OID.
     */
    public static String getFriendlyName(ObjectID id, Locale locale){
        // A null locale is replaced with the default, so callers may pass null.
        if(locale==null)
            locale = Locale.getDefault();

        // This local bundle shadows the static field, so labels follow the requested locale;
        // ResourceBundle caches loaded bundles, so repeated calls do not reload the file each
        // time.
        ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/Messages", locale);

        // 2.5.29.14
        if(id.equals(subjectKeyIdentifier))
            return messages.getString("Identyfikator klucza podmiotu");
        // 2.5.29.35
        if(id.equals(authorityKeyIdentifier))
            return messages.getString("Identyfikator klucza urz\u0119du");
        // The oid field comes from the library extension class, not from the constants declared
        // here.
        if(id.equals(SubjectDirectoryAttributes.oid))
            return messages.getString("Dodatkowe atrybuty podmiotu");
        // placeOfBirth is not declared in this class; it resolves to the inherited ObjectID
        // constant, as do dateOfBirth, emailAddress, gender, the two country constants and title
        // below.
        if(id.equals(OidRegistry.placeOfBirth))
            return messages.getString("Miejsce urodzenia");
        if(id.equals(OidRegistry.dateOfBirth))
            return messages.getString("Data urodzenia");
        if(id.equals(OidRegistry.emailAddress))
            return messages.getString("Adres poczty elektronicznej");
        // Compares against the library attribute class's identifier rather than a constant of this
        // class.
        if(id.equals(Role.oid))
            return messages.getString("Pe\u0142niona rola");
        // 1.3.6.1.5.5.7.3.10
        if(id.equals(OidRegistry.dvcsSigning))
            return messages.getString("Podpisywanie odpowiedzi DVCS");
        // ocsp is inherited from ObjectID; it gets the same label text as ocspSigning further
        // down.
        if(id.equals(OidRegistry.ocsp))
            return messages.getString("Podpisywanie odpowiedzi OCSP");
        // 2.5.29.17
        if(id.equals(OidRegistry.subjectAltName))
            return messages.getString("Alternatywne nazwy podmiotu");
        // Gender label; the key holds Polish characters as Unicode escapes.
        if(id.equals(OidRegistry.gender))
            return messages.getString("P\u0142e\u0107");
        if(id.equals(OidRegistry.countryOfCitizenship))
            return messages.getString("Obywatelstwo (kraj)");
        if(id.equals(OidRegistry.countryOfResidence))
            return messages.getString("Miejsce zamieszkania (kraj)");
        // The title attribute is labelled as a job position, not a personal title.
        if(id.equals(OidRegistry.title))
            return messages.getString("Stanowisko");
        // 1.2.840.113549.1.9.16.2.20
        if(id.equals(contentTimestamp))
            return messages.getString("Znacznik czasu z danych");
        // serverAuth and the other key-purpose constants below are inherited by
        // ExtendedKeyUsageDescriptions from ExtendedKeyUsage.
        if(id.equals(ExtendedKeyUsageDescriptions.serverAuth))
            return messages.getString("Uwierzytelnienie serwera");
        if(id.equals(ExtendedKeyUsageDescriptions.clientAuth))
            return messages.getString("Uwierzytelnienie klienta");
        if(id.equals(ExtendedKeyUsageDescriptions.codeSigning))
            return messages.getString("Podpisywanie kodu");
        if(id.equals(ExtendedKeyUsageDescriptions.emailProtection))
            return messages.getString("Bezpieczna poczta e-mail");
        if(id.equals(ExtendedKeyUsageDescriptions.timeStamping))
            return messages.getString("Znakowanie czasem");
        // Same label text as the ocsp branch above; since the first match returns, whichever
        // identifier equals id decides the branch.
        if(id.equals(ExtendedKeyUsageDescriptions.ocspSigning))
            return messages.getString("Podpisywanie odpowiedzi OCSP");
        // 1.3.6.1.4.1.311.20.2.2
        if(id.equals(ExtendedKeyUsageDescriptions.smartCardLogon))
            return messages.getString("Logowanie karty inteligentnej");
        // 1.2.616.1.113615.20.10.10.10
        if(id.equals(OidRegistry.signedFilename))
            return messages.getString("signedFilename");

        // Reached only when no branch above matched, so unlisted identifiers are described by
        // their short name, not a bundle entry.
        return id.getShortName();
    }


}
