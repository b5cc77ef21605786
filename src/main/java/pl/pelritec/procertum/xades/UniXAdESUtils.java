package pl.pelritec.procertum.xades;

import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureList;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.AttributeChecker;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.DomUtils;
import pl.pelritec.procertum.util.AttributeCheckException;

/**
 * Zestaw metod pomocniczych do pracy z formatem XAdES.
 */
public class UniXAdESUtils {

    private static final Logger logger = LoggerFactory
            .getLogger(UniXAdESUtils.class);

    /**
     * Tworzy listę obiektów {@link OCSPResponse} osadzonych w podpisie.
     *
     * @param unsigned XML <code>Element</code>, w którym wyszukiwane są
     *                 elementy <code>OCSPValues</code>.
     * @return Lista obiektów <code>OCSPResponse</code>.
     * @throws IOException w razie błędu dekodowania odpowiedzi OCSP
     */
    public static List<OCSPResponse> getEncapsulatedOCSPResponses(
            Element unsigned) throws IOException {

        List<OCSPResponse> res = new ArrayList<OCSPResponse>();

        List<Element> points = DomUtils.getElement(unsigned, null,
                "OCSPValues", null);

        for (Element e : points) {
            // Only the first EncapsulatedOCSPValue of each OCSPValues element is read. An
            // OCSPValues element without one makes get(0) throw IndexOutOfBoundsException.
            String encapsulatedData = DomUtils.getElement(e, null,
                    "EncapsulatedOCSPValue", null).get(0).getTextContent();
            OCSPResponse resp = null;
            // Decoding sits outside the try, so a Base64Codec failure is not turned into
            // IOException here.
            byte[] rawResp = Base64Codec.decode(encapsulatedData);
            try {
                resp = new OCSPResponse(rawResp);
                res.add(resp);
            } catch (Exception e1) {
                logger.error("Błąd dekodowania OCSPResponse", e1);
                // The first response that fails to parse aborts the whole call and discards the
                // responses already collected. The cause is logged above because the IOException
                // carries only its message.
                throw new IOException(e1.getMessage());
            }
        }
        return res;
    }

    /**
     * Returns the Base64-decoded bytes of the first EncapsulatedOCSPValue in each OCSPValues
     * element under unsigned. The bytes are not parsed as OCSP, so malformed responses pass
     * through here unnoticed.
     */
    public static List<byte[]> getEncapsulatedOCSPBytes(Element unsigned) {

        List<byte[]> res = new ArrayList<byte[]>();

        List<Element> points = DomUtils.getElement(unsigned, null,
                "OCSPValues", null);

        for (Element e : points) {
            String encapsulatedData = DomUtils.getElement(e, null,
                    "EncapsulatedOCSPValue", null).get(0).getTextContent();
            byte[] rawResp = Base64Codec.decode(encapsulatedData);
            res.add(rawResp);
        }
        return res;
    }

    /**
     * Parses the stream and collects OCSP bytes from every XMLDSig Signature element below the
     * document element, in the order DomUtils returns the signatures.
     */
    public static List<byte[]> getEncapsulatedOCSPBytes(InputStream data)
            throws ParserConfigurationException, SAXException, IOException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because signatures are matched by the XMLDSig namespace
        // URI below.
        dbf.setNamespaceAware(true);
        // encje zewnętrzne nie są rozwijane
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(data);

        Element signatures = doc.getDocumentElement();

        List<Element> sigs = DomUtils.getElement(signatures, "http://www.w3.org/2000/09/xmldsig#",
                "Signature", null);

        List<byte[]> encapsulatedOCSPs = new ArrayList<byte[]>();

        for (Element sig : sigs) {
            List<byte[]> encapsulatedOCSP = UniXAdESUtils
                    .getEncapsulatedOCSPBytes(sig);
            for (byte[] ec : encapsulatedOCSP) {
                encapsulatedOCSPs.add(ec);
            }
        }

