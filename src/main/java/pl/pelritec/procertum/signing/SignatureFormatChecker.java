package pl.pelritec.procertum.signing;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.exception.ErrorCode;

/**
* Klasa do przeprowadzania sprawdzeń formatów podpisów CAdES.
*/
class SignatureFormatChecker {

    private static Logger log = LoggerFactory.getLogger(SignatureFormatChecker.class);

    /**
     * Sprawdza, czy wskazany podpis w podanym strumieniu
     * spełnia warunki zadanego formatu.
     *
     * @param signed strumień z danymi podpisanymi
     * @param signatureId identyfikator szukanego podpisu
     * @param format testowany format podpisu
     * @return <code>true</code>, jeśli podane wymagania są spełnione
     * @throws java.io.IOException w razie błędów IO
     * @throws pl.pelritec.procertum.signing.SignatureException2 m.in. gdy strumień nie zawiera wskazanego podpisu
     */
    public static boolean isFormatSatisfiedFromStream(InputStream signed, int signatureId,
                                                      SignatureFormat format) throws IOException, SignatureException2 {
        // The format is checked before the stream is read, so a null format fails without parsing
        // anything.
        if (null == format) {
            throw new IllegalArgumentException("'format' mustn't be null");
        }
        final Object signature = findSignature(signed, signatureId);
        return isFormatSatisfied(signature, format);
    }

    /**
     * Sprawdza, czy dany podpis spełnia podane wymagania formatu.
     *
     * @param signature podpis
     * @param format testowany format podpisu
     * @return wynik testu
     * @throws pl.pelritec.procertum.signing.SignatureException2
     */
    static boolean isFormatSatisfied(Object signature, SignatureFormat format) throws SignatureException2 {
        // Any other type, including null, is an argument error.
        if (signature instanceof SignerInfo) {
            return isSignerInfoFormatSatisfied((SignerInfo)signature, format);
        }
        else if (signature instanceof CounterSignature) {
            return isCounterSignatureFormatSatisfied((CounterSignature)signature, format);
        }
        throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
    }

    /**
     * Sprawdza, czy dany podpis spełnia podane wymagania formatu.
     *
     * @param signerInfo podpis
     * @param format testowany format podpisu
     * @return wynik testu
     * @throws pl.pelritec.procertum.signing.SignatureException2
     */
    static boolean isSignerInfoFormatSatisfied(SignerInfo signerInfo, SignatureFormat format) throws SignatureException2 {
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzenie czy wskazany podpis CAdES spełnia warunki minimalne formatu " + format);
        }
        // A SignerInfo without the contentType signed attribute (bit 0x400) throws
        // SIGNATURE_NOT_SIGNED rather than returning false. So a missing contentType is reported
        // differently from an unmet format.
        if (! hasContentType(getSignatureFlags(signerInfo))) {
            throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
        return hasRequiredFlags(getSignatureFlags(signerInfo), format);
    }

