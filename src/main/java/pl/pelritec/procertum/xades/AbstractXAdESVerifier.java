/*
 * Verifies XAdES signatures in one parsed XML document and leaves the per-signature checks to
 * subclasses through verifyElement. verifyAllSignatures and verifySignature first check reference
 * consistency across the document. For each chosen Signature element they then reset per-signature
 * state, unmarshal the element with the IAIK provider, bind caller-supplied data sources to its
 * references, compare enveloping content with those sources and prepare the validate and extension
 * contexts. Only then is the element handed over. Subclasses reuse the shared helpers for signer
 * and time-stamp certificate paths, the caution period and CompleteCertificateRefs matching, which
 * read and fill instance fields that resetState clears.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

import pl.pelritec.pki.timestamp.DeltaTime;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.DomUtils;
import pl.pelritec.procertum.util.OidRegistrar;
import pl.pelritec.procertum.util.SignContextFactory;
import pl.pelritec.procertum.util.SignableDataSource;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.policy.RevocationRequirements;
import pl.pelritec.procertum.util.policy.SignaturePolicyAdapter;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;
import pl.pelritec.procertum.verification.CertPathException;
import pl.pelritec.procertum.verification.CertPathProcessingException;
import pl.pelritec.procertum.verification.CertPathVerifierFactory;
import pl.pelritec.procertum.verification.RevocationCheckMode;

abstract class AbstractXAdESVerifier {
    protected static final Logger logger;
    /**
     * Read once from pl.pelritec.procertum.xades.debug in the static initializer. When true, both
     * contexts cache dereferenced references and send IAIK debug output to debugStream.
     */
    protected static boolean debugEnabled;
    /**
     * System.out unless a debug file name is configured and can be opened; it is shared by every
     * instance of every subclass.
     */
    protected static OutputStream debugStream;
    /**
     * Set to XADES in the constructor and not changed anywhere in this class.
     */
    protected ValidationDataFormat dataFormat;
    /**
     * The parsed signature document, created once in the constructor. resetState keeps it, so
     * every verification call on an instance works on the same tree.
     */
    protected Document document;
    /**
     * Built after the signature is unmarshalled. It carries the ds and xades prefixes and the base
     * URI, plus the detached-data dereferencer for signatures that are not countersignatures.
     */
    protected DOMExtensionContext extensionContext;
    /**
     * Holds the current Signature element as the node to validate. It is rebuilt for each
     * signature and is null after resetState.
     */
    protected DOMValidateContext validateContext;
    /**
     * The signature being verified, unmarshalled from validateContext; null between signatures.
     */
    protected XAdESSignature signature;
    protected VerificationProperties config;
    /**
     * Guards verifySignerCertificate so the signer path is built and checked only once per
     * signature. It is set only after every step of that check has passed.
     */
    protected boolean certificateVerified;
    /**
     * Not assigned in this class. verifySignerCertificate and verifyCompleteCertificateRefs read
     * it, so a subclass must set it before calling them; resetState sets it back to null.
     */
    protected X509Certificate signerCertificate;
    /**
     * Validation data for the signer path. This list and the next two are passed together to
     * SignaturePolicyChecker.verifyCertificationPath and are replaced by empty lists on each
     * reset.
     */
    protected List<X509Certificate> certificates;
    protected List<X509CRL> crls;
    protected List<byte[]> ocspResponses;
    /**
     * Records which verification steps succeeded; a new checklist replaces it on each reset.
     */
    private SignatureChecklist verificationState;
    /**
     * Data sources keyed by reference Id or URI, as built by mapDataSources. It stays null while a
     * countersignature is verified.
     */
    protected Map<String, SignableDataSource> dataSources;

    /**
     * Maps each data source to the Id or URI of its reference; sources without Id and URI
     * take the next reference that is neither claimed nor ENVELOPED.
     */
    private Map<String, SignableDataSource> mapDataSources(XAdESSignature signature, Map<Reference, Map<String, String>> namespaces, SignableDataSource... sources) {
        // Keys are reference Ids or URIs. A later source with the same key replaces an earlier one
        // in this map.
        HashMap<String, SignableDataSource> mapped = new HashMap<String, SignableDataSource>();
        logger.debug("Przetwarzanie \u017ar\u00f3de\u0142 danych o okre\u015blonym identyfikarorze referencji");
        // First pass binds only sources that name a reference. Sources naming neither an Id nor a
        // URI are skipped here and wait for the second pass.
        for (SignableDataSource source : sources) {
            String id = source.getReferenceID();
            String uri = source.getReferenceURI();
            // An Id takes precedence over a URI. When both are set, the source is looked up and
            // keyed by Id alone.
            if (!StringUtils.isEmpty(id)) {
                logger.debug("Analiza \u017ar\u00f3d\u0142a danych referenceId: {} referenceURI: {} ", source.getReferenceID(), (Object)source.getReferenceURI());
                Reference ref = SignatureUtil.getEnvelopedReferenceById(signature, id);
                if (null == ref) {
                    String errorDesc = "There is no Reference with Id " + id + " in XAdES signature";
                    logger.error(errorDesc);
                    throw new IllegalArgumentException(errorDesc);
                }
                SignatureUtil.ReferenceType type = SignatureUtil.getReferenceType(ref, this.document);
                // ENVELOPED references sign content held in the document itself, so an external
                // source may not be attached to them; this throws IllegalArgumentException.
                if (SignatureUtil.ReferenceType.ENVELOPED == type) {
                    logger.error("Nie mo\u017cna przekazywa\u0107 \u017ar\u00f3de\u0142 danych dla referencji typu ENVELOPED");
                    throw new IllegalArgumentException("Can not specify data sources for ENVELOPED references");
                }
                logger.debug("Dodawanie \u017ar\u00f3d\u0142a danych do mapy");
                mapped.put(id, source);
                continue;
            }
            // Only sources without an Id get here. Those that also lack a URI are deferred to the
            // second pass.
            if (StringUtils.isEmpty(uri)) continue;
            logger.debug("Analiza \u017ar\u00f3d\u0142a danych referenceId: {} referenceURI: {} ", source.getReferenceID(), (Object)source.getReferenceURI());
            Reference reference = SignatureUtil.getReferenceByUri(signature, uri);
            if (null == reference) {
                String errorDesc = "There is no Reference with URI " + uri + " in XAdES signature";
                logger.error(errorDesc);
                throw new IllegalArgumentException(errorDesc);
            }
            SignatureUtil.ReferenceType type = SignatureUtil.getReferenceType(reference, this.document);
            if (SignatureUtil.ReferenceType.ENVELOPED == type) {
                logger.error("Nie mo\u017cna przekazywa\u0107 \u017ar\u00f3de\u0142 danych dla referencji typu ENVELOPED");
                throw new IllegalArgumentException("Can not specify data sources for ENVELOPED references");
            }
            logger.debug("Dodawanie \u017ar\u00f3d\u0142a danych do mapy");
            mapped.put(uri, source);
        }
        // Builds the pool for anonymous sources. Each candidate whose Id or URI already has a
        // source, or whose type is ENVELOPED, is removed; the rest keep their list order.
        List<Reference> references = SignatureUtil.listEnvelopedOrObjectReferences(signature);
        Iterator<Reference> iterator = references.iterator();
        while (iterator.hasNext()) {
            Reference reference = iterator.next();
            // A null Id or URI is looked up without harm, because HashMap.get accepts null and
            // this method never puts a null key.
            if (null != mapped.get(reference.getId())) {
                iterator.remove();
                continue;
            }
            if (null != mapped.get(reference.getURI())) {
                iterator.remove();
                continue;
            }
            SignatureUtil.ReferenceType type = SignatureUtil.getReferenceType(reference, this.document);
            if (type != SignatureUtil.ReferenceType.ENVELOPED) continue;
            iterator.remove();
        }
        logger.debug("Przetwarzanie \u017ar\u00f3de\u0142 danych o nieokre\u015blonym identyfikatorze referencji");
        // Second pass: each source with neither Id nor URI takes the first reference still in the
        // pool, in the order the sources were passed. Example: source A names Id r1, sources B and
        // C name nothing, and the pool holds r1, r2, r3. r1 leaves the pool, B takes r2 and C
        // takes r3.
        for (SignableDataSource source : sources) {
            String id = source.getReferenceID();
            String uri = source.getReferenceURI();
            if (!StringUtils.isEmpty(id) || !StringUtils.isEmpty(uri)) continue;
            logger.debug("Analiza \u017ar\u00f3d\u0142a danych referenceId: {} referenceURI: {} ", source.getReferenceID(), (Object)source.getReferenceURI());
            // Passing more anonymous sources than there are free references throws
            // IllegalArgumentException rather than dropping a source.
            if (references.size() == 0) {
                logger.error("Podpis zawiera mniej referencji ni\u017c przekazano \u017ar\u00f3de\u0142 danych");
                throw new IllegalArgumentException("There is not such reference in XAdES signature");
            }
            Reference reference = references.get(0);
            // The condition reduces to a non-empty URI, so the URI is preferred as the key. Only a
            // reference without a URI is keyed by its Id.
            if (StringUtils.isNotEmpty(reference.getId()) && StringUtils.isNotEmpty(reference.getURI()) || StringUtils.isNotEmpty(reference.getURI())) {
                logger.debug("Dodawanie \u017ar\u00f3d\u0142a danych o URI: {} do mapy", (Object)reference.getURI());
                mapped.put(reference.getURI(), source);
            } else if (StringUtils.isNotEmpty(reference.getId())) {
                logger.debug("Dodawanie \u017ar\u00f3d\u0142a danych o id: {} do mapy", (Object)reference.getId());
                mapped.put(reference.getId(), source);
            }
            // The reference leaves the pool in every case. If it had neither URI nor Id, the
            // source is not put into the map.
            references.remove(reference);
        }
        return mapped;
    }

    /**
     * Recomputes one reference's digest from the supplied stream instead of the document's own
     * content, and compares it with the stored DigestValue. The stream is dereferenced as the
     * reference's data, run through the reference's transforms, canonicalised if still a node set,
     * then hashed with the reference's digest algorithm. Parser, algorithm and transform failures
     * are rethrown as CodedException with EXTERNAL_EXCEPTION.
     */
    private boolean matchesReferenceDigest(Reference ref, Document doc, InputStream in, Map<String, String> nss) throws IOException, CodedException {
        try {
            logger.debug("Rozpocz\u0119cie testowania zgodno\u015bci danych i referencji id: " + ref.getId());
            HashMap<String, String> prefixes = new HashMap<String, String>();
            logger.debug("Pobranie obiektu reprezentuj\u0105cego dane podpisane referencj\u0105, zbudowanego na podstawie przekazanych danych");
            // dereferenceData may add prefix bindings to the map. A null result counts as a match,
            // so nothing is compared for such a reference.
            Data data = SignatureUtil.dereferenceData(ref, doc, in, prefixes);
            if (null == data) {
                return true;
            }
            // Later putAll calls win: document bindings override those from dereferencing, and the
            // caller's nss override both.
            prefixes.putAll(DomUtils.getNameSpaceMap(doc));
            if (null != nss) {
                prefixes.putAll(nss);
            }
            DOMExtensionContext ctx = new DOMExtensionContext();
            // Reference caching follows the debug flag, the same way the validate context is set
            // up.
            ctx.setProperty("javax.xml.crypto.dsig.cacheReference", debugEnabled);
            if (debugEnabled) {
                ctx.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
            }
            // Each entry's value is passed as the namespace URI and its key as the prefix, in the
            // order putNamespacePrefix(namespaceURI, prefix) expects.
            for (Map.Entry entry : prefixes.entrySet()) {
                ctx.putNamespacePrefix((String)entry.getValue(), (String)entry.getKey());
            }
            logger.debug("Pobranie listy transformat z referencji");
            List<TransformService> services = SignatureUtil.createTransformServices(ref, prefixes);
            // Each transform consumes the previous output, so the order of the reference's
            // Transforms list decides the result.
            for (TransformService transformService : services) {
                logger.debug("Przetwarzanie danych - transformata: " + transformService.getAlgorithm());
                data = transformService.transform(data, ctx);
            }
            // A digest needs octets. A node set left after the transforms is serialised with
            // Canonical XML 1.0 without comments; any other result is cast to octet data as it is.
            OctetStreamData stream = data instanceof DOMNodeSetData ? (OctetStreamData)TransformService.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM").transform(data, ctx) : (OctetStreamData)data;
            byte[] digest = DigestUtils.digest(stream.getOctetStream(), ref.getDigestMethod().getAlgorithm());
            if (logger.isDebugEnabled()) {
                logger.debug("Obliczono skr\u00f3t z przekazanych danych: " + Base64Codec.encode(digest));
                logger.debug("Skr\u00f3t z referencji: " + Base64Codec.encode(ref.getDigestValue()));
            }
            // Byte-wise comparison. Arrays of different lengths, for example digests from
            // different algorithms, compare as false.
            return Arrays.equals(digest, ref.getDigestValue());
        }
        catch (ParserConfigurationException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (SAXException e2) {
            throw new CodedException(e2, ErrorCode.EXTERNAL_EXCEPTION, e2.getClass().getName());
        }
        catch (NoSuchAlgorithmException e3) {
            throw new CodedException(e3, ErrorCode.EXTERNAL_EXCEPTION, e3.getClass().getName());
        }
        catch (InvalidAlgorithmParameterException e4) {
            throw new CodedException(e4, ErrorCode.EXTERNAL_EXCEPTION, e4.getClass().getName());
        }
        catch (TransformException e5) {
            throw new CodedException(e5, ErrorCode.EXTERNAL_EXCEPTION, e5.getClass().getName());
        }
    }

    /**
     * Checks supplied sources only against BINARY_ENVELOPING and XML_ENVELOPING references. Binary
     * content is compared byte for byte, XML content by recomputed digest. The whole check is
     * skipped when pl.pelritec.procertum.verifyByHash is true. A mismatch throws UniXAdESException
     * carrying the reference Id.
     */
    private void verifyEnvelopingDataSources(Document document, XAdESSignature signature, Map<String, SignableDataSource> sources, Map<Reference, Map<String, String>> namespaces) throws IOException, CodedException {
        // The property comes from the per-instance configuration and defaults to false, so by
        // default the comparison runs.
        if (BooleanUtils.toBoolean(this.config.getProperty("pl.pelritec.procertum.verifyByHash", "false"))) {
            return;
        }
        logger.debug("Weryfikacja zgodno\u015bci \u017ar\u00f3de\u0142 danych z danymi podpisanymi");
        logger.debug("Pobieranie referencji do podpisanych danych z podpisu");
        // References of any other type, such as DETACHED ones served by the dereferencer, are not
        // compared here.
        for (Reference ref : SignatureUtil.listEnvelopedOrObjectReferences(signature)) {
            logger.debug("Analiza referencji Id: {} URI: {}", (Object)ref.getId(), (Object)ref.getURI());
            SignatureUtil.ReferenceType type = SignatureUtil.getReferenceType(ref, document);
            if (SignatureUtil.ReferenceType.BINARY_ENVELOPING != type && SignatureUtil.ReferenceType.XML_ENVELOPING != type) {
                logger.debug("Referencja nie jest typu ENVELOPING - zostanie pomini\u0119ta");
                continue;
            }
            logger.debug("Referencja jest typu ENVELOPING - b\u0119dzie przetwarzana");
            // Looks up by Id first, then by URI, matching how mapDataSources keys its entries.
            SignableDataSource source = sources.get(ref.getId());
            if (null == source) {
                source = sources.get(ref.getURI());
            }
            if (null != source) {
                logger.debug("W mapie \u017ar\u00f3de\u0142 danych przekazano \u017ar\u00f3d\u0142o danych powi\u0105zane z przetwarzan\u0105 referencj\u0105");
                // The continue statements inside the switch advance the outer loop. The log line
                // after the switch is reached only when no source was found.
                switch (type) {
                    case BINARY_ENVELOPING: {
                        logger.debug("Pobieranie podpisanych danych z podpisu");
                        ByteArrayOutputStream signedData = new ByteArrayOutputStream();
                        // Binary content is read from the signed object in the document and
                        // compared with the source stream byte for byte, without applying
                        // transforms.
                        SignatureUtil.writeSignedObjectContent(document, signature, ref.getId(), signedData);
                        logger.debug("Por\u00f3wnywanie pobranych danych z referencji z danymi w \u017ar\u00f3dle danych");
                        if (!IOUtils.contentEquals(source.getInputStream(), new ByteArrayInputStream(signedData.toByteArray()))) {
                            logger.error("Dane podpisane referencj\u0105 s\u0105 inne ni\u017c dane w \u017ar\u00f3dle danych");
                            throw new UniXAdESException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, ref.getId());
                        }
                        continue;
                    }
                    default: {
                        logger.debug("Weryfikacja zgodno\u015bci danych z referencji z danymi w \u017ar\u00f3dle danych");
                        // XML content goes through matchesReferenceDigest with the namespace
                        // bindings recorded for this reference; a missing entry yields null, which
                        // adds no bindings.
                        if (!this.matchesReferenceDigest(ref, document, source.getInputStream(), namespaces.get(ref))) {
                            logger.error("Dane podpisane referencj\u0105 s\u0105 inne ni\u017c dane w \u017ar\u00f3dle danych");
                            throw new UniXAdESException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, ref.getId());
                        }
                        logger.debug("Dane podpisane referencj\u0105 s\u0105 takie same jak dane w \u017ar\u00f3dle danych");
                        continue;
                    }
                }
            }
            logger.debug("W mapie \u017ar\u00f3de\u0142 danych nie przekazano \u017ar\u00f3d\u0142a danych powi\u0105zanego z przetwarzan\u0105 referencj\u0105");
        }
        logger.debug("Weryfikacja zgodno\u015bci \u017ar\u00f3de\u0142 danych z danymi podpisanymi zako\u0144czona");
    }

    /** Builds a dereferencer that serves the given data sources for DETACHED references. */
    private URIDereferencer createDereferencer(XAdESSignature signature, Map<String, SignableDataSource> sources) {
        // Registers each DETACHED reference that has a mapped source under its URI. The validation
        // engine then reads that source instead of resolving the URI itself.
        ReferenceDereferencer deref = new ReferenceDereferencer();
        // Walks every SignedInfo reference, not only the enveloped-or-object list used by
        // mapDataSources. The source is looked up by Id first, then by URI.
        List references = signature.getSignedInfo().getReferences();
        for (Object item : references) {
            Reference ref = (Reference)item;
            SignableDataSource s = null;
            if (StringUtils.isNotEmpty(ref.getId())) {
                s = sources.get(ref.getId());
            }
            if (s == null && StringUtils.isNotEmpty(ref.getURI())) {
                s = sources.get(ref.getURI());
            }
            SignatureUtil.ReferenceType type = SignatureUtil.getReferenceType(ref, this.document);
            // References without a source, and sources bound to references that are not DETACHED,
            // are left to default dereferencing.
            if (null == s || type != SignatureUtil.ReferenceType.DETACHED) continue;
            deref.addReference(ref.getURI(), s);
        }
        return deref;
    }

    /**
     * Prepares the context for XAdES property processing. Reference caching is off, the ds and
     * xades prefixes are bound, the base URI comes from basePath, and the dereferencer is
     * installed when one is given.
     */
    private DOMExtensionContext createExtensionContext(String basePath, URIDereferencer deref) {
        DOMExtensionContext ctx = SignContextFactory.createExtensionContext(this.document);
        ctx.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        ctx.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        ctx.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
        // Example: basePath "." becomes a file: URI of the working directory, and relative
        // reference URIs resolve against it.
        ctx.setBaseURI(new File(basePath).toURI().toASCIIString());
        if (null != deref) {
            ctx.setURIDereferencer(deref);
        }
        return ctx;
    }

    /**
     * Parses the signature stream once; every later verification call works on this document. Each
     * per-signature field starts in its reset state. Parse failures, MarshalException included,
     * are rethrown as CodedException with EXTERNAL_EXCEPTION, and the given config replaces the
     * default only after parsing succeeds.
     */
    protected AbstractXAdESVerifier(InputStream signature, VerificationProperties config) throws CodedException {
        this.dataFormat = ValidationDataFormat.XADES;
        this.document = null;
        this.extensionContext = null;
        this.validateContext = null;
        this.signature = null;
        this.config = new VerificationProperties();
        this.certificateVerified = false;
        this.certificates = new ArrayList<X509Certificate>();
        this.crls = new ArrayList<X509CRL>();
        this.ocspResponses = new ArrayList<byte[]>();
        this.verificationState = new SignatureChecklist();
        try {
            this.document = SignatureUtil.parseSignatureStream(signature);
            this.config = config;
        }
        catch (ParserConfigurationException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (SAXException e2) {
            throw new CodedException(e2, ErrorCode.EXTERNAL_EXCEPTION, e2.getClass().getName());
        }
        catch (MarshalException e3) {
            throw new CodedException(e3, ErrorCode.EXTERNAL_EXCEPTION, e3.getClass().getName());
        }
    }

    /**
     * Requires enough time to have passed between the signature's SigningTime and checkDate, as
     * set by the policy's caution period; a null checkDate means now. Nothing is checked when the
     * policy has no caution period or the signature has no SigningTime. The check passes only when
     * comparing the elapsed time with the period gives a positive result; zero or negative throws
     * UniXAdESVerifyException. Lombok's SneakyThrows lets checked exceptions escape without a
     * throws clause.
     */
    @SneakyThrows
    protected void checkCautionPeriod(XMLSignaturePolicy policy, Date checkDate) {
        if (checkDate == null) {
            checkDate = new Date();
        }
        SignaturePolicyAdapter adapter = new SignaturePolicyAdapter(policy);
        DeltaTime cautionTTS = adapter.getCautionPeriodTTS();
        if (null != cautionTTS) {
            logger.debug("Kontrolujemy czas jaki up\u0142yn\u0105\u0142 od wystawienia znacznika czasu lub czasu podpisu. CautionPeriod: DeltaSeconds = " + cautionTTS.getDeltaSeconds() + " DeltaMinutes = " + cautionTTS.getDeltaMinutes() + " DeltaHours = " + cautionTTS.getDeltaHours() + " DeltaDays = " + cautionTTS.getDeltaDays());
            Date from = null;
            SigningTime st = (SigningTime)SignatureUtil.getSignedPropertyValue(this.signature, OidRegistry.signingTime);
            if (null != st) {
                from = st.getDate();
            }
            if (null != from) {
                logger.debug("Czas od testu CautionPeriod: " + from.toString() + " czas do testu CautionPeriod: " + checkDate.toString());
            } else {
                logger.debug("Nie okre\u015blony czas od testu CautionPeriod");
            }
            // The exception carries the signing time formatted as yyyy-MM-dd HH:mm:ss and the
            // period formatted by DateTimeUtil.
            if (from == null || DeltaTime.calculateDeltaTime(from, checkDate).compare(cautionTTS) > 0) return;
            logger.error("Zbyt kr\u00f3tki czas mi\u0119dzy momentem wystawienia znacznika czasu lub podpisu i stworzeniem struktury XAdES-C lub XAdES-X-L");
            throw new UniXAdESVerifyException(pl.pelritec.procertum.exception.ErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED, DateFormatUtils.format(from, "yyyy-MM-dd HH:mm:ss"), DateTimeUtil.formatDeltaTime(cautionTTS));
        }
    }

    /**
     * Builds the signer certificate's path from the certificate store, checks it against the
     * policy, checks the caution period, then verifies revocation status at checkDate. It runs
     * only once per signature: certificateVerified is set only after all of this succeeds. A
     * thrown failure therefore leaves the flag false, and a later call repeats the work.
     * signerCertificate must already be set.
     */
    @SneakyThrows
    protected void verifySignerCertificate(XMLSignaturePolicy policy, boolean signatureCheck, Date checkDate) {
        if (!this.certificateVerified) {
            logger.debug("Certyfikat podpisuj\u0105cy nie zosta\u0142 jeszcze zweryfikowany");
            logger.info("Budowanie \u015bcie\u017cki certyfikacji certyfikatu podpisuj\u0105cego");
            CertificationPath path = CertificateStoreFactory.getInstance().getCertificationPath(this.signerCertificate);
            logger.debug("Sprawdzenie zgodno\u015bci certyfikatu podpisuj\u0105cego z polityk\u0105 podpisu");
            SignaturePolicyChecker.checkSignerCertificatePolicy(policy, path, signatureCheck);
            // The path step is marked as succeeded before the caution period and revocation checks
            // run, so a later failure still leaves this step recorded.
            this.getVerificationState().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING, TaskStatus.SUCCEEDED);
            // Passes null, so the caution period is measured up to the current time rather than up
            // to checkDate.
            this.checkCautionPeriod(policy, null);
            logger.info("Sprawdzenie statusu certyfikatu podpisuj\u0105cego sygnatury id: " + this.signature.getId() + " na listach CRL i OCSP zgodnie z polityk\u0105 podpisu");
            // The shared certificates, crls and ocspResponses lists are handed to the path
            // verifier together with checkDate.
            SignaturePolicyChecker.verifyCertificationPath(policy, path, checkDate, this.certificates, this.crls, this.ocspResponses, signatureCheck);
            this.certificateVerified = true;
        } else {
            logger.debug("Certyfikat podpisuj\u0105cy zosta\u0142 ju\u017c zweryfikowany");
        }
    }

    /**
     * Checks the time-stamp authority certificate's path at checkDate. Revocation modes for end
     * entity and CA come from the policy's time-stamp requirements, and signatureCheck is passed
     * to both lookups. The lists passed are new local ones, so nothing collected into them reaches
     * the instance fields. CertPathProcessingException becomes UniXAdESVerifyException with the
     * same code and parameters; CertificateException becomes CodedException.
     */
    @SneakyThrows
    protected void verifyTimeStampCertificate(XAdESTimeStamp stamp, XMLSignaturePolicy policy, boolean signatureCheck, Date checkDate) throws CertPathException, UniXAdESVerifyException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja certyfikatu serwera znacznika czasu: {}", (Object)CertificateStrings.getSubjectAndSerialNumberString(stamp.getTimeStampToken().getTSACertificate()));
        }
        try {
            SignaturePolicyAdapter adapter = new SignaturePolicyAdapter(policy);
            RevocationCheckMode endRevReq = RevocationRequirements.getApplicableEndEnuRevReqTTS(adapter, signatureCheck);
            RevocationCheckMode caRevReq = RevocationRequirements.getApplicableCAEnuRevReqTTS(adapter, signatureCheck);
            Date checkTime = null;
            ArrayList<Collection<X509CRL>> crls = new ArrayList<Collection<X509CRL>>();
            ArrayList<Collection<byte[]>> ocsps = new ArrayList<Collection<byte[]>>();
            CertPathVerifierFactory.getInstance().verifyCertificationPathExt(stamp.getTimeStampToken().getTSACertificate(), endRevReq, caRevReq, checkDate, checkTime, new ArrayList<X509Certificate>(), crls, ocsps);
        }
        catch (CertificateException e4) {
            throw new CodedException(e4, ErrorCode.EXTERNAL_EXCEPTION, e4.getClass().getName());
        }
        catch (CertPathProcessingException e7) {
            throw new UniXAdESVerifyException(e7, e7.getErrorCode(), e7.getErrorCodeParams());
        }
    }

    /**
     * Same check as verifyTimeStampCertificate, but it passes the caller's certificates, CRLs and
     * OCSP responses to verifyCertificationPathOnGivenData and checks at time.
     * NoSuchAlgorithmException is mapped to CodedException as well.
     */
    protected void verifyTimeStampCertificateGivenData(XAdESTimeStamp stamp, List<X509Certificate> certs, List<X509CRL> crls, List<byte[]> ocspResponses, XMLSignaturePolicy policy, boolean signatureCheck, Date time) throws CodedException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja certyfikatu znacznika czasu: {}", (Object)CertificateStrings.getSubjectAndSerialNumberString(stamp.getTimeStampToken().getTSACertificate()));
        }
        try {
            SignaturePolicyAdapter adapter = new SignaturePolicyAdapter(policy);
            RevocationCheckMode endRevReq = RevocationRequirements.getApplicableEndEnuRevReqTTS(adapter, signatureCheck);
            RevocationCheckMode caRevReq = RevocationRequirements.getApplicableCAEnuRevReqTTS(adapter, signatureCheck);
            CertPathVerifierFactory.getInstance().verifyCertificationPathOnGivenData(stamp.getTimeStampToken().getTSACertificate(), endRevReq, caRevReq, time, null, null, certs, crls, ocspResponses);
        }
        catch (CertificateException e4) {
            throw new CodedException(e4, ErrorCode.EXTERNAL_EXCEPTION, e4.getClass().getName());
        }
        catch (NoSuchAlgorithmException e6) {
            throw new CodedException(e6, ErrorCode.EXTERNAL_EXCEPTION, e6.getClass().getName());
        }
        catch (CertPathProcessingException e7) {
            throw new UniXAdESVerifyException(e7, e7.getErrorCode(), e7.getErrorCodeParams());
        }
    }

    /**
     * Returns true when any CertID in refs matches cert on all three fields: digest of the DER
     * encoding under that CertID's algorithm, issuer name, and serial number. CertIDs are tried in
     * order and the first full match wins; an empty list gives false. Example: if a CertID's
     * digest matches but its serial differs, the loop moves on to the next CertID.
     */
    protected boolean matchesCompleteCertificateRef(X509Certificate cert, CompleteCertificateRefs refs) throws CodedException {
        try {
            List<CertID> certIdList = refs.getCertRefs();
            for (CertID certID : certIdList) {
                logger.debug("Szukanie w CompleteCertificateRefs elementu odpowiadaj\u0105cego certyfikatowi: " + CertificateStrings.getSubjectAndSerialNumberString(cert));
                // The digest is recomputed for each CertID because each one may name a different
                // algorithm.
                byte[] certHash = DigestUtils.digest(cert.getEncoded(), certID.getCertDigest().getDigestMethod().getAlgorithm());
                logger.debug("Por\u00f3wnanie skr\u00f3tu certyfikatu ze \u015bcie\u017cki ze skr\u00f3tem zawartym w elemencie atrybutu CompleteCertificateRefs");
                if (!Arrays.equals(certHash, certID.getCertDigest().getDigestValue())) {
                    logger.debug("Skr\u00f3t zawarty w elemencie atrybutu CompleteCertificateRefs jest inny ni\u017c skr\u00f3t certyfikatu ze \u015bcie\u017cki");
                    continue;
                }
                logger.debug("Skr\u00f3t certyfikatu ze \u015bcie\u017cki jest zgodna z nazw\u0105 wystawcy zawart\u0105 w elemencie atrybutu CompleteCertificateRefs");
                logger.debug("Por\u00f3wnanie nazwy wystawcy certyfikatu ze \u015bcie\u017cki z nazw\u0105 wystawcy zawart\u0105 w elemencie atrybutu CompleteCertificateRefs");
                X500Principal certIssuer = cert.getIssuerX500Principal();
                // The issuer string is parsed into an X500Principal, so the names are compared by
                // X500Principal.equals on canonical forms rather than as raw strings.
                X500Principal refIssuer = new X500Principal(certID.getIssuerSerial().getIssuerName());
                if (!certIssuer.equals(refIssuer)) {
                    logger.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs jest inna ni\u017c nazwa wystawcy certyfikatu ze \u015bcie\u017cki");
                    continue;
                }
                logger.debug("Nazwa wystawcy certyfikatu ze \u015bcie\u017cki jest zgodna z nazw\u0105 wystawcy zawart\u0105 w elemencie atrybutu CompleteCertificateRefs");
                logger.debug("Por\u00f3wnanie numeru seryjnego certyfikatu ze \u015bcie\u017cki z numerem seryjnym zawartym w elemencie atrybutu CompleteCertificateRefs");
                // BigInteger.equals compares numeric values, so leading-zero encoding differences
                // do not matter here.
                if (!cert.getSerialNumber().equals(certID.getIssuerSerial().getSerialNumber())) {
                    logger.debug("Numer seryjny certyfikatu zawarty w elemencie atrybutu CompleteCertificateRefs jest inny ni\u017c numer seryjny certyfikatu ze \u015bcie\u017cki");
                    continue;
                }
                logger.debug("Numer seryjny certyfikatu ze \u015bcie\u017cki jest zgodny z numerem seryjnym zawartym w elemencie atrybutu CompleteCertificateRefs");
                logger.debug("Znaleziono w CompleteCertificateRefs element odpowiadaj\u0105cy certyfikatowi: " + CertificateStrings.getSubjectAndSerialNumberString(cert));
                return true;
            }
            return false;
        }
        catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (NoSuchAlgorithmException e2) {
            throw new CodedException(e2, ErrorCode.EXTERNAL_EXCEPTION, e2.getClass().getName());
        }
    }

    /**
     * Every path certificate except the signer's must have a matching CompleteCertificateRefs
     * entry, and every certificate, signer included, is checked for unsupported critical
     * extensions. The signer is recognised by equal DER encoding, so signerCertificate must be
     * non-null. The first certificate without an entry stops the check with
     * UniXAdESVerifyException naming its subject and serial number.
     */
    @SneakyThrows
    protected void verifyCompleteCertificateRefs(CompleteCertificateRefs refs, Collection<X509Certificate> pathCertificates) throws UniXAdESVerifyException {
        try {
            logger.debug("Kontrola zgodno\u015b\u0107i element\u00f3w atrybutu CompleteCertificateRefs z certyfikatami \u015bcie\u017cki certyfikacji");
            for (X509Certificate certificate : pathCertificates) {
                // The encoding comparison runs first, so the signer certificate is never looked up
                // in refs.
                if (!Arrays.equals(certificate.getEncoded(), this.signerCertificate.getEncoded()) && !this.matchesCompleteCertificateRef(certificate, refs)) {
                    throw new UniXAdESVerifyException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_COMPLETE_CERTIFICATE_REFS, CertificateStrings.getSubjectAndSerialNumberString(certificate));
                }
                CriticalExtensionChecker.checkUnsupportedCriticalExceptions(certificate);
            }
            logger.debug("Elementy atrybutu CompleteCertificateRefs s\u0105 zgodne z certyfikatami \u015bcie\u017cki certyfikacji");
        }
        catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (CertificateException e2) {
            throw new CodedException(e2, ErrorCode.EXTERNAL_EXCEPTION, e2.getClass().getName());
        }
    }

    /**
     * Unwraps each EncapsulatedX509Certificate from CertificateValues and runs
     * verifyCompleteCertificateRefs on the resulting list. Every certificate value other than the
     * signer's must therefore be referenced in refs. Example: three values, one of them the signer
     * certificate, need matching CertIDs for the other two.
     */
    protected void verifyCertificateValues(CompleteCertificateRefs refs, CertificateValues values) throws UniXAdESVerifyException {
        Iterator it = values.getCertificates().iterator();
        ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
        while (it.hasNext()) {
            EncapsulatedX509Certificate c = (EncapsulatedX509Certificate)it.next();
            X509Certificate cert = c.getX509Certificate();
            list.add(cert);
        }
        this.verifyCompleteCertificateRefs(refs, list);
    }

    /**
     * Writes the verifier's whole document to stream with a DOM Level 3 Load and Save serializer
     * taken from a new DocumentBuilder. Any failure is rethrown as IOException with the cause
     * attached.
     */
    protected void serializeDocument(Element element, OutputStream stream) throws IOException {
        try {
            DOMImplementationLS domImplLS = (DOMImplementationLS)DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
            LSSerializer serializer = domImplLS.createLSSerializer();
            LSOutput lsOutput = domImplLS.createLSOutput();
            lsOutput.setByteStream(stream);
            serializer.write(this.document, lsOutput);
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Called once for each chosen Signature element, after signature, validateContext and
     * extensionContext have been set for it. For elements that are not countersignatures,
     * dataSources is set too; counterSignature tells which case applies.
     */
    protected abstract void verifyElement(Element element, boolean counterSignature, XMLSignaturePolicy policy, boolean signatureCheck) throws CodedException, IOException;

    /**
     * Verifies every node returned by findSignatureNodes and stops at the first failure.
     * Document-wide checks come first: equivalent signatures must share one reference set, and
     * countersignature references must be correct. An empty node list then throws
     * UniXAdESException. Each node gets fresh state and the same dataToSign.
     */
    public final void verifyAllSignatures(String validationDataPath, boolean signatureCheck, XMLSignaturePolicy policy, SignableDataSource ... dataToSign) throws IOException, CodedException {
        logger.info("Weryfikacja wszystkich sygnatur w podpisie");
        if (!SignatureUtil.verifySignatureListReferences(this.document)) {
            throw new UniXAdESVerifyException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
        }
        if (!SignatureUtil.verifyCountersignatureReferences(this.document)) {
            throw new UniXAdESVerifyException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
        }
        List<SignatureUtil.SignatureNode> nodes = SignatureUtil.findSignatureNodes(this.document, true);
        if (0 == nodes.size()) {
            throw new UniXAdESException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
        }
        String basePath = validationDataPath == null ? "." : validationDataPath;
        // Nodes are processed from the last one found back to the first.
        for (int x = nodes.size() - 1; x >= 0; --x) {
            // Resetting first keeps the certificates, revocation data and verified flag of one
            // signature from leaking into the next.
            this.resetState();
            Element node = nodes.get(x).getElement();
            boolean countersignature = nodes.get(x).isCounterSignature();
            this.validateContext = SignContextFactory.createValidateContext(null, node, this.document);
            this.validateContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
            this.validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
            this.validateContext.setDefaultNamespacePrefix("");
            this.validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugEnabled);
            if (debugEnabled) {
                this.validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
            }
            // Example: a null validationDataPath gives basePath ".", so a detached reference URI
            // such as data.xml is resolved against the working directory.
            this.validateContext.setBaseURI(new File(basePath).toURI().toASCIIString());
            try {
                OidRegistrar.registerOrganizationIdentifier();
                // The IAIK provider's DOM factory unmarshals the element, which is why the result
                // can be cast to XAdESSignature.
                this.signature = (XAdESSignature)XMLSignatureFactory.getInstance("DOM", new XSecProvider()).unmarshalXMLSignature(this.validateContext);
                URIDereferencer deref = null;
                // Countersignatures get no data-source mapping, no dereferencer and no
                // enveloping-content check. Their extension context is built with a null
                // dereferencer.
                if (!countersignature) {
                    HashMap<Reference, Map<String, String>> namespaces = new HashMap<Reference, Map<String, String>>();
                    this.dataSources = this.mapDataSources(this.signature, namespaces, dataToSign);
                    // The dereferencer is installed on the validate context before verifyElement
                    // runs, so reference validation reads the supplied detached data.
                    deref = this.createDereferencer(this.signature, this.dataSources);
                    if (null != deref) {
                        this.validateContext.setURIDereferencer(deref);
                    }
                    // Supplied enveloping content is checked here, before any subclass
                    // verification starts.
                    this.verifyEnvelopingDataSources(this.document, this.signature, this.dataSources, namespaces);
                }
                this.extensionContext = this.createExtensionContext(basePath, deref);
            }
            catch (MarshalException e2) {
                throw new CodedException(e2, ErrorCode.EXTERNAL_EXCEPTION, e2.getClass().getName());
            }
            catch (DOMException e5) {
                throw new CodedException(e5, ErrorCode.EXTERNAL_EXCEPTION, e5.getClass().getName());
            }
            this.verifyElement(node, nodes.get(x).isCounterSignature(), policy, signatureCheck);
        }
        logger.info("Weryfikacja wszystkich sygnatur w podpisie zako\u0144czona");
    }

    /**
     * Verifies only the Signature element whose Id is id, after the same document-wide reference
     * checks as verifyAllSignatures. An unknown Id throws UniXAdESException carrying the Id.
     * Otherwise contexts and data sources are prepared as in one iteration of verifyAllSignatures,
     * and verifyElement is called.
     */
    public final void verifySignature(String id, String validationDataPath, boolean signatureCheck, XMLSignaturePolicy policy, SignableDataSource ... dataToSign) throws IOException, CodedException {
        logger.info("Weryfikacja sygnatury");
        // State is reset once at the start, because only one signature is processed.
        this.resetState();
        if (!SignatureUtil.verifySignatureListReferences(this.document)) {
            throw new UniXAdESVerifyException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
        }
        if (!SignatureUtil.verifyCountersignatureReferences(this.document)) {
            throw new UniXAdESVerifyException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
        }
        SignatureUtil.SignatureNode signatureNode = SignatureUtil.findSignatureNodeById(id, this.document);
        if (null == signatureNode) {
            throw new UniXAdESException(pl.pelritec.procertum.exception.ErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, id);
        }
        boolean countersignature = signatureNode.isCounterSignature();
        this.validateContext = SignContextFactory.createValidateContext(null, signatureNode.getElement(), this.document);
        this.validateContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        this.validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
        this.validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugEnabled);
        if (debugEnabled) {
            this.validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
        }
        // A null path defaults to the working directory, as in verifyAllSignatures.
        String basePath = validationDataPath == null ? "." : validationDataPath;
        this.validateContext.setBaseURI(new File(basePath).toURI().toASCIIString());
        try {
            this.signature = (XAdESSignature)XMLSignatureFactory.getInstance("DOM", new XSecProvider()).unmarshalXMLSignature(this.validateContext);
            URIDereferencer deref = null;
            if (!countersignature) {
                HashMap<Reference, Map<String, String>> namespaces = new HashMap<Reference, Map<String, String>>();
                this.dataSources = this.mapDataSources(this.signature, namespaces, dataToSign);
                deref = this.createDereferencer(this.signature, this.dataSources);
                if (null != deref) {
                    this.validateContext.setURIDereferencer(deref);
                }
                logger.info("Weryfikacja zgodno\u015bci \u017ar\u00f3de\u0142 danych z danymi podpisanymi.");
                this.verifyEnvelopingDataSources(this.document, this.signature, this.dataSources, namespaces);
            }
            this.extensionContext = this.createExtensionContext(basePath, deref);
        }
        catch (MarshalException e2) {
            throw new CodedException(e2, ErrorCode.EXTERNAL_EXCEPTION, e2.getClass().getName());
        }
        catch (DOMException e5) {
            throw new CodedException(e5, ErrorCode.EXTERNAL_EXCEPTION, e5.getClass().getName());
        }
        this.verifyElement(signatureNode.getElement(), signatureNode.isCounterSignature(), policy, signatureCheck);
        logger.info("Weryfikacja sygnatury zako\u0144czona");
    }

    /**
     * Searches the document again on each call, with the same flag verifyAllSignatures uses.
     */
    public List<SignatureUtil.SignatureNode> getSignatures() {
        return SignatureUtil.findSignatureNodes(this.document, true);
    }

    /**
     * Writes the current document tree to destination. Parser and transformer failures become
     * CodedException with EXTERNAL_EXCEPTION.
     */
    public final void saveDocument(OutputStream destination) throws CodedException {
        try {
            SignatureUtil.writeSignatureDocument(this.document, destination);
        }
        catch (ParserConfigurationException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (TransformerException e2) {
            throw new CodedException(e2, ErrorCode.EXTERNAL_EXCEPTION, e2.getClass().getName());
        }
    }

    /**
     * Returns the checklist of the signature being verified. resetState replaces it, so a
     * reference kept from before a reset does not see later steps.
     */
    protected SignatureChecklist getVerificationState() {
        return this.verificationState;
    }

    /**
     * Clears every per-signature field so each signature is verified from scratch. The parsed
     * document, config and dataFormat are kept, and so are the static debug settings.
     */
    protected void resetState() {
        logger.debug("Resetowanie zmiennych stanu weryfikacji...");
        this.verificationState = new SignatureChecklist();
        this.certificates = new ArrayList<X509Certificate>();
        this.crls = new ArrayList<X509CRL>();
        this.extensionContext = null;
        this.ocspResponses = new ArrayList<byte[]>();
        this.signerCertificate = null;
        this.certificateVerified = false;
        this.signature = null;
        this.validateContext = null;
        this.dataSources = null;
        logger.debug("Pomy\u015blnie zresetowano zmienne stanu weryfikacji");
    }

    static {
        // Runs once when the class loads. The debug flag and the optional debug file name come
        // from ConfigManager, not from the per-instance VerificationProperties. If the named file
        // cannot be opened, the error is logged and output stays on System.out; FileOutputStream
        // truncates an existing file.
        logger = LoggerFactory.getLogger(AbstractXAdESVerifier.class);
        debugEnabled = false;
        debugStream = System.out;
        debugEnabled = BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.xades.debug", "false"));
        String name = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.xades.debug.filename", "");
        if (!StringUtils.isBlank(name)) {
            try {
                debugStream = new FileOutputStream(name);
            }
            catch (FileNotFoundException ex) {
                logger.error("", ex);
            }
        }
    }
}