        return encapsulatedOCSPs;
    }

    /**
     * Sprawdza czy wszystkie podpisy w danym strumieniu dotyczą jednej
     * referencji.
     *
     * @param signatures strumień z podpisami
     * @return true, jeśli wszystkie podpisy dotyczą tej samej
     *         {@link Reference}, false w przeciwnym wypadku
     * @throws CodedException
     */
    public static boolean isSingleReferenceSignature(InputStream signatures)
            throws CodedException {
        List<SignatureInfo> allsigs = UniXAdESFactory.getInstance().getSignatures(
                signatures);
        String last = null;
        // When no signatures are found the result stays true. A signature with zero or several
        // references fails just like one with a different URI.
        boolean singleReferencedOnly = true;
        for (SignatureInfo s : allsigs) {
            List<SignedDataReference> ref = s.getSignedDataReferences();
            int size = ref.size();
            if (size == 1) {
                String currentSignatureRefId = ref.get(0).getURI().toString();
                // The first signature fixes the URI that every later one must match. URIs are
                // compared as exact strings.
                last = last == null ? currentSignatureRefId : last;
                if (!last.equals(currentSignatureRefId)) {
                    logger.debug("Podpis zawiera różne referencje");
                    singleReferencedOnly = false;
                    break;
                }
            } else {
                // podpis z wieloma referencjami nie spełnia warunku
                singleReferencedOnly = false;
                logger
                        .debug("Podpis zawiera wiele podpisanych referencji ("
                                + size + ") ");
                break;
            }
        }
        return singleReferencedOnly;
    }

    /**
     * Returns true only when every signature has exactly one reference, that URI starts with '#',
     * and all signatures share the same URI. An empty list gives true.
     */
    public static boolean isEnvelopingWithSingleReference(List<SignatureInfo> list) {
        // jesli wszystkie podpisy są enveloping i dotyczą tej samej referencji
        // to zwracamy true, w przeciwnym wypadku false
        boolean singleRefOnly = true;
        // The empty string marks "no URI seen yet". An empty reference URI cannot be mistaken for
        // it, because it fails the '#' test and ends the loop with false.
        String last = "";
        for (SignatureInfo s : list) {
            List<SignedDataReference> signedRef = s.getSignedDataReferences();
            int size = signedRef.size();
            if (size == 1) {
                String current = signedRef.get(0).getURI().toString();

                last = last.equals("") ? current : last;
                if (current.startsWith("#")) {
                    // obiekt enveloping
                    if (!last.equals(current)) {
                        logger.debug("Podpis zawiera różne referencje");
                        singleRefOnly = false;
                        break;
                    }
                } else {
                    // referencja nie jest typu enveloping
                    logger.debug("Referencja '" + current
                            + "' nie jest typu Enveloping");
                    singleRefOnly = false;
                    break;
                }
            } else {
                // podpis z wieloma referencjami nie spełnia warunku
                singleRefOnly = false;
                logger
                        .debug("Metoda SignatureInfo.getSignedDataReferences zwrocila liste o dlugosci != 1 ("
                                + size + ") ");
                break;
            }
        }
        return singleRefOnly;
    }

    public static boolean isEnvelopingWithSingleReference(
            InputStream signatures) throws CodedException {
        return isEnvelopingWithSingleReference(UniXAdESFactory.getInstance()
                .getSignatures(signatures));
    }

    /**
     * Sprawdza, czy którakolwiek referencja w podpisie ma niepusty URI bez
     * schematu lub ze schematem 'file'. Innymi słowy, czy istnieją jakiekolwiek
     * referencje do danych lokalnych.
     */
    public static boolean hasReferencesToLocalData(SignatureInfo signature) {
        boolean has = false;
        for (SignedDataReference d : signature.getSignedDataReferences()) {
            URI uri = d.getURI();
            // A blank URI is skipped. Any URI without a scheme counts as local, including relative
            // paths such as "data.xml" and fragments such as "#obj". The scheme is compared
            // case-insensitively, so "FILE:/tmp/a" counts while an http URI does not.
            if (StringUtils.isNotBlank(uri.toString())) {
                String scheme = StringUtils.trimToEmpty(uri.getScheme());
                if (StringUtils.isBlank(scheme)
                        || scheme.equalsIgnoreCase("file")) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    /**
     * Sprawdza, czy którakolwiek referencja w podpisie jest wewnętrzna (Enveloping)
     */
    public static boolean hasEnvelopingReference(SignatureInfo signature) {
        boolean has = false;
        for (SignedDataReference d : signature.getSignedDataReferences()) {
            // The test is on the raw URI text, so only a leading '#' counts. A signature without
            // references gives false.
            if (d.getURI().toString().startsWith("#")) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Sprawdza, czy w podanym podpisie znajdują się podpisane <strong>wszystkie</strong> podane
     * dane.
     *
     * @param signature strumień z podpisem, do którego weryfikacji używane będą podane dane
     * @param signatureId id podpisu
     * @param dataToVerify kolekcja z danymi do porównania
     * @return czy podane dane są identyczne z danymi podpisanymi
     * @throws IOException w razie jakiegokolwiek błędu operacji wejścia/wyjścia
     * @throws CodedException w razie jakiegokolwiek błędu weryfikacji
     * @throws IllegalArgumentException w przypadku błędnych argumentów metody
     */
    public static boolean verifySignedData(InputStream signature, String signatureId, Reference... dataToVerify) throws IOException, CodedException {
        // The i-th signed data stream is compared with dataToVerify[i], so the arguments must
        // follow the signature's reference order. A count mismatch throws
        // IllegalArgumentException, which is not wrapped in CodedException.
        try {
            XAdESVerifier xVerifier = new XAdESVerifier(signature, new SigningProperties());
            List<InputStream> streams = xVerifier.getSignedDataStreams(signatureId);
            if (streams.size() != dataToVerify.length) {
                throw new IllegalArgumentException("Reference count in signature does not equal count of specified data to verify");
            }
            for (int i = 0; i < streams.size(); i++) {
                InputStream stream = streams.get(i);
                // Non-binary data is compared as XML documents and binary data byte by byte. The
                // first mismatch returns false without checking the rest.
                if (!dataToVerify[i].isBinary()) {
                    if (!DomUtils.compareDocuments(stream, dataToVerify[i].getDataToSign(), true)) {
                        return false;
                    }
                } else if (!IOUtils.contentEquals(dataToVerify[i].getDataToSign(), stream)) {
                    return false;
                }
            }
            return true;
        } catch (SAXException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (ParserConfigurationException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Zapisuje do strumienia wyjściowego dokument podpisu przetworzony przez
     * weryfikator XAdES.
     *
     * @param signature dokument z podpisem
     * @param out       strumień wyjściowy
     * @throws IOException    wyjątek wejścia-wyjścia
     * @throws CodedException wewnętrzny wyjątek
     */
    public static void getContent(Document signature, OutputStream out) throws IOException, CodedException {
        // The output is the document as saveDocument writes it after XAdESVerifier has loaded it.
        XAdESVerifier verifier = new XAdESVerifier(signature, new SigningProperties());
        verifier.writeDocument(out);
    }

    /**
     * Zwraca struktury opisujące podpisy w {@code signature}.
     *
     * @param signature Dokument zawierający podpisy
     * @return lista obiektów {@link SignatureInfo} opisująca wszystkie podpisy w dokumencie
     * @throws CodedException w przypadku jakiegoś błędu
     */
    public static List<SignatureInfo> getSignatures(Document signature) throws CodedException {
        SignatureList sigInfoList = new SignatureList();
        // The unchecked suppression covers assigning the untyped result of listSignatures to a
        // typed list.
        @SuppressWarnings("unchecked")
        List<XAdESSignature> xadesSignatures = new XAdESVerifier(signature, new SigningProperties()).listSignatures(true);
        for (XAdESSignature sig : xadesSignatures) {
            // Each XAdESSignature is wrapped in its own XAdESSignatureInfo, in the order returned
            // by listSignatures.
            XAdESSignatureInfo sigInfo = new XAdESSignatureInfo(sig);
            sigInfoList.add(sigInfo);
        }
        return sigInfoList;
    }

    /**
     * Checks four groups in this order: signed signature properties, signed data object
     * properties, unsigned signature properties, unsigned data object properties.
     * signedPropertiesSupport serves both signature groups and dataObjectsSupport serves both data
     * object groups; a null checker skips its two groups. The first unsupported attribute throws
     * AttributeCheckException, and later groups are not checked.
     */
    public static void checkAttrSupport(XAdESSignature sig,
            AttributeChecker<Class<?>> signedPropertiesSupport,
            AttributeChecker<Class<?>> dataObjectsSupport) {
        if (sig == null) {
            throw new IllegalArgumentException("'sig' mustn't be null");
        }

        logger
                .debug("Sprawdzam czy podpis nie zawiera nieobsługiwanych atrybutów (sygnatura: "
                        + sig.getId() + ")");

        // podpisane atrybuty podpisu
        if (signedPropertiesSupport != null) {

            if (logger.isDebugEnabled()) {
                logger
                        .debug("Sprawdzam obsługę podpisanych atrybutów podpisu (SignedSignatureProperties)...");
            }

            List<?> signedProperties = SignatureUtil
                    .getSignedPropertiesList(sig);

            List<Class<?>> checkedList = new ArrayList<Class<?>>();

            SignaturePolicyIdentifier spid;
            // polityka ImpliedPolicy jest domyślna i znana obu stronom, więc nie jest sprawdzana
            for (Object o : signedProperties) {
                if (o instanceof SignaturePolicyIdentifier && (spid = ((SignaturePolicyIdentifier) o)) != null) {
                    // An implied policy never reaches the checker, so the checker need not list
                    // SignaturePolicyIdentifier to accept implied-policy signatures. An explicit
                    // policy is checked like any other property.
                    if (!spid.isImplied()) {
                        checkedList.add(o.getClass());
                    } else {
                        // do nothing - every party required to handle implied policy
                    }
                } else {
                    checkedList.add(o.getClass());
                }
            }
            try {
                signedPropertiesSupport.checkSignedAttr(checkedList
                        .toArray(new Class<?>[0]));
                if (logger.isDebugEnabled()) {
                    logger.debug("Sprawdzenie obsługi SignedSignatureProperties OK");
                }
            } catch (Exception e) {
                logger
                        .warn(
                                "Nieobsługiwany podpisany atrybut podpisu (SignedSignatureProperties)"
                                        + " w sygnaturze " + sig.getId(), e);
                // Rethrown unchanged after logging the signature id, so callers see the checker's
                // own error code.
                throw e;
            }
        }

        // podpisane atrybuty danych podpisu
        if (dataObjectsSupport != null) {
            if (logger.isDebugEnabled()) {
                logger
                        .debug("Sprawdzam obsługę podpisanych atrybutów danych podpisu (SignedDataObjectProperties)...");
            }
            List<?> signedDataObjectProperties = SignatureUtil
                    .getSignedDataObjectList(sig);

            List<Class<?>> checkedList = new ArrayList<Class<?>>();
            for (Object o : signedDataObjectProperties) {
                checkedList.add(o.getClass());
            }

            try {
                dataObjectsSupport.checkSignedAttr(checkedList
                        .toArray(new Class<?>[0]));
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("Sprawdzenie obsługi SignedDataObjectProperties OK");
                }
            } catch (Exception e) {
                logger
                        .warn(
                                "Nieobsługiwany podpisany atrybut danych podpisu (SignedDataObjectProperties)"
                                        + " w sygnaturze " + sig.getId(), e);
                throw e;
            }
        }

        // niepodpisane atrybuty podpisu
        if (signedPropertiesSupport != null) {

            if (logger.isDebugEnabled()) {
                logger
                        .debug("Sprawdzam obsługę niepodpisanych atrybutów podpisu (UnsignedSignatureProperties)...");
            }

            List<?> organizedNiepodpisaneAtrybuty = SignatureUtil
                    .getUnsignedSignatureList(sig);

            List<Class<?>> checkedList = new ArrayList<Class<?>>();
            for (Object o : organizedNiepodpisaneAtrybuty) {
                checkedList.add(o.getClass());
            }
            try {
                signedPropertiesSupport.checkUnsignedAttr(checkedList
                        .toArray(new Class<?>[0]));
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("Sprawdzenie obsługi UnsignedSignatureProperties OK");
                }
            } catch (Exception e) {
                logger
                        .warn(
                                "Nieobsługiwany niepodpisany atrybut podpisu (UnsignedSignatureProperties)"
                                        + " w sygnaturze " + sig.getId(), e);
                throw e;
            }
        }

        // niepodpisane atrybuty danych podpisu
        if (dataObjectsSupport != null) {
            if (logger.isDebugEnabled()) {
                logger
                        .debug("Sprawdzam obsługę niepodpisanych atrybutów danych podpisu (UnsignedDataObjectProperties)...");
            }

            List<?> organizedNiepodpisaneDO = SignatureUtil
                    .getUnsignedDataObjectList(sig);

            List<Class<?>> checkedList = new ArrayList<Class<?>>();
            for (Object o : organizedNiepodpisaneDO) {
                checkedList.add(o.getClass());
            }
            try {
                dataObjectsSupport.checkUnsignedAttr(checkedList
                        .toArray(new Class<?>[0]));
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("Sprawdzenie obsługi UnsignedDataObjectProperties OK");
                }
            } catch (Exception e) {
                logger
                        .warn(
                                "Nieobsługiwany niepodpisany atrybut danych podpisu (UnsignedDataObjectProperties)"
                                        + " w sygnaturze " + sig.getId(), e);
                throw e;
            }
        }
    }

}