    /**
     * Sprawdza, czy dana kontrasygnata spełnia podane wymagania formatu.
     *
     * @param signature podpis
     * @param format testowany format podpisu
     * @return wynik testu
     */
    static boolean isCounterSignatureFormatSatisfied(CounterSignature signature, SignatureFormat format) {
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzenie czy wskazana kontrasygnata CAdES spełnia warunki minimalne formatu " + format);
        }
        // There is no contentType check for counter signatures. CMS does not allow contentType
        // among a countersignature's signed attributes, so counter signatures are judged on the
        // remaining flags only.
        int checkedFlags = getSignatureFlags(signature);
        return hasRequiredFlags(checkedFlags, format);
    }

    /**
     * A signature satisfies a format when every bit of the format code is also set in its flags;
     * extra bits do not matter. Example: signingCertificate, contentType, messageDigest and
     * timeStampToken give 1 | 0x400 | 0x200 | 2 = 0x603. A code of 0x3 passes because 0x3 & 0x603
     * = 0x3. A code of 0x9 fails because bit 0x8 is missing. A code of 0 is satisfied by any
     * flags.
     */
    private static boolean hasRequiredFlags(final int signatureFlags, final SignatureFormat formatToCheck) {
        boolean result = (formatToCheck.getCode() & signatureFlags) == formatToCheck.getCode();
        if (log.isDebugEnabled()) {
            log.debug("Podpis " + (result ? "spełnia warunki minimalne " : "NIE spełnia warunków minimalnych ") +
                    "(wymagane flagi: " + formatToCheck.getCode() + ", checkedFlags: " + signatureFlags + ")");
        }
        return result;
    }

    /**
     * Sprawdza, czy <code>format</code> jest najwyższym formatem,
     * który spełnia wskazany podpis CAdES.
     *
     * @param signed strumień z danymi podpisanymi
     * @param signatureId identyfikator szukanego podpisu
     * @param format testowany format
     * @return wynik sprawdzenia
     * @throws pl.pelritec.procertum.signing.SignatureException2
     */
    public static boolean isHighestFormatFromStream(InputStream signed, int signatureId,
                                                    SignatureFormat format) throws IOException, SignatureException2 {
        if (null == format) {
            throw new IllegalArgumentException("'format' mustn't be null");
        }
        final Object signature = findSignature(signed, signatureId);
        return isHighestFormat(signature, format);

    }

    /**
     * Sprawdza, czy <code>format</code> jest najwyższym formatem,
     * który spełnia wskazany podpis.
     *
     * @param signature SignerInfo lub CounterSignature dla podpisu
     * @param format testowany format
     * @return wynik sprawdzenia
     * @throws pl.pelritec.procertum.signing.SignatureException2
     */
    static boolean isHighestFormat(Object signature, SignatureFormat format)
            throws SignatureException2 {
        if (signature instanceof SignerInfo) {
            return isSignerInfoHighestFormat((SignerInfo)signature, format);
        }
        else if (signature instanceof CounterSignature) {
            return isCounterSignatureHighestFormat((CounterSignature)signature, format);
        }
        throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
    }

    /**
     * Sprawdza, czy <code>format</code> jest najwyższym formatem,
     * który spełnia wskazany podpis.
     *
     * @param si SignerInfo podpisu
     * @param format testowany format
     * @return wynik sprawdzenia
     * @throws pl.pelritec.procertum.signing.SignatureException2
     */
    static boolean isSignerInfoHighestFormat(SignerInfo si, SignatureFormat format)
            throws SignatureException2 {
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzenie czy format '" + format +
                    "' jest najwyższy, do jakiego można zaliczyć podany podpis CAdES");
        }
        /**
         * Pobranie jakie atrybuty są ustawione w podpisie
         */
        int checkedFlags = getSignatureFlags(si);
        if (! hasContentType(checkedFlags)) {
            throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
        return isHighestFormatForFlags(checkedFlags, format);
    }

    /**
     * Sprawdza, czy <code>format</code> jest najwyższym formatem,
     * który spełnia wskazany podpis.
     *
     * @param cs CounterSignature podpisu
     * @param format testowany format
     * @return wynik sprawdzenia
     */
    static boolean isCounterSignatureHighestFormat(CounterSignature cs,
                                                   SignatureFormat format) {
        // This uses the same ranking as for a SignerInfo, but without requiring the contentType
        // bit.
        int checkedFlags = getSignatureFlags(cs);
        return isHighestFormatForFlags(checkedFlags, format);
    }

    /**
     * A format is the highest when the flags satisfy it and satisfy no format of a strictly
     * greater level. Formats of equal level do not exclude each other, so several formats can be
     * highest at once. A format the flags do not satisfy is never the highest, whatever its level.
     */
    private static boolean isHighestFormatForFlags(final int checkedFlags,
                                                   final SignatureFormat format) {
        /**
         * Checking whether signature has all format items (attributes)
         */
        if (! hasRequiredFlags(checkedFlags, format)) {
            return false;
        }

        /**
         * Checking collision with other formats
         */
        final int formatLevel = format.getLevel();
        for (SignatureFormat f : SignatureFormat.values()) {
            if (f.getLevel() > formatLevel) {
                if (hasRequiredFlags(checkedFlags, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only SignerInfo and CounterSignature are accepted. Either of their attribute arrays may be
     * null, and collectFlags handles that.
     */
    private static int getSignatureFlags(Object signature)
    {
        assert signature != null;
        Attribute[] signedAttributes = null;
        Attribute[] unsignedAttributes = null;
        if (signature instanceof SignerInfo) {
            SignerInfo signerInfo = (SignerInfo)signature;
            signedAttributes = signerInfo.getSignedAttributes();
            unsignedAttributes = signerInfo.getUnsignedAttributes();
        }
        else if (signature instanceof CounterSignature) {
            CounterSignature counterSignature = (CounterSignature)signature;
            signedAttributes = counterSignature.getSignedAttributes();
            unsignedAttributes = counterSignature.getUnsignedAttributes();
        }
        else {
            throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
        }
        return collectFlags(signedAttributes, unsignedAttributes);
    }

    /**
     * Builds a bit set from attribute types. Signed attributes give 0x1, 0x200 and 0x400, and
     * unsigned ones give 0x2 to 0x100. Unknown types add nothing, and a repeated type sets the
     * same bit again, so how often a type appears is not kept. A null array counts as empty, so a
     * signature with no attributes yields 0.
     */
    private static int collectFlags(Attribute[] signedAttributes, Attribute[] unsignedAttributes)
    {
        int checkedFlags = 0; // wynik sprawdzenia

        if (log.isDebugEnabled()) {
            log.debug("Określanie jakie elementy zawarte są w podpisie:");
        }

        /**
         * Przejrzenie atrybutów podpisanych
         */
        if (signedAttributes==null) {
            signedAttributes = new Attribute[0];
        }
        for (Attribute sa :  signedAttributes) {
            if (sa.getType().equals(ObjectID.signingCertificate)) {
                checkedFlags |= 1;
                if (log.isDebugEnabled()) {
                    log.debug("signingCertificate (1)");
                }
            }
            else if (sa.getType().equals(ObjectID.contentType)) {
                checkedFlags |= 0x400;
                if (log.isDebugEnabled()) {
                    log.debug("contentType (1024)");
                }
            }
            else if (sa.getType().equals(ObjectID.messageDigest)) {
                checkedFlags |= 0x200;
                if (log.isDebugEnabled()) {
                    log.debug("messageDigest (512)");
                }
            }
        }

        /**
         * Przejrzenie atrybutów niepodpisanych
         */
        if (unsignedAttributes==null) {
            unsignedAttributes = new Attribute[0];
        }
        for (Attribute ua : unsignedAttributes) {
            if (ua.getType().equals(ObjectID.timeStampToken)) {
                checkedFlags |= 2;
                if (log.isDebugEnabled()) {
                    log.debug("timeStampToken (2)");
                }
            }
            else if (ua.getType().equals(OidRegistry.id_aa_ets_certificaterefs)) {
                checkedFlags |= 8;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_certificaterefs (8)");
                }
            }
            else if (ua.getType().equals(OidRegistry.id_aa_ets_revocationRefs)) {
                checkedFlags |= 4;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_revocationRefs (4)");
                }
            }
            else if (ua.getType().equals(OidRegistry.id_aa_ets_certValues)) {
                checkedFlags |= 0x10;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_certValues (16)");
                }
            }
            else if (ua.getType().equals(OidRegistry.id_aa_ets_revocationValues)) {
                checkedFlags |= 0x20;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_revocationValues (32)");
                }
            }
            else if (ua.getType().equals(OidRegistry.id_aa_ets_certCRLTimestamp)) {
                checkedFlags |= 0x40;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_certCRLTimestamp (64)");
                }
            }
            else if (ua.getType().equals(OidRegistry.id_aa_ets_escTimeStamp)) {
                checkedFlags |= 0x80;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_escTimeStamp (128)");
                }
            }
            else if (ua.getType().equals(OidRegistry.id_aa_ets_archiveTimestamp)) {
                checkedFlags |= 0x100;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_archiveTimestamp (256)");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Flagi dla sprawdzanego podpisu: " + checkedFlags);
        }
        return checkedFlags;
    }

    /**
     * Zwraca formaty podpisu, które spełnia wskazany podpis.<br/>
     *
     * @param signed strumień z danymi i podpisem CAdES
     * @param signatureId identyfikator szukanego podpisu
     * @throws IOException
     */
    public static Set<SignatureFormat> getSatisfiedFormats(InputStream signed, int signatureId
    ) throws IOException, SignatureException2 {
        return getSatisfiedFormatsOf(findSignature(signed, signatureId));
    }

    /**
     * Zwraca formaty podpisu, które spełnia wskazany podpis.<br/>
     *
     * @param signature SignerInfo lub CounterSignature
     * @throws IllegalArgumentException gdy podany podpis nie jest
     *      SignerInfo ani CounterSignature.
     */
    static Set<SignatureFormat> getSatisfiedFormatsOf(Object signature
    ) throws SignatureException2 {
        if (signature instanceof SignerInfo) {
            return getSignerInfoFormats((SignerInfo)signature);
        }
        else if (signature instanceof CounterSignature) {
            return getCounterSignatureFormats((CounterSignature)signature);
        }
        throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
    }

    /**
     * Zwraca zbiór formatów, które spełnia (i spełniać musi, żeby spełnić
     * któryś) ze wskazanego podpisu.<br/>
     * Zawsze zwrócony zbiór jest mutowalny, nie może byc nullem;
     * jeśli żaden format nie jest spełniony - zbiór jest pusty.
     */
    static Set<SignatureFormat> getSignerInfoFormats(SignerInfo signerInfo) throws SignatureException2 {
        // This applies the same contentType rule as the format checks. A SignerInfo without
        // contentType throws instead of yielding an empty set.
        int checkedFlags = getSignatureFlags(signerInfo);
        if (! hasContentType(checkedFlags)) {
            throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
        return getFormatsForFlags(checkedFlags);
    }
    
    /**
     * Holds every format for which the flags are the highest. The set is empty when no format is
     * satisfied. It can hold more than one format when several share the top level. Because every
     * format is tested, the result does not depend on enum order.
     */
    private static Set<SignatureFormat> getFormatsForFlags(int checkedFlags) {
        Set<SignatureFormat> formats = new HashSet<SignatureFormat>(2);
        for (SignatureFormat format : SignatureFormat.values()) {
            if (isHighestFormatForFlags(checkedFlags, format)) {
                formats.add(format);
            }
        }
        return formats;
    }


    /**
     * Zwraca zbiór formatów, które spełnia (i spełniać musi, żeby spełnić
     * któryś) wskazana kontrasygnata.<br/>
     * Zawsze zwrócony zbiór jest mutowalny, nie może być nullem;
     * jeśli żaden format nie jest spełniony - zbiór jest pusty.
     */
    static Set<SignatureFormat> getCounterSignatureFormats(CounterSignature counterSignature) {
        int checkedFlags = getSignatureFlags(counterSignature);
        return getFormatsForFlags(checkedFlags);
    }


    /**
     * Zwraca true, jeśli podany zestaw flag zawiera
     * flagę atrybutu contentType.
     *
     * @param flags zestaw flag
     */
    private static boolean hasContentType(int flags) {
        // 0x400 is the bit collectFlags sets for the contentType signed attribute.
        return (flags & 0x400) != 0;
    }

    /**
     * Znajduje wskazany podpis w podanym strumieniu i zwraca jako
     * SignerInfo lub CounterSignature.
     *
     * @param signed strumień z danymi i podpisem CAdES
     * @param signatureId identyfikator szukanego podpisu
     * @throws IOException
     */
    private static  Object findSignature(final InputStream signed, final int signatureId)
    		throws IOException, SignatureException2 {
    	
        // A null stream and a negative id are argument errors. A valid id that matches nothing
        // raises UNI_ETSI_SIGNATURE_NOT_FOUND with the id as its parameter.
        if (null == signed) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        if (signatureId < 0) {
            throw new IllegalArgumentException("'signatureId' mustn't less than zero");
        }
        SignedDataStream sd = CadesUtils.inputStream2SignedDataStream(signed, null);
        // The lookup yields either a SignerInfo or a CounterSignature, which is why every public
        // entry point dispatches on the runtime type. A null result means no signature carries the
        // given id.
        Object arrayDescriptor = CadesUtils.searchForSignById(sd, signatureId);
        
        if (null == arrayDescriptor) {
        	log.warn("Nie znaleziono wskazanego podpisu o podanym ID (id: " + signatureId);
            throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_NOT_FOUND, "" + signatureId);
        }
        return arrayDescriptor;
    }

}
