/*
 * Creates XAdES signatures over SignableDataSource inputs through the IAIK XSecProvider and the
 * JSR 105 factories, and reads or extends an existing signature document kept in the document
 * field. The signing constructor picks or creates that document, calls addReference once per
 * source to fill shared lists of references, objects and data-object formats plus a dereferencer,
 * then createSignature assembles the signature and signAndValidate signs it into the tree and
 * validates it again from the DOM. The other constructors only load a document, on which
 * countersignAll, countersignById and addEquivalentSignature append signatures while the
 * extraction and listing methods read from it. Every public method needs document and config to
 * have been set by a constructor first.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.XAdESSignature;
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
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.DomUtils;
import pl.pelritec.procertum.util.SignContextFactory;
import pl.pelritec.procertum.util.SignableDataSource;
import pl.pelritec.procertum.util.SignableFileDataSource;
import pl.pelritec.procertum.util.UrlDocumentReference;
import pl.pelritec.procertum.util.internet.MimeHeaders;
import pl.pelritec.procertum.util.internet.MimeTypes;
import pl.pelritec.procertum.util.policy.SignaturePolicyAdapter;

/**
 * Each instance works on one DOM tree held in document; signing and countersigning change that
 * tree in place, and callers see the result only through writeDocument or the values returned by
 * the reading methods.
 */
class XAdESVerifier
{
    private static final Logger log = LoggerFactory.getLogger(XAdESVerifier.class);

    /**
     * Read once when the class loads, so later changes to the configuration have no effect. The
     * value becomes the cacheReference property on every sign, validate and extension context
     * created here, and when true it also hands debugStream to the IAIK debug output property.
     */
    protected static boolean cacheReferences = BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.xades.debug", "false"));
    /**
     * Default sink for the IAIK debug output; the static block below replaces it only when a debug
     * file name is configured.
     */
    protected static OutputStream debugStream = System.out;
    
    /**
     * Static initializers run in textual order, so this block runs after the two field
     * initializers above and can overwrite the System.out default of debugStream.
     */
    static
    {
      // opcjonalne przekierowanie wyjścia diagnostycznego do pliku
      String filename = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.xades.debug.filename", ""); 
      // A blank or missing file name keeps System.out as the debug sink.
      if (!StringUtils.isBlank(filename))
      {
         try
         {
            debugStream = new FileOutputStream(filename);
         }
         catch (FileNotFoundException ex)
         {
            // If the file cannot be opened the exception is only logged, class loading continues
            // and debugStream stays System.out.
            log.error("", ex);
         }
      }
    }
    
    /**
     * Dokument podpisu
     */
    private Document document = null;
    /**
     * Params
     */
    private SigningProperties config = null;

    
    /**
     * Generuje identyfikator typu xs:ID
     * 
     * @return ID
     */
    private String generateId()
    {
        // A UUID string may begin with a digit, which an xs:ID (an NCName) must not, so the
        // underscore prefix makes every result a valid ID; the result is always 37 characters, one
        // underscore plus the 36-character UUID form with hyphens, which NCNames allow.
        return "_" + UUID.randomUUID().toString();
    }

    /**
     * Tworzy referencję podpisu typu <b>ENVELOPING</b> na podstawie danych podpisywanych w pliku XML
     * 
     * @param dataToSign DOM Elementu zawierającego dane do podpisywania
     * @param xpath wyrażenie XPath do zaznaczenia miejsc do podpisywania, <code>null</code> oznacza podpisywanie całego
     *            dokumentu
     * @param idSuffix argument wymagany do wygenerowania id podpisu
     * @param number numer obiektu dla podpisu typu <b>ENVELOPING </b>, wymagany do wygenerowania identyfikatora
     *            referencji
     * @return Obiekt referencji załączanej do podpisu
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    private javax.xml.crypto.dsig.Reference createEnvelopingReference(
        Document dataToSign, String xpath, String idSuffix, int number, int digitNumber) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        // Builds the reference for XML data placed inside an Object of the signature; addReference
        // passes the parsed document, the Object number and the reference number, and the URI
        // built below must match the Object Id that addReference gives the XMLObject.
        log.debug("Tworzenie referencji dla podpisu typu: ENVELOPING");

        // Passing a fresh XSecProvider binds the factory to the IAIK DOM implementation whatever
        // providers are registered; the same pattern is repeated in each builder of this class.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

        log.debug("Tworzenie transformat referencji");

        // Transforms run in list order, so when an XPath expression is given its filter comes
        // first and the canonicalization added below works on the filtered node set.
        List transforms = new ArrayList();
        
        // XPath transform
        if (null != xpath)
        {
            log.debug("Określono wyrażenie XPath ({}) określające podpisywane tagi", xpath);
            
            // The namespace map comes from dataToSign, so prefixes used in xpath resolve against
            // the declarations of the data being signed; INTERSECT keeps only nodes inside the
            // subtrees the expression selects.
            List xpathList = new ArrayList<XPathType>();
            xpathList.add(new XPathType(xpath, XPathType.Filter.INTERSECT, DomUtils.getNameSpaceMap(dataToSign)));
            log.debug("Tworzenie transformaty XPath2");
            
            // The XPath 2.0 filter is wrapped in DelegatingTransform so its postProcess hook can
            // look at the output; the anonymous override turns an empty node set into a
            // TransformException, so an expression that matches nothing fails at signing time
            // instead of producing a digest of empty data.
            transforms.add(
                new DelegatingTransform(
                    fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(xpathList))){
                        protected Data postProcess(Data data)
                        throws TransformException
                        {
                            // The cast relies on the IAIK XPath 2.0 transform returning
                            // DOMNodeSetData; an iterator with no first element means nothing was
                            // selected.
                            if (!((DOMNodeSetData)data).iterator().hasNext()) {
                                throw new TransformException("Empty XPath evaluation result.");
                            }
                            return data;
                        }}        
            );
        }

        // transform normalizing XML doc
        log.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");
        // The canonicalization method is taken from configuration and defaults to inclusive C14N
        // without comments; no parameter spec is passed because canonicalization transforms take
        // none.
        transforms.add(
            fac.newTransform(
                config.getProperty("pl.pelritec.procertum.xades.reference.canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
                (TransformParameterSpec)null)
        );

        // Creacja referencji
        String objectId = "#" + "Object" + number + idSuffix;
        // The digest algorithm URI is derived from config by SignatureUtil, so every reference in
        // one signature uses the same configured algorithm.
        DigestMethod digestMethod = fac.newDigestMethod(SignatureUtil.getDigestAlgorithmUri(config), null);
        // digitNumber is the one-based position the reference will take in the signature, computed
        // by addReference as references.size() + 1; for example the third reference gets an Id
        // built from "Reference3" and idSuffix.
        String referenceId = SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix);
        
        log.debug("Tworzenie referencji id: {} uri: {} digestMethod: {}",referenceId, objectId, digestMethod.getAlgorithm());
        
        // The URI is a same-document fragment "#Object" + number + idSuffix; with number 2 and
        // suffix "_x" it is "#Object2_x", which resolves to the XMLObject that addReference
        // creates with Id "Object2_x". The Type argument is null.
        javax.xml.crypto.dsig.Reference ref = fac.newReference(
                objectId,
                digestMethod,
                transforms,
                null,
                referenceId);
        return ref;
    }

    /**
     * Tworzy referencję podpisu typu <b>ENVELOPING</b> na podstawie pliku z danymi binarnymi umieszczonymi w bloku
     * <code>Object</code> podpisu
     * 
     * @param idSuffix argument wymagany do wygenerowania id podpisu
     * @param number numer obiektu dla podpisu typu <b>ENVELOPING </b>, wymagany do wygenerowania identyfikatora
     *            referencji
     * @return Obiekt referencji załączanej do podpisu
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    private javax.xml.crypto.dsig.Reference createEnvelopingObjectReference(String idSuffix, int number, int digitNumber) throws InvalidAlgorithmParameterException,
        NoSuchAlgorithmException
    {
        // Builds the reference for binary data stored base64-encoded in an Object of the
        // signature; it differs from createEnvelopingReference only in its transform list.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

        List transforms = new ArrayList();

        log.debug("Tworzenie referencji dla podpisu typu: ENVELOPING");

        // The single transform is fixed to inclusive C14N with comments and is not read from
        // configuration, unlike the XML variants.
        transforms.add(fac.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (TransformParameterSpec)null));

        // Creacja referencji
        String digestMethod = SignatureUtil.getDigestAlgorithmUri(config);
        // The fragment URI uses the same "Object" + number + idSuffix pattern as the Id given to
        // the base64 XMLObject in addReference, so both must keep using the same number.
        javax.xml.crypto.dsig.Reference ref = fac.newReference("#" + "Object" + number + idSuffix,
            fac.newDigestMethod(digestMethod, null), transforms, null,
            SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix));
        return ref;
    }

    /**
     * Tworzy referencję podpisu typu <b>ENVELOPED</b> na podstawie danych podpisywanych w dokumencie XML
     * 
     * @param xpath wyrażenie XPath do zaznaczenia miejsc do podpisywania, <code>null</code> oznacza podpisywanie całego
     *            dokumentu
     * @param idSuffix argument wymagany do wygenerowania id podpisu
     * @return Obiekt referencji załączanej do podpisu
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    private javax.xml.crypto.dsig.Reference createEnvelopedReference(String xpath, String idSuffix, int digitNumber) throws InvalidAlgorithmParameterException,
        NoSuchAlgorithmException
    {
        // Builds the reference that covers the signature document itself, the one createDocument
        // parsed for an ENVELOPED source and stored in document.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

        // Creacja transformat referencji
        log.debug("Tworzenie referencji dla podpisu typu: ENVELOPED");

        // The enhanced mode swaps the standard enveloped-signature transform for an XPath filter
        // and is the only mode in which the xpath argument adds a transform.
        boolean useEnhancedTransform = BooleanUtils.toBoolean(config.getProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", "false"));
        
        // element główny podpisywanego dokumentu, dla którego może być wymagany atrybut Id
        boolean includeCotainingElemId = Boolean.valueOf(config.getProperty("pl.pelritec.procertum.xades.envelopedReferenceRequiresId", "false"));
        String containingElemId = null;
        
        // When the configuration demands an Id, the root element must carry a non-blank Id
        // attribute or an IllegalArgumentException stops signing before any reference exists.
        if (includeCotainingElemId)
        {
        	Node id = document.getDocumentElement().getAttributes().getNamedItem("Id");
        	containingElemId = null;
        	if (id != null)
        	{
        		containingElemId = id.getTextContent();
        	}
        	if (StringUtils.isBlank(containingElemId)) 
        	   throw new IllegalArgumentException("Brak wymaganego atrybutu Id w podpisywanym dokumencie.");
        }
        // With an Id the URI is a fragment to the root element, for example Id "doc1" gives
        // "#doc1"; without one the URI is empty, which in XML Signature means the whole document
        // containing the signature.
        String referenceContainingElemId = StringUtils.isEmpty(containingElemId) ? "" : "#" + containingElemId;
        
        // Stays null in enhanced mode; in standard mode it holds the enveloped-signature URI and
        // is passed as the reference Type, which the verification methods below use to pick
        // references that consume a data source.
        String referenceTransformType = null;
        List transforms = new ArrayList();
        
        if (useEnhancedTransform)
        {
        	// The XPath 1.0 filter keeps only nodes that are not inside any ds:Signature element,
        	// so signatures already in the document are excluded as well as the one being created.
        	transforms.add(fac.newTransform(
        			"http://www.w3.org/TR/1999/REC-xpath-19991116", 
        			new XPathFilterParameterSpec("not(ancestor-or-self::ds:Signature)")));
        }
        else
        {
           referenceTransformType = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
           transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null));
        }
        
        log.debug("Pobieranie z parametrów algorytmu kanonizacji używanego w referencjach podpisujących dane XML.");


        // No default is given here, unlike the other reference builders, so when the property is
        // unset the reference carries no explicit canonicalization transform.
        String canon = config.getProperty("pl.pelritec.procertum.xades.reference.canonicalizationMethod");
        if ( null != canon )
        {
        	log.debug("Algorytm kanonizacji: ", canon);
        	transforms.add(fac.newTransform(canon, (TransformParameterSpec)null));
        }
        else
        {
        	log.debug("Nie podano algorytmu kanonizacji");
        }
            
        // Creacja referencji
        String digestMethod = SignatureUtil.getDigestAlgorithmUri(config);

        javax.xml.crypto.dsig.Reference ref = null;
        // Without an XPath expression the reference is complete and returned at once.
        if (xpath == null)
        {
            ref = fac.newReference(referenceContainingElemId, fac.newDigestMethod(digestMethod, null), transforms, referenceTransformType, SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix));
            return ref;
        }
        
        // With an xpath, the XPath 2.0 filter is appended only in enhanced mode; in standard mode
        // the reference gets the same transforms as when xpath is null.
        if (useEnhancedTransform)
        {
           // Namespace prefixes for the expression are taken from the signature document, since in
           // the enveloped case that document is the signed data.
           List xpathList = new ArrayList<XPathType>();
           xpathList.add(new XPathType(xpath, XPathType.Filter.INTERSECT, DomUtils.getNameSpaceMap(document)));
           
           transforms.add(
                new DelegatingTransform(
                    fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(xpathList))){
                        protected Data postProcess(Data data)
                        throws TransformException
                        {
                            if (!((DOMNodeSetData)data).iterator().hasNext()) {
                                throw new TransformException("Empty XPath evaluation result.");
                            }
                            return data;
                        }}        
            );
        }

        ref = fac.newReference(referenceContainingElemId,
            fac.newDigestMethod(digestMethod, null),
            transforms,
            referenceTransformType,
            SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix));
        
        return ref;
    }

    /**
     * Tworzy referencję podpisu typu <b>DETACHED</b> na podstawie danych podpisywanych w pliku XML
     * 
     * @param uri adres URI odnoszący się do pliku XML z danymi podpisywanymi
     * @param xpath wyrażenie XPath do zaznaczenia miejsc do podpisywania, <code>null</code> oznacza podpisywanie całego
     *            dokumentu
     * @param idSuffix argument wymagany do wygenerowania id podpisu
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    private javax.xml.crypto.dsig.Reference createDetachedReference(String uri, String xpath, String idSuffix, int digitNumber, Document elementToSign)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        // An XPath expression needs the parsed document to build its namespace map, so xpath
        // without elementToSign is rejected with an IllegalArgumentException before any factory
        // work.
        if (xpath != null && elementToSign == null) 
           throw new IllegalArgumentException("If elementToSign is not null documentToSign must not be null");
        
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

        javax.xml.crypto.dsig.Reference ref;
        List transforms = null;
        String digestMethod = SignatureUtil.getDigestAlgorithmUri(config);
        // Without xpath the whole external file is signed and only a canonicalization transform is
        // added, defaulting to inclusive C14N without comments.
        if (xpath == null)
        {
            log.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis całego pliku XML");
            transforms = new ArrayList();
            // transform normalizing XML doc
            log.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");
            transforms.add(fac.newTransform(
                config.getProperty("pl.pelritec.procertum.xades.reference.canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
                (TransformParameterSpec)null));
            // The URI is the caller's detached URI; at signing time it is resolved through the
            // ReferenceDataDereferencer under which addReference registered the data source.
            ref = fac.newReference(
                    uri, 
                    fac.newDigestMethod(digestMethod, null), 
                    transforms, 
                    null,
                    SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix));
            
            return ref;
        }

        log.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis elementów dokumentu XML określonych wyrażeniem XPath: {}", xpath);

        // Prefixes in the expression are resolved against the namespace declarations of the parsed
        // detached document.
        List xpathList = new ArrayList<XPathType>();
        xpathList.add(new XPathType(xpath, XPathType.Filter.INTERSECT, DomUtils.getNameSpaceMap(elementToSign)));
        transforms = new ArrayList();
        // XPath transform
        transforms.add(
            new DelegatingTransform(
                    fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(xpathList)))
                    {
                        protected Data postProcess(Data data) throws TransformException
                        {
                            if (!((DOMNodeSetData)data).iterator().hasNext())
                            {
                                throw new TransformException("Empty XPath evaluation result.");
                            }
                            return data;
                        }
                    }
        );
        // transform normalizing XML doc
        log.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");
        // In the XPath case the default canonicalization is C14N with comments, unlike the
        // whole-file case above, so the two detached variants produce different transform chains
        // when the property is unset.
        transforms.add(fac.newTransform(
            config.getProperty("pl.pelritec.procertum.xades.reference.canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"),
            (TransformParameterSpec)null));
        
        // Creacja referencji
        ref = fac.newReference(
                uri, 
                fac.newDigestMethod(digestMethod, null), 
                transforms, 
                null,
                SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix));

        return ref;
    }

    /**
     * Tworzy referencję podpisu typu <b>DETACHED</b> na podstawie pliku z danymi binarnymi
     * 
     * @param ds źródło danych binarnych
     * @param uri adres URI odnoszący się do pliku z danymi podpisywanymi
     * @param idSuffix argument wymagany do wygenerowania id podpisu
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private javax.xml.crypto.dsig.Reference createBinaryDataReference(SignableDataSource ds, String uri, String idSuffix, int digitNumber)
        throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        // Builds a detached reference for binary data, with no transforms and no Type.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

        log.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis pliku z danymi binarnymi");
        javax.xml.crypto.dsig.Reference ref;

        String digestMethod = SignatureUtil.getDigestAlgorithmUri(config);

        // When the flag is set the source content is not the data but an already computed digest
        // value; it is read whole and passed to the newReference overload that takes a digest
        // value, so the signer uses those bytes as the digest instead of dereferencing the URI.
        boolean signedDocumentIsHash = BooleanUtils.toBoolean(config.getProperty("pl.pelritec.procertum.xades.signedDocumentIsHash", "false"));
        if (signedDocumentIsHash)
        {
            log.debug("Referencja utworzona na podstawie skrótu");
            ref = fac.newReference(uri, fac.newDigestMethod(digestMethod, null), null, null,
                SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix), IOUtils.toByteArray(ds.getInputStream()));
        }
        else
        {
            log.debug("Referencja utworzona na podstawie dokumentu");
            // Otherwise the digest is computed during signing by resolving uri through the
            // dereferencer, which addReference registers after this method returns.
            ref = fac.newReference(uri, fac.newDigestMethod(digestMethod, null), null, null,
                SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix));
        }
        return ref;
    }
    
    
    /**
     * The countersignature covers the SignatureValue element of the countersigned signature,
     * addressed by its Id fragment; the XAdES CountersignedSignature Type marks it, and there are
     * no transforms. addCountersignature checks beforehand that this Id is not blank.
     */
    private javax.xml.crypto.dsig.Reference createCountersignatureReference(XAdESSignature signature, String idSuffix, int digitNumber)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        
        log.debug("Tworzenie referencji dla kontrasygnaty");
        
        String digestMethod = SignatureUtil.getDigestAlgorithmUri(config);
        
        return fac.newReference("#" + signature.getSignatureValue().getId(), fac.newDigestMethod(digestMethod, null), null
                 ,"http://uri.etsi.org/01903#CountersignedSignature",  SignatureUtil.buildIdWithChecksum("Reference" + digitNumber, idSuffix));
    }

    /**
     * Tworzenie referencji dla podpisu rónoważnego przez kopiowanie referencji z istniejącego podpisu.
     *
     * @param signature istniejący podpis, z którego mają zostać skopiowane referencje
     * @param idSuffix argument wymagany do wygenerowania id podpisu i referencji
     * @param digitNumber numer referencji
     * @param transformsNamespacePrefixesMap mapa, którą wypełniamy prefixami wymaganymi dla transformat
     * @param oldToNewIdMap mapa, którą wypełniamy id nowo utworzonych referencji niezbędnych do uzupełnienia
     * referencji do referencji w częściach niepodpisywanych
     * @param dataSources źródła danych, do których odwołują się referencje
     * @return Obiekt referencji załączanej do podpisu
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    private List<javax.xml.crypto.dsig.Reference> createEquivalentSignatureReferences(XAdESSignature signature, String idSuffix, int digitNumber, Map<javax.xml.crypto.dsig.Reference, Map<String, String>> transformsNamespacePrefixesMap,
            Map<String, String> oldToNewIdMap, SignableDataSource... dataSources)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        // Copies the data references of an existing signature for a new equivalent signature;
        // addEquivalentSignature supplies the namespace maps gathered by
        // createDetachedDereferencer and reads back the old-to-new Id map filled here.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        List<javax.xml.crypto.dsig.Reference> refs = new ArrayList<javax.xml.crypto.dsig.Reference>();

        log.debug("Tworzenie referencji podpisu równoważnego - kopiowanie referencji z istniejącego podpisu");


        List references = signature.getSignedInfo().getReferences();
        Map<String, String> documentMapping = DomUtils.getNameSpaceMap(document);
        for (int i = 0; i < references.size(); i++)
        {
            javax.xml.crypto.dsig.Reference orgRef = (javax.xml.crypto.dsig.Reference)references.get(i);
            // The SignedProperties reference is skipped because createSignature builds a new one
            // for the new signature's own qualifying properties.
            if (orgRef.getType() != null && orgRef.getType().equals("http://uri.etsi.org/01903#SignedProperties"))
            {
                continue;
            }

            log.debug("Kopiowanie referencji Id: " + orgRef.getId() + " URI:" + orgRef.getURI());
            // References with an XPath 2.0 transform may have a map stored by
            // createDetachedDereferencer; the signature document's prefixes are merged into it,
            // overwriting equal prefixes, and since putAll changes the stored map the caller's map
            // sees the merge too. Other references use the document map alone.
            Map<String, String> storedNSPrefixes = transformsNamespacePrefixesMap.get(orgRef);
            if (null == storedNSPrefixes)
            {
                storedNSPrefixes = documentMapping;
            }
            else
            {
                storedNSPrefixes.putAll(documentMapping);
            }

            List<Transform> orgTransforms = null;
            if (orgRef.getTransforms() != null)
            {
                orgTransforms = new ArrayList<Transform>();
                for (Transform orgTransform : orgRef.getTransforms())
                {
                    // Each transform is rebuilt by SignatureUtil.copyTransform with those
                    // prefixes, so the new reference applies the same chain to the same data.
                    orgTransforms.add(SignatureUtil.copyTransform(orgTransform, storedNSPrefixes));
                }
            }

            // The post-increment numbers only the kept references; with original references data,
            // SignedProperties, data2 and digitNumber 1, the new Ids come from "Reference1" and
            // "Reference2".
            String refId = SignatureUtil.buildIdWithChecksum("Reference" + digitNumber++, idSuffix);

            // The configured digest algorithm is used, not the original reference's, so the new
            // digests are computed at signing and may use a different algorithm than the copied
            // signature.
            String digestMethod = SignatureUtil.getDigestAlgorithmUri(config);
            javax.xml.crypto.dsig.Reference ref = fac.newReference(orgRef.getURI(), fac.newDigestMethod(digestMethod,
                null), orgTransforms, orgRef.getType(), refId);
            refs.add(ref);

            // Keyed by the original reference Id so copyDataObjectFormat can point copied formats
            // at the new references.
            oldToNewIdMap.put(orgRef.getId(), refId); // stores info about created reference id
        }

        return refs;
    }
    
    /**
     * Pairs each external reference of the signature with a data source and registers the source
     * under the reference URI, so the new signature can resolve the same detached URIs; for XPath
     * 2.0 references it also stores the source's namespace map for later transform copying and
     * data checks.
     */
    private URIDereferencer createDetachedDereferencer(
        XAdESSignature signature, 
        Map<javax.xml.crypto.dsig.Reference, Map<String, String>> transformsNamespacePrefixesMap, 
        Map<String, SignableDataSource> datasourceMap) throws ParserConfigurationException, SAXException, IOException
    {
        ReferenceDataDereferencer dereferencer = new ReferenceDataDereferencer();
        
        log.debug("Pobieranie z podpisu referencji do danych podpisanych typu DETACHED");
        
        List references = SignatureUtil.listExternalReferences(signature);
        
        log.debug("Pobrano {} referencji", references.size());
        
        log.debug("Analiza wszystkich referencji w celu połączenia ich z przekazanymi żródłami danych.");
        
        for (Iterator i = references.iterator(); i.hasNext();)
        {
            javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference)i.next();
           
            log.debug("Pobieranie z mapy źródła danych dla referencji: {}", ref.getId());
            // Sources are keyed by reference Id as built by mapDataSourcesById.
            SignableDataSource ds = datasourceMap.get(ref.getId());
            if (null == ds)
            {
               // The fallback applies only to one external reference with one source, which
               // mapDataSourcesById stores under the empty key when the source has no reference
               // Id; any other miss throws IllegalArgumentException.
               if (references.size() == 1 && datasourceMap.size() == 1)
               {
                  log.debug("Nie znaleziono źródła danych dla referencji, ale jest tylko jedna referencja i jedno źródło danych.");
                  log.debug("Szukamy w mapie źródła danych z pustym kluczem");
                  ds = datasourceMap.get("");
                  
                  if (null == ds)
                  {
                     log.error("Nie znaleziono źródła danych dla referencji: {}", ref.getId());
                     throw new IllegalArgumentException("There is no datasource for DETACHED reference with Id " + ref.getId());
                  }
               }
               else
               {
                  log.error("Nie znaleziono źródła danych dla referencji: {}", ref.getId());
                  throw new IllegalArgumentException("There is no datasource for DETACHED reference with Id " + ref.getId());
               }
            }

            log.debug("Pobrano z mapy źródło danych dla referencji: ", ref.getId());
            
            if (SignatureUtil.hasFilter2Transform(ref))
            {
                log.debug("Referencja zawiera transformatę XPath2");
                
                log.debug("Parsowanie przekazanego w źródle danych dokumentu XML");
                // The source is parsed only to collect namespace declarations for the XPath 2.0
                // transform; this reads from ds.getInputStream, and later steps call
                // getInputStream again.
                Document dataSourceDoc = DOMUtils.parse(ds.getInputStream()); 
                
                log.debug("Dodanie mapy przestrzeni nazw pobranej ze sparsowanego dokumentu XML");
                transformsNamespacePrefixesMap.put(ref, DomUtils.getNameSpaceMap(dataSourceDoc));
            }
            
            // Registration is by the reference URI, not the Id, because the dereferencer resolves
            // URIs during signing.
            dereferencer.registerReferenceSource(ref.getURI(), ds);
        }
        
        return dereferencer;
    }    

    /**
     * Dostarcza dereferencer na podstawie podpisu sygnującego dane i
     * przekazanych źródeł danych podpisanych.
     *
     * @param signature podpis, którego referencje są dopasowywane do źródeł danych
     * @param transformsNamespacePrefixesMap mapa, którą wypełniamy prefixami wymaganymi dla transformat
     * @param dataSources przekazane źródła danych
     * @return dereferencer
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    private URIDereferencer createEnvelopedDereferencer(XAdESSignature signature, Map<javax.xml.crypto.dsig.Reference, Map<String, String>> transformsNamespacePrefixesMap, SignableDataSource... dataSources) throws ParserConfigurationException, SAXException, IOException
    {
        // Registers data sources under reference URIs by three rules: a source with a URI is
        // registered under it; a source with no URI and a non-empty Id is matched to the reference
        // with that Id; a source with no URI and an empty Id is matched by position among external
        // references.
        ReferenceDataDereferencer dereferencer = new ReferenceDataDereferencer();
        
        // Counts null sources and empty-Id sources seen so far; for sources null, dsA with empty
        // Id, dsA gets index 2 and is paired with the second reference whose URI is neither empty
        // nor a fragment.
        int possibleNoURIidx = 0;

        List references = signature.getSignedInfo().getReferences();
        for (SignableDataSource ds : dataSources)
        {
            if (null == ds)
            {
                possibleNoURIidx++;
                continue;
            }
            if (null == ds.getReferenceURI())
            {
                if (null != ds.getReferenceID() && ds.getReferenceID().equals(""))
                {
                    possibleNoURIidx++;
                    int j = 0;
                    for (Iterator i = references.iterator(); i.hasNext();)
                    {
                        javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference)i.next();
                        // Enveloped (empty URI) and same-document fragment references are not
                        // counted as positions.
                        if (ref.getURI().equals(""))
                        {
                            continue;
                        }
                        if (ref.getURI().startsWith("#"))
                        {
                            continue;
                        }
                        if (possibleNoURIidx == ++j)
                        {
                            if (SignatureUtil.hasFilter2Transform(ref))
                            {
                                transformsNamespacePrefixesMap.put(ref, DomUtils.getNameSpaceMap(DOMUtils.parse(ds.getInputStream())));
                            }
                            dereferencer.registerReferenceSource(ref.getURI(),ds);
                            break;
                        }
                    }
                    continue;
                }
                for (Iterator i = references.iterator(); i.hasNext();)
                {
                    javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference)i.next();
                    if (ref.getId().equals(ds.getReferenceID()))
                    {
                        if (SignatureUtil.hasFilter2Transform(ref))
                        {
                            transformsNamespacePrefixesMap.put(ref, DomUtils.getNameSpaceMap(DOMUtils.parse(ds.getInputStream())));
                        }
                        dereferencer.registerReferenceSource(ref.getURI(),ds);
                        break;
                    }
                }
                continue;
            }
            // A source with a URI is registered even if no reference in the signature has that
            // URI; only a matching reference with an XPath 2.0 transform triggers parsing for its
            // namespace map.
            javax.xml.crypto.dsig.Reference ref = SignatureUtil.getReferenceByUri(signature, ds.getReferenceURI());
            if (null != ref)
            {
                if (SignatureUtil.hasFilter2Transform(ref))
                {
                    transformsNamespacePrefixesMap.put(ref, DomUtils.getNameSpaceMap(DOMUtils.parse(ds.getInputStream())));
                }
            }
            dereferencer.registerReferenceSource(ds.getReferenceURI(), ds);
        }
        return dereferencer;
    }

    /**
     * Builds the Id-to-source map used by addEquivalentSignature and enforces its rules: an empty
     * or null Id is allowed only when exactly one source is given and is stored under the empty
     * key; two sources with the same Id, or an Id not found in the signature, raise
     * IllegalArgumentException. For example sources with Ids "R1" and "R1" fail on the second.
     */
    private Map<String, SignableDataSource> mapDataSourcesById(XAdESSignature signature, SignableDataSource... dataSources)
    {
        Map<String, SignableDataSource> datasourceMap = new HashMap<String, SignableDataSource>();
        for (SignableDataSource ds : dataSources)
        {
            log.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", ds.getReferenceID(), ds.getReferenceURI());
            
            String key = ds.getReferenceID();
            if (StringUtils.isEmpty(key))
            {
               if (dataSources.length == 1)
               {
                  log.debug("Identyfikator referencji w źródle danych jest pusty i przekazano tylko jedno źródło danych");
                  log.debug("Dodajemy źródło danych do mapy z pustym kluczem");
                  datasourceMap.put("", ds);
               }
               else
               {
                  log.error("Identyfikator referencji w źródle danych jest pusty a ilość źródeł jest >1");
                  throw new IllegalArgumentException("Reference Id must not be null in two or more datasources");
               }
            }
            else
            {
               if (null != datasourceMap.get(key))
               {
                   log.error("Inne źródło danych posiada ten sam identyfikator referencji");
                   throw new IllegalArgumentException("Reference Id must not be equal in two or more datasources");
               }
               if (null == SignatureUtil.findReferenceById(signature, key))
               {
                   log.error("Nie istnieje w podpisie referencja o identyfikatorze określonym w źródle danych");
                   throw new IllegalArgumentException("There is no Reference with Id " + key
                           + " in XAdES signature");
               }
               log.debug("Dodanie źródła danych do mapy");
               datasourceMap.put(key, ds);
            }
        }
        return datasourceMap;
    }

    /**
     * Checks before an equivalent signature is made that the given sources hold the same data the
     * existing signature signed; it throws on the first missing, surplus or mismatching source and
     * returns normally when all match.
     */
    private void verifyDataSourcesMatchReferences(Document document, XAdESSignature signature, Map<String, SignableDataSource> datasourceMap, Map<javax.xml.crypto.dsig.Reference, Map<String, String>> transformsNamespacePrefixesMap) throws IOException, CodedException
    {
        log.debug("Pobieranie referencji do podpisanych danych z podpisu");
        List references = SignatureUtil.listEnvelopedOrObjectReferences(signature);
        for (Iterator i = references.iterator(); i.hasNext();)
        {
            javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference)i.next();

            log.debug("Analiza referencji Id: {}, URI: {}", ref.getId(), ref.getURI());
           
            log.debug("Pobieranie z mapy źródeł danych źródła przekazanego dla analizowanej referencji");
            // Lookup is by reference Id first, then by URI equal to a source's reference URI, then
            // by the empty key when there is one reference and one source.
            SignableDataSource ds = datasourceMap.get(ref.getId());
            if (ds == null)
            {
                for(SignableDataSource dsItem : datasourceMap.values())
                {
                    if (ref.getURI() != null && ref.getURI().equals(dsItem.getReferenceURI()))
                    {
                        ds = dsItem;
                        break;
                    }
                }
            }    
               
            if (null == ds)
            {
               log.debug("Nie przekazano źródła danych o Id/URI referencji równym Id/URI analizowanej referencji"); 
               if (references.size() == 1 && datasourceMap.size() == 1)
               {
                  log.debug("Istnieje tylko jedna referencja i przekazano tylko jedno źródło danych");
                  log.debug("Pobieranie źródła danych z nieokreślonym identyfikatorem referencji");
                  ds = datasourceMap.get("");
                  if (null == ds)
                  {
                      log.debug("Nie przekazano źródła danych z nieokreślonym identyfikatorem referencji");
                  }
                  else
                  {
                      log.debug("Przekazano źródło danych z nieokreślonym identyfikatorem referencji");
                  }
               }               
            }
            else
            {
                log.debug("Przekazano źródło danych o identyfikatorze referencji równym identyfikatorowi analizowanej referencji");
            }

            log.debug("Sprawdzanie typu analizowanej referencji");
            SignatureUtil.ReferenceType type = SignatureUtil.getReferenceType(ref, document);
            log.debug("Referencja jest typu: {}", type.name());

            // ENVELOPED references are covered by the signature document itself, so a source for
            // one is an error and none is accepted as correct without comparing.
            if (type == SignatureUtil.ReferenceType.ENVELOPED)
            {
               if (null == ds)
               {
                  log.debug("Referencję ENVELOPED uznajemy za poprawną (dane są zawarte w dokumencie podpisu)"); 
                  continue;
               }
               log.error("Przekazano dane dla referencji ENVELOPED");
               throw new IllegalArgumentException("Datasource must not be specified for ENVELOPED reference.");
            }
            // Every other reference type needs a source; without one an IllegalArgumentException
            // is thrown, including for UNKNOWN references.
            if (null == ds)
            {
               log.error("Nie przekazano źródła danych dla analizowanej referencji.");
               throw new IllegalArgumentException("There is no datasource for reference Id: " + ref.getId());
            }
            
            log.debug("Przekazano źródło danych dla analizowanej referencji");
            

            switch (type)
            {
            case UNKNOWN:
                throw new UniXAdESException(ErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, ref.getId());
            // Base64 Object content is compared byte for byte with the source instead of by
            // digest: the Object content is written to a buffer and IOUtils.contentEquals compares
            // both streams.
            case BINARY_ENVELOPING:
            {
               log.debug("Pobieranie podpisanych danych z podpisu");
               ByteArrayOutputStream baos = new ByteArrayOutputStream();

               SignatureUtil.writeSignedObjectContent(document, signature, ref.getId(), baos);
               
               log.debug("Porównywanie pobranych danych z danymi w źródle danych");
               if (!IOUtils.contentEquals(ds.getInputStream(), new ByteArrayInputStream(baos.toByteArray())))
               {
                  log.error("Dane pobrane z podpisu są inne niż dane w źródle danych");
                  throw new UniXAdESException(ErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, ref.getId());
               }
               
               log.debug("Dane pobrane z podpisu są takie same jak dane w źródle danych");
               break;
            }
            // Remaining types are compared by recomputing the reference digest over the source
            // with the namespace map that createDetachedDereferencer may have stored for this
            // reference.
            default:
                log.debug("Weryfikacja zgodności danych podpisanych analizowaną referencją z danymi w źródle danych");
                if (!verifyReferenceData(ref, document, ds.getInputStream(), transformsNamespacePrefixesMap.get(ref)))
                {
                    log.error("Dane podpisane referencją są inne niż dane w źródle danych");
                    throw new UniXAdESException(ErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, ref.getId());
                }
                log.debug("Dane podpisane referencją są takie same jak dane w źródle danych");
                break;
            }            
        }
        
        log.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi zakończona");
    }

    /**
     * Dodaje dane podpisane tworzonym nowym podpisem do listy referencji,
     * modyfikuje elementy dokumentu podpisywanego na potrzeby pomyślnego
     * podpisania nowych danych, dodaje info o typie przekazanych danych.
     *
     * @param ds dane do podpisania
     * @param i i-ty parametr przekazany do metody podpisującej
     * @param idSuffix sufiks dla id podpisu
     * @param references lista referencji podpisu
     * @param objects lista obiektów podpisu
     * @param formats lista informacji o typie dokumentu
     * @param docMap cache dokumentów, pomocne przy wielokrotnym odwoływaniu się do tego samego źródła danych
     * @param dereferencer dereferencer, w którym rejestrowane są źródła danych typu DETACHED
     * @throws IOException jeśli nie można odczytać danych
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws ParserConfigurationException
     * @throws DecoderException
     * @throws EncoderException
     * @throws SAXException
     */
    private void addReference(
    		SignableDataSource ds, 
    		int i, 
    		String idSuffix, 
    		List<javax.xml.crypto.dsig.Reference> references,
    		List<XMLObject> objects, 
    		List<DataObjectFormat> formats, 
    		Map<SignableDataSource, Document> docMap,
            ReferenceDataDereferencer dereferencer) 
    throws IOException, 
    InvalidAlgorithmParameterException, 
    NoSuchAlgorithmException, 
    ParserConfigurationException,
    DecoderException, 
    EncoderException, 
    SAXException
    {
        
        // Adds one data source to the lists being built by the signing constructor: it appends a
        // reference, possibly an XMLObject and data-object formats, and registers detached sources
        // with the dereferencer. The list sizes on entry decide the new reference and Object
        // numbers.
        javax.xml.crypto.dsig.Reference ref = null;
        
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        
        
        /* parametry do dodania na listę formatów */
        String elementsToSign = ds.getElementsToSign();
        boolean signedBinary = ds.isBinary();
        // Data-object formats default to on; when turned off no format element is produced for the
        // data, but a signer declaration below is still added.
        boolean addDataObjectFormat = BooleanUtils.toBoolean(config.getProperty("pl.pelritec.xades.addDataObjectFormat", "true"));
        String fileEntity = null;
        String MIMEtype   = null;
        String MIMEdesc   = null;
        ObjectIdentifier objId = null; 
        // Starting MIME type from the binary flag; it is replaced below when a file name can be
        // found.
        MIMEtype =  signedBinary ? "application/octet-stream" : "text/xml";
        // For a URL source the file name is the last path segment, and the MIME type is looked up
        // from its extension.
        if (ds instanceof UrlDocumentReference)
        {
        	String signedFilePath = ((UrlDocumentReference)ds).getName();
        	fileEntity = (new File(signedFilePath)).getName();
        	MIMEtype   = MimeTypes.getContentType(fileEntity);  
        }
        else
        if (ds instanceof SignableFileDataSource)
        {
        	fileEntity = ((SignableFileDataSource)ds).getName();
        	MIMEtype   = MimeTypes.getContentType(fileEntity);  
        }
        else 
        {
        	String refURI = ds.getReferenceURI(); 
        	// A name is taken from the reference URI only when it is non-blank, not a fragment and
        	// contains a dot; the URI is URL-decoded with UTF-8, so "my%20file.pdf" gives "my
        	// file.pdf", while the MIME type is looked up from the undecoded URI.
        	if ( (refURI!=null) && !refURI.trim().equals("") && !refURI.trim().startsWith("#") && (refURI.indexOf('.')!=-1) )
        	{
        	   fileEntity = (new URLCodec("UTF-8")).decode(refURI);
        	   MIMEtype   = MimeTypes.getContentType(refURI); 
        	}
        }
        // With a known file name and the flag on, the format gets a MIME description and an
        // ObjectIdentifier qualified as OID-as-URI; addEquivalentSignature later copies only
        // formats whose identifier URI equals the one set here, so both literals must stay equal.
        if ( (fileEntity != null) && BooleanUtils.toBoolean(config.getProperty("pl.pelritec.xades.addSignedFileDataObjectFormat", "true")) ) 
        {
           MIMEdesc = MimeHeaders.createMimeContentDescription(fileEntity, MIMEtype, "");
           List<String> uriList = new ArrayList<String>();
           String objectIDasURIid = "http://www.vendor.example/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1"; 
           uriList.add("http://www.vendor.example/OIDAsURI/signedFile.pdf");
           objId = SignatureUtil.createFactory().newObjectIdentifier(objectIDasURIid, Identifier.Qualifier.OID_AS_URI, "Opis formatu dokumentu oraz jego pełna nazwa", uriList);
        }
 
        switch (ds.getSignatureType())
        {
        case ENVELOPED:
            // The reference number is the list size plus one, so Ids follow list position whatever
            // the source order.
            ref = createEnvelopedReference(elementsToSign, idSuffix, references.size() + 1);
            references.add(ref);
            
            /* Add mime type */
            if (addDataObjectFormat)
               formats.add(SignatureUtil.createDataObjectFormat(MIMEdesc, MIMEtype, "#" + ref.getId(), objId));
 
            break;
        case ENVELOPING:
            // Object numbers count existing Objects, not sources; if the first enveloping source
            // became Object1, the next becomes Object2 even if detached sources came between them.
            int number = objects.size() + 1;
            if (signedBinary)
            {
                ref = createEnvelopingObjectReference(idSuffix, number, references.size() + 1);
                references.add(ref);
                // Binary content is base64-encoded into one text node of an Object with the base64
                // Encoding attribute and no MIME type; extractSignedData and getSignedDataStreams
                // rely on that Encoding value to decode it.
                objects.add(fac.newXMLObject(Collections.nCopies(1, new DOMStructure(document
                    .createTextNode(Base64Codec.encode(ds.getInputStream())))), "Object" + number + idSuffix, null,
                    "http://www.w3.org/2000/09/xmldsig#base64"));
                
                /* Add mime type */
                if (addDataObjectFormat)
                   formats.add(SignatureUtil.createDataObjectFormat(MIMEdesc, MIMEtype, "#" + ref.getId(), objId));
            }
            else
            {
                Document docToSign = docMap.get(ds);
                // The XML source is parsed unless docMap already holds a document for it.
                if (null == docToSign) docToSign = DOMUtils.parse(ds.getInputStream());
                ref = createEnvelopingReference(docToSign, elementsToSign, idSuffix, number, references.size() + 1);
                references.add(ref);

                // Every top-level child of the parsed document, comments and processing
                // instructions included, becomes Object content, and the Object is marked
                // text/xml.
                List objectContentList = new ArrayList();
                NodeList nl = docToSign.getChildNodes();
                for (int c = 0; c < nl.getLength(); c++)
                {
                    objectContentList.add(new DOMStructure(nl.item(c)));
                }
                objects.add(fac.newXMLObject(objectContentList, "Object" + number + idSuffix, "text/xml", null));
                
                /* Add mime type */
                if (addDataObjectFormat)
                   formats.add(SignatureUtil.createDataObjectFormat(MIMEdesc, MIMEtype, "#" + ref.getId(), objId));
            }
            break;
        case DETACHED:
            // The URI "DetachedReference" is made unique by appending the source position i, so
            // two such sources at positions 1 and 3 become "DetachedReference_1" and
            // "DetachedReference_3"; other URIs are used unchanged.
            String uri = ds.getReferenceURI().equals("DetachedReference") ? ds.getReferenceURI() + "_" + i : ds.getReferenceURI();
            if (signedBinary)
            {
                ref = createBinaryDataReference(ds, uri, idSuffix, references.size() + 1);
                references.add(ref);
            }
            else
            {          	
            	// Without an XPath expression no parsed document is needed, so the source is not
            	// parsed.
            	if (null == elementsToSign)
            	{
            		ref = createDetachedReference(uri,  elementsToSign, idSuffix, references.size() + 1, null);            		
            	}
            	else
            	{
                    Document docToSign = docMap.get(ds);
                    if (null == docToSign) docToSign = DOMUtils.parse(ds.getInputStream());
            		ref = createDetachedReference(uri, elementsToSign, idSuffix, references.size() + 1, docToSign);    		
            	}
                references.add(ref);
            }
            /* Add mime type */
            if (addDataObjectFormat)
               formats.add(SignatureUtil.createDataObjectFormat(MIMEdesc, MIMEtype, "#" + ref.getId(), objId));
            
            // The source is registered under the final URI, suffix included, so the dereferencer
            // can resolve the reference when signAndValidate signs.
            dereferencer.registerReferenceSource(uri, ds);            
            
            break;
        }
        
        
        // When a signer declaration is configured, each data source adds one more format bound to
        // its own reference, even if data-object formats are turned off.
        String declaration = config.getProperty("pl.pelritec.procertum.sign.signer.declaration");
        if (StringUtils.isNotBlank(declaration))
        {
           formats.add(SignatureUtil.createSignersDeclarationFormat(declaration, ref));
        }
    }

    /**
     * Weryfikowanie zgodności danych z rezultatem trawienia.
     * 
     * @param ref referencja podpisu
     * @param documentToSign dokument podpisu
     * @param is dane podpisywane
     * @param refMap dodatkowa mapa prefiksów przestrzeni nazw dla transformat referencji
     * @return prawda, jeśli dane zgodne
     * @throws IOException jeśli nie można odczytać danych
     * @throws CodedException
     */
    private boolean verifyReferenceData(javax.xml.crypto.dsig.Reference ref, Document documentToSign, InputStream is, Map<String, String> refMap) throws IOException, CodedException
    {
        // Recomputes a reference's digest over the given data and compares it with the digest
        // stored in the reference; used by the data-matching checks before equivalent signatures
        // and by verifyAgainstDataSources.
        try
        {
            log.debug("Rozpoczęcie testowania zgodności danych i referencji id: " + ref.getId());


            // Filled by dereferenceData and then overlaid with the document's prefixes and finally
            // refMap, so on equal prefixes refMap wins, then the document, then the dereferenced
            // data.
            HashMap<String, String> derefMap = new HashMap<String, String>();

            log.debug("Pobranie obiektu reprezentującego dane podpisane referencją, zbudowanego na podstawie przekazanych danych");
            Data data = SignatureUtil.dereferenceData(ref, documentToSign, is, derefMap);
             
            // When dereferenceData returns no data the reference is treated as matching and no
            // digest is computed.
            if (null == data)
            {
                return true;
            }

            derefMap.putAll(DomUtils.getNameSpaceMap(documentToSign));
            if (null != refMap)
            {
                derefMap.putAll(refMap);
            }

            DOMExtensionContext ec = new DOMExtensionContext();
            ec.setProperty("javax.xml.crypto.dsig.cacheReference", cacheReferences);
            if (cacheReferences)
            {
               ec.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
            }
            
            // The map is keyed by prefix, while putNamespacePrefix takes the namespace URI first,
            // hence the swapped arguments.
            for(Map.Entry<String, String> entry : derefMap.entrySet())
            {
               ec.putNamespacePrefix(entry.getValue(), entry.getKey());
            }

            log.debug("Pobranie listy transformat z referencji");
            // Transform services are rebuilt from the reference with the merged prefixes and
            // applied in order, each output becoming the next input.
            List<TransformService> transforms = SignatureUtil.createTransformServices(ref, derefMap);
            
            for (TransformService service : transforms)
            {
            	log.debug("Przetwarzanie danych - transformata: " + service.getAlgorithm());
                data = service.transform(data, ec);
            }

            OctetStreamData octetData;            
            // A node set left after the transforms is turned into octets with inclusive C14N
            // without comments, the default XML Signature applies before digesting; octet results
            // are digested as they are.
            if (data instanceof DOMNodeSetData)
            {
               TransformService canonicalizer = TransformService.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM");
               octetData = (OctetStreamData)canonicalizer.transform(data, ec);
            }
            else
            {
               octetData = (OctetStreamData)data;
            }

            // The digest uses the algorithm named in the reference; Arrays.equals returns false
            // for any differing byte or length.
            byte[] calculatedDigest = DigestUtils.digest(octetData.getOctetStream(), ref.getDigestMethod().getAlgorithm());

            if (log.isDebugEnabled())
            {
               log.debug("Obliczono skrót z przekazanych danych: "  + Base64Codec.encode(calculatedDigest));
               log.debug("Skrót z referencji: " + Base64Codec.encode(ref.getDigestValue()));
            }
            
            // porównywanie skrótów danych źródłowych
            return Arrays.equals(calculatedDigest, ref.getDigestValue());

        }
        catch (ParserConfigurationException e)
        {
            // Every checked library exception is wrapped the same way, as EXTERNAL_EXCEPTION
            // carrying the exception class name.
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (SAXException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (TransformException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }
    
    /**
     * Testuje zgodność danych/źródłe z danymi podpisanymi istniejacym podpisem.
     *
     * @param document dokument XML zawierający podpisy
     * @param signature wykorzystywany podpis 
     * @param datasources dane do zweryfikowania
     * @return prawda, jeśli dane zgodne
     * @throws IOException w razie problemów z przetwarzaniem strumieni
     * @throws CodedException generyczny wyjątek
     */
    private boolean verifyDataMatchesSignature(Document document, XAdESSignature signature, SignableDataSource... datasources) throws IOException, CodedException
    {

        // Sources are used in order: each reference with no Type or the enveloped-signature Type
        // takes the next source, others are skipped, and the loop stops when sources run out. With
        // references R1, SignedProperties, R2 and one source a, only R1 is checked against a; the
        // first mismatch returns false.
        log.debug("Rozpoczęcie testowania zgodności danych i podpisu id: " + signature.getId());
        
        int dataSourceIndex = 0;

        List referenceList = SignatureUtil.listSignatureReferences(signature);

        for (Iterator i = referenceList.iterator(); i.hasNext();)
        {
            javax.xml.crypto.dsig.Reference reference = (javax.xml.crypto.dsig.Reference)i.next();

            if (dataSourceIndex >= datasources.length)
            {
                    log.debug("Przekazane żródła danych zostały przetworzone");
                    break;
            }
            
            log.debug("Rozpoczęcie testowania referencji id: " + reference.getId());
            
            if (reference.getType() == null || reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))
            {
               log.debug("Referencja nie ma określonego typu lub jest typu Enveloped");
            	
               if (!verifyReferenceData(reference, document, datasources[dataSourceIndex].getInputStream(), null))
               {
                    return false;
               }
               ++dataSourceIndex;
            }
            else
            {
                log.debug("Referencja jest typu: " + reference.getType() + " nie bedzie testowana");
            }
        }
        
        return true;
    }


    /**
     * Tworzy dokument na podstawie przekazanego źródła danych.
     *
     * @param type typ podpisu
     * @param ds przekazane dane
     * @param signedBinary flaga danych binarnych
     * @param docMap mapa dla zapamiętywania utworzonych dokumentów
     * @return dokument podpisu
     * @throws CodedException gdy błąd parsowania dokumentu
     */
    private Document createDocument(SignatureType type, SignableDataSource ds, boolean signedBinary, Map<SignableDataSource, Document> docMap) throws CodedException, IOException
    {
        try
        {
            // External general and parameter entities are turned off on the parser, so parsing an
            // ENVELOPED source does not load entity content from outside the stream.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // namespace support
            factory.setNamespaceAware(true);
            // bez rozwijania zewnętrznych encji
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document out = null;

            switch(type)
            {
                // For ENVELOPED the parsed source becomes the signature document, and the
                // signature is later placed under its root element.
                case ENVELOPED:
                {
                    out = docMap.get(ds);
                    if (null == out)
                    {
                       out = factory.newDocumentBuilder().parse(ds.getInputStream());
                    }
                    break;
                }
                // ENVELOPING and DETACHED start from an empty document, so signAndValidate finds
                // no root element and the signature element becomes the root.
                case ENVELOPING:
                case DETACHED:
                {
                    out = factory.newDocumentBuilder().newDocument();
                    break;
                }
            }
            return out;
        }
        catch (ParserConfigurationException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (SAXException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Tworzy XAdESSignature na podstawie przekazanych argumentów oraz
     * parametrów aplikacji.
     * 
     * @param idSuffix sufiks identyfikatorów podpisu
     * @param certReqRev flaga włączająca walidację certyfikatu
     * @param certPath ściezka certyfikacji
     * @param policy polityka podpisu XAdES
     * @param refs referencje podpisu
     * @param objects obiekty podpisu
     * @param formats formaty obiektów podpisanych
     * @return podpis
     * @throws CodedException generyczna wyjątek aplikacji 
     */
    private XAdESSignature createSignature(String idSuffix, boolean certReqRev, CertificationPath certPath, XMLSignaturePolicy policy, List<javax.xml.crypto.dsig.Reference> refs, List<XMLObject> objects,
        List<DataObjectFormat> formats) throws CodedException
    {
        try
        {
            log.debug("Budowanie podpisu");

            XMLSignatureFactory dsF = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

            SignaturePolicyAdapter policyAdapter = new SignaturePolicyAdapter(policy);
            
            // The identifier type is trimmed and upper-cased, so " issuerserial " is passed on as
            // "ISSUERSERIAL"; the default is "CERTIFICATE".
            String certIdType = config.getProperty("pl.pelritec.procertum.xades.certificateIdentifierType", "CERTIFICATE").trim().toUpperCase();

            // SignedInfo takes the reference list, and KeyInfo the certification path and the
            // identifier type.
            SignedInfo si = SignatureUtil.createSignedInfo(config, certReqRev, policyAdapter, idSuffix, refs);
            KeyInfo ki = SignatureUtil.createKeyInfo(config, policyAdapter, idSuffix, certPath, certIdType);
            
            // The QualifyingProperties Object is added first, and only when the format property
            // equals "XAdES" exactly; for any other value the result has no qualifying properties
            // and the caller's Objects follow directly.
            List objectsList = new ArrayList();
            
            /* XAdES object */
            if (config.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES").equals("XAdES"))
               objectsList.add(dsF.newXMLObject(Collections.nCopies(1, SignatureUtil.createQualifyingProperties(config, policyAdapter, certPath, formats, idSuffix)), null, null, null));
            
            
            // Countersignatures and equivalent signatures pass null because their data is not
            // stored inside the new signature.
            if (objects != null)
                objectsList.addAll(objects);

            
            // Both Ids are built from idSuffix; the SignatureValue Id is what
            // createCountersignatureReference later points at, and the cast relies on the IAIK
            // factory creating XAdES signatures.
            return (XAdESSignature)dsF.newXMLSignature(si, ki, objectsList, SignatureUtil.buildIdWithChecksum("Signature", idSuffix),
                SignatureUtil.buildIdWithChecksum("SignatureValue", idSuffix));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (NoSuchMechanismException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (ParserConfigurationException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }


    /**
     * Dodaje kontrasygnatę do podpisu. Referencja kontrasygnaty odnosi się do
     * elementu SignatureValue kontrasygnowanego podpisu.
     *
     * @param sig sygnatura do kontrasygnowania
     * @param certPath ściezka certyfikacji użyta do zbudowania kontrasygnatury
     * @param privKey klucz podpisu kontrasygnatury
     * @param policy polityka podpisu
     * @param certReqRev flaga włączająca walidację certyfikatu
     * @throws CodedException błąd bezpieczeństwa
     */
    private void addCountersignature(XAdESSignature sig,  
                                     CertificationPath certPath,
                                     PrivateKey privKey,
                                     XMLSignaturePolicy policy, 
                                     boolean certReqRev) 
    throws CodedException
    {
       // The countersignature reference is a fragment to this Id, so a SignatureValue without one
       // is rejected with IllegalArgumentException before anything is changed.
       if (StringUtils.isBlank(sig.getSignatureValue().getId()))
          throw new IllegalArgumentException( "Can't add countersignature to signature without Id attribute in SignatureValue element" );
       
       try
       {
          log.debug("Kontrasygnowanie sygnatury od id: {}", sig.getId());
        
          String idSuffix;
          
          QualifyingPropertiesFactory qpf = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
          
          List<javax.xml.crypto.dsig.Reference> refs = new ArrayList<javax.xml.crypto.dsig.Reference>();
          List<DataObjectFormat> formats = new ArrayList<DataObjectFormat>();
          
          // A fresh suffix keeps the countersignature's Ids apart from those of the signature it
          // countersigns and of other countersignatures.
          idSuffix = generateId();
          refs.add(createCountersignatureReference(sig, idSuffix, 1));
          // The countersignature's single format is tied to its only reference, with MIME type
          // text/xml.
          formats.add(qpf.newDataObjectFormat("XML", null, "text/xml", null, refs.get(0).getId()));
          
          // Revocation checking is always requested here, whatever certReqRev is; certReqRev is
          // used only for the timestamp below.
          XAdESSignature cntSig = createSignature(idSuffix, true, certPath, policy, refs, null, formats);
          
          // The same prefixes are used for attaching the CounterSignature and, through
          // signAndValidate, for signing, so the new elements use ds and xades.
          DOMExtensionContext ec = new DOMExtensionContext();
          ec.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
          ec.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
          // The countersignature is attached to the unsigned properties of sig before signing, and
          // signAndValidate then signs with the same extension context and finds the new signature
          // in document by its Id.
          sig.appendCounterSignature(qpf.newCounterSignature(cntSig), ec);
          signAndValidate(cntSig, null, privKey, certPath.getTargetCertificate().getPublicKey(), policy, null, ec);
          
          // The signature timestamp can only be added after signing, and only when the policy
          // requires the timeStampToken unsigned property.
          if (new SignaturePolicyAdapter(policy).isUnsignedPropertyRequired(OidRegistry.timeStampToken))
            SignatureUtil.addSignatureTimeStamp(document, cntSig, idSuffix, policy, certReqRev, config);
          
          log.debug("Kontrasygnowanie sygnatury Id: {} zakończone", sig.getId());
          
       }
       catch (MarshalException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (NoSuchAlgorithmException e)  { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (InvalidAlgorithmParameterException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (XMLSignatureException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (XPathExpressionException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
    }
    
    
    /**
     * Podpisuje i weryfikuje gotową sygnaturę.
     * 
     * @param xadesSig generyczna sygnatura XAdES
     * @param baseUri adres względny dokumentu
     * @param privKey klucz podpisu
     * @param pubKey klucz publiczny do weryfikacji wygenerowanej sygnatury
     * @throws CodedException błąd bezpieczeństwa
     */
    private void signAndValidate(XAdESSignature xadesSig, String baseUri, PrivateKey privKey, PublicKey pubKey, XMLSignaturePolicy policy, URIDereferencer dereferencer, DOMExtensionContext ec) throws CodedException
    {
        // Signs a prepared signature into document, then checks it by reading it back from the
        // tree; called last by every path that creates a signature.
        try
        {
            log.debug("Podpisywanie sygnatury Id: " + xadesSig.getId());
            DOMSignContext dsc = null;

            // Empty documents from createDocument have no root element, so the Document itself is
            // the parent; otherwise the signature goes under the root element.
            Element documentRootElement = document.getDocumentElement();
            
            // Only addCountersignature passes an extension context, and then a countersign context
            // is built from it.
            if (null != ec)
            {
                log.debug("Przekazano ExtensionContext, tworzymy przy jego pomocy CounterSignContext");
                
                if (null == documentRootElement)
                   dsc = SignContextFactory.createCounterSignContext(ec, privKey, document, document);
                else
                   dsc = SignContextFactory.createCounterSignContext(ec, privKey, documentRootElement, documentRootElement);
            }
            else
            {
                log.debug("Nie przekazano ExtensionContext, tworzymy nowy SignContext");
                
                if (null == documentRootElement)
                   dsc = SignContextFactory.createSignContext(privKey, document, document);
                else
                   dsc = SignContextFactory.createSignContext(privKey, documentRootElement, documentRootElement);
            }
            
            dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
            dsc.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
            // Relative reference URIs resolve against this base: "." for new signatures, the
            // location's file URI for equivalent ones, and null for countersignatures.
            dsc.setBaseURI(baseUri);
            if (null != dereferencer)
            {
               dsc.setURIDereferencer(dereferencer);
            }
            dsc.setProperty("javax.xml.crypto.dsig.cacheReference", cacheReferences);
            if (cacheReferences)
            {
               dsc.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
            }
            
            // sign the XML Signature
            log.info("Generowanie sygnatury");
            // Signing computes reference digests, resolving detached URIs through the dereferencer
            // when one is set, and writes the Signature element into the tree.
            xadesSig.sign(dsc);
            log.info("Generowanie sygnatury zakończone");

            // validate digital signature
            log.debug("Walidacja wartości wygenerowanej sygnatury");
            
            log.debug("Szukanie w dokumencie podpisu elementu walidowanej sygnatury id: " + xadesSig.getId());
            
            // The signature is found again by Id and unmarshalled from the DOM, so validation
            // checks what was actually written rather than the in-memory object.
            SignatureUtil.SignatureNode result = SignatureUtil.findSignatureNodeById(xadesSig.getId(), document);

            DOMValidateContext context = SignContextFactory.createValidateContext(pubKey, result.getElement(),
                result.getElement());
            context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "");
            context.setDefaultNamespacePrefix("");

            context.setProperty("javax.xml.crypto.dsig.cacheReference", cacheReferences);
            if (cacheReferences)
            {
               context.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
            }
            
            log.debug("Odtwarzanie walidowanej sygnatury ze znalezionego elementu");

            XAdESSignature xsig = (XAdESSignature)XMLSignatureFactory.getInstance("DOM", new XSecProvider())
                .unmarshalXMLSignature(context);

            log.debug("Rozpoczęcie operacji walidowania wygenerowanej sygnatury");
            // Only the SignatureValue is validated against the public key of the signing
            // certificate, not the reference digests; a failure raises UniXAdESVerifyException
            // with the signature Id.
            boolean validated = xsig.getSignatureValue().validate(context);
            if (!validated)
                {
                	log.debug("Walidacja wartości wygenerowanej sygnatury nie powiodła się");
                    throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED, xsig.getId());
                }
            
            log.debug("Walidacja wartości wygenerowanej sygnatury wykonana");
            log.debug("Walidacja wartości wygenerowanej sygnatury zakończona");
        }
        catch (XMLSignatureException e)
        {
            // Both library exceptions are logged with their stack trace and then wrapped as
            // EXTERNAL_EXCEPTION.
            log.error("Błąd podczas generowania podpisu", e);
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (MarshalException e)
        {
            log.error("Błąd podczas generowania podpisu", e);
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Tworzy podpisany obiekt XML.
     * Pozwala na podpisywanie dokumentów z interfejsu Document DOM lub danych IO. 
     * 
     * @param certPath ściezka certyfikacji
     * @param key klucz prywatny
     * @param policy polityka podpisu XAdES
     * @param certReqRev flaga walidacji certyfikatu
     * @param config parametry podpisu
     * @param datasources dane do podpisania
     * @throws IOException 
     * @throws CodedException 
     */    
    public XAdESVerifier(CertificationPath certPath,
                         PrivateKey key, 
                         XMLSignaturePolicy policy,
                         boolean certReqRev,
                         SigningProperties config,  
                         SignableDataSource... datasources)
    throws IOException, CodedException
    {
       // Holds parsed documents keyed by source; createDocument and addReference use a document
       // found here instead of parsing the source again.
       Map<SignableDataSource, Document> docMap = new HashMap<SignableDataSource, Document>();

       // config must be set before addReference and createSignature, which read it.
       this.config = config;
       
       String idSuffix = generateId();
       // The first ENVELOPED source, if any, becomes the signature document; for types DETACHED,
       // ENVELOPED, ENVELOPED, source 1 is chosen. With none, source 0 decides and yields an empty
       // document; with no sources at all datasources[0] throws ArrayIndexOutOfBoundsException.
       int i = -1;
       for(int j = 0; j < datasources.length; j++)
       {
          if (SignatureType.ENVELOPED == datasources[j].getSignatureType())
          {
             i = j;
             break;
          }
       }
       if (i == -1)
       {
          i = 0;
       }

       document = createDocument(datasources[i].getSignatureType(), datasources[i], datasources[i].isBinary(), docMap);
       
       try
       {
           List<javax.xml.crypto.dsig.Reference> refs = new ArrayList<javax.xml.crypto.dsig.Reference>();
           List<XMLObject> objects = new ArrayList<XMLObject>();
           List<DataObjectFormat> formats = new ArrayList<DataObjectFormat>();

           ReferenceDataDereferencer dereferencer = new ReferenceDataDereferencer();
           // digitNumber is the one-based source position passed to addReference as i, used only
           // for the "DetachedReference" URI suffix; reference numbers follow the reference list
           // instead.
           int digitNumber = 1;
           for (SignableDataSource ds : datasources)
           {               
        	   addReference(ds, digitNumber++, idSuffix, refs, objects, formats, docMap,dereferencer);
           }
           
           // Revocation checking is off for the signature itself; certReqRev is passed only to the
           // timestamp step.
           XAdESSignature sig = createSignature(idSuffix, false, certPath, policy, refs, objects, formats);
           
           // The dereferencer filled by addReference resolves the detached URIs, and "." is the
           // base URI for relative references.
           signAndValidate(sig, ".", key, certPath.getTargetCertificate().getPublicKey(), policy, dereferencer, null);
           
           if (new SignaturePolicyAdapter(policy).isUnsignedPropertyRequired(OidRegistry.timeStampToken))
              SignatureUtil.addSignatureTimeStamp(document, sig, idSuffix, policy, certReqRev, config);
           
       }
       catch (InvalidAlgorithmParameterException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (NoSuchAlgorithmException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (XPathExpressionException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (SAXException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (ParserConfigurationException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       catch (EncoderException e) {throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());}
       catch (DecoderException e) {throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());}
    }
    
    
    /**
     * Konstruuje obiekt z istniejącego dokumentu XML.
     * 
     * @param doc dokument zawierający podpis XAdES
     * @param config parametry podpisu
     */
    public XAdESVerifier(Document doc, SigningProperties config)
    {
        // The document is used as given; nothing is parsed or checked until a method reads it.
        this.config = config;
        this.document = doc;
    }

    /**
     * Konstruuje obiekt z istniejącego dokumentu XML.
     *
     * @param is strumień danych XML dokument zawierający podpis XAdES
     * @param config parametry podpisu
     * @throws CodedException
     */
    public XAdESVerifier(InputStream is, SigningProperties config) throws CodedException
    {
        try
        {
            this.config = config;
            // Parsing is done by SignatureUtil; its exceptions are wrapped as EXTERNAL_EXCEPTION.
            this.document = SignatureUtil.parseSignatureStream(is);
        }
        catch (MarshalException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (SAXException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (ParserConfigurationException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
    }

    /**
     * Wykonuje generyczną kontrasygnaturę do wszystkich podpisów.
     * 
     * @param certPath ściezka certyfikacji użyta do zbudowania kontrasygnatury
     * @param key klucz podpisu kontrasygnatury
     * @param policy polityka XAdES 
     * @param certReqRev flaga aktywująca weryfikację poprawności certyfikatu
     * @throws CodedException generyczna wyjątek aplikacji
     */
    public void countersignAll(
                               CertificationPath certPath, 
                               PrivateKey key,
                               XMLSignaturePolicy policy, 
                               boolean certReqRev) 
    throws CodedException
    {
       try
       {
           // Uses the same list as listSignatures, taken before any change, so countersignatures
           // added by this loop are not countersigned themselves.
           List<XAdESSignature> allSig = SignatureUtil.unmarshalSignatures(document, true);
           // A document with no signature raises UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND before
           // anything is changed.
           if (0 == allSig.size())
              throw new UniXAdESException(ErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
    
           // Each signature gets its own countersignature with its own Id suffix, in list order.
           for (XAdESSignature from : allSig)
              addCountersignature(from, certPath, key, policy, certReqRev);
           
           // The reference-set checks run on the whole document after all countersignatures are
           // added, so on failure the tree already holds the new countersignatures.
           if (!SignatureUtil.verifySignatureListReferences(document))
              throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
           if (!SignatureUtil.verifyCountersignatureReferences(document)) 
              throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
    
       }
       catch (MarshalException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
    }
    
    /**
     * Dodaje generyczną kontrasygnaturę do określonego identyfikatorem podpisu.
     * 
     * @param anyId identyfikator podpisu
     * @param certPath ściezka certyfikacji
     * @param key klucz podpisu kontrasygnatury
     * @param policy polityka podpisu XAdES
     * @param certReqRev flaga walidacji certyfikatu
     * @throws CodedException błąd bezpieczeństwa
     */
    public void countersignById(
                                String anyId, 
                                CertificationPath certPath, 
                                PrivateKey key,
                                XMLSignaturePolicy policy, 
                                boolean certReqRev) 
    throws CodedException
    {
       try
       {
           // The search uses the list listAllSignatures returns, not the one listSignatures
           // returns; no match raises UNI_XADES_SIGNATURE_ID_NOT_FOUND with the requested Id.
           XAdESSignature from = SignatureUtil.findSignatureInList(SignatureUtil.unmarshalSignatures(document, false), anyId);
           if (from == null)
              throw new UniXAdESException(ErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, anyId);
           
           addCountersignature(from, certPath, key, policy, certReqRev);
    
           if (!SignatureUtil.verifySignatureListReferences(document)) 
              throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
           if (!SignatureUtil.verifyCountersignatureReferences(document)) 
              throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
       }
       catch (MarshalException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
       
    }
    
    /**
     * Tworzy dodatkowy podpis o takim samym kształcie jak podpis na dokumencie XML.
     *
     * @param location adres dokumentu używany jako adres bazowy dokumentu XML
     * @param certPath ściezka certyfikacji
     * @param key klucz prywatny
     * @param policy polityka podpisu XAdES
     * @param certReqRev flaga walidacji certyfikatu
     * @param datasources źródła danych
     * @throws IOException w razie problemów z przetwarzaniem strumieni
     * @throws CodedException generyczny wyjątek
     */
    public void addEquivalentSignature(String location,  
                                       CertificationPath certPath,
                                       PrivateKey key, 
                                       XMLSignaturePolicy policy,
                                       boolean certReqRev, 
                                       SignableDataSource... datasources)
    throws IOException, CodedException
    {
        try
        {
            log.debug("Dodawanie podpisu równoważnego");
            
            // One suffix is used for all Ids of the new signature, its references included.
            String idSuffix = generateId();

            // The first signature is the template; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            List<XAdESSignature> signatureList = listSignatures(true);
            
            
            log.debug("Tworzenie mapy źródeł danych");
            // Validates the sources against the template: unique Ids, Ids present in it, and an
            // empty Id only for a single source.
            Map<String, SignableDataSource> datasourceMap = mapDataSourcesById(signatureList.get(0), datasources);
            Map<javax.xml.crypto.dsig.Reference, Map<String, String>> refMap = new HashMap<javax.xml.crypto.dsig.Reference, Map<String, String>>();
            // Also fills refMap with namespace maps for XPath 2.0 references, which the data check
            // and the reference copy below both read.
            URIDereferencer dereferencer = createDetachedDereferencer(signatureList.get(0), refMap, datasourceMap);
            
            log.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi.");
            // The data check runs before anything is added to the tree, so mismatching sources
            // abort with the document unchanged.
            verifyDataSourcesMatchReferences(document, signatureList.get(0), datasourceMap, refMap);


            Map<String, String> oldToNewIdRefMap = new HashMap<String, String>();

            // Reference numbering restarts at 1 because the new suffix already keeps Ids unique.
            List refs = createEquivalentSignatureReferences(signatureList.get(0), idSuffix, 1, refMap, oldToNewIdRefMap, datasources);

            // Of the template's formats only those carrying the signed-file identifier URI set in
            // addReference are kept, re-pointed at the new references through oldToNewIdRefMap.
            List<DataObjectFormat> dataObjectFormats = SignatureUtil.copyDataObjectFormats(signatureList.get(0));
            List<DataObjectFormat> newdataObjectFormats = new ArrayList<DataObjectFormat>();
            for (Iterator<DataObjectFormat> iterator = dataObjectFormats.iterator(); iterator.hasNext();)
            {
               DataObjectFormat dataObjectFormat = iterator.next();

               // A format without an ObjectIdentifier keeps the empty URI and is therefore never
               // copied.
               String uri = "";
               ObjectIdentifier objId = dataObjectFormat.getObjectIdentifier();
               if (null != objId)
                   uri = objId.getIdentifer().getURI();
               
               // kopiuj tylko Signed File Identifier
               if ("http://www.vendor.example/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1".equals(uri))
               {
                      newdataObjectFormats.add(SignatureUtil.copyDataObjectFormat(dataObjectFormat, oldToNewIdRefMap));
               }
            }
            
            // One declaration format is added for each copied reference.
            String declaration = config.getProperty("pl.pelritec.procertum.sign.signer.declaration");
            if (StringUtils.isNotBlank(declaration))
            {
               for (javax.xml.crypto.dsig.Reference ref : (List<javax.xml.crypto.dsig.Reference>)refs)
               {
                  newdataObjectFormats.add(SignatureUtil.createSignersDeclarationFormat(declaration, ref));
               }
            }
                        
            // No Objects are passed: copied references keep their original URIs, so "#Object..."
            // fragments still point at Objects of the template signature.
            XAdESSignature sign = createSignature(idSuffix, false, certPath, policy, refs, null, newdataObjectFormats);

            Element documentRootElement = document.getDocumentElement();
            if (null != documentRootElement )
            {
               // A document whose root is a ds:Signature (from enveloping or detached signing) has
               // no place for a sibling signature, so that root is moved under a new unqualified
               // "Signatures" element.
               if ("http://www.w3.org/2000/09/xmldsig#".equals(documentRootElement.getNamespaceURI()) &&
                   "Signature".equals(documentRootElement.getLocalName()))
               {
                  Element aggregatedSigs = document.createElement("Signatures");
                  // The old root is removed before the new element is appended, because a Document
                  // may hold only one element child.
                  document.removeChild(documentRootElement);
                  aggregatedSigs.appendChild(documentRootElement);
                  document.appendChild(aggregatedSigs);
               }
               documentRootElement = document.getDocumentElement();
            }
                              

            // A null location becomes the working directory; the path is then turned into an
            // absolute file URI used as the signing base URI.
            location = (location == null) ? "." : location;
            signAndValidate(sign, new File(location).toURI().toASCIIString(), key, certPath.getTargetCertificate().getPublicKey(), policy, dereferencer, null);

            // Checks run after signing, so a failure leaves the new signature in the tree; the
            // timestamp is added only after both pass.
            if (!SignatureUtil.verifySignatureListReferences(document)) 
               throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
            if (!SignatureUtil.verifyCountersignatureReferences(document))
               throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
            
            if (new SignaturePolicyAdapter(policy).isUnsignedPropertyRequired(OidRegistry.timeStampToken))
                SignatureUtil.addSignatureTimeStamp(document, sign, idSuffix, policy, certReqRev, config);
            

        }
        catch (InvalidAlgorithmParameterException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (NoSuchAlgorithmException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (XPathExpressionException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (SAXException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (ParserConfigurationException e) { throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
    }

    /**
     * Testuje zgodność danych/źródłe z danymi podpisanymi istniejacym podpisem.
     * 
     *
     * @param datasources dane do zweryfikowania
     * @throws IOException w razie problemów z przetwarzaniem strumieni
     * @throws CodedException generyczny wyjątek
     */
    public void verifyAgainstDataSources(SignableDataSource... datasources) throws IOException, CodedException
    {
        log.debug("Testowanie zgodności przekazanych danych z danymi podpisanymi istniejącym podpisem");
        
        // With no sources the method returns without reading the document.
        if (datasources.length > 0)
        {
           log.debug("Przekazano źródła danych");
           
           // Only the first signature is checked.
           XAdESSignature signature = listSignatures(true).get(0);

           log.debug("Rozpoczęcie testowania zgodności danych i podpisu id: {}", signature.getId());
           
           
           int dataSourceIndex = 0;

           log.debug("Rozpoczęcie testowania referencji podpisu");
           List referenceList = SignatureUtil.listSignatureReferences(signature);

           for (Iterator i = referenceList.iterator(); i.hasNext();)
           {
               javax.xml.crypto.dsig.Reference Reference = (javax.xml.crypto.dsig.Reference)i.next();
               
               log.debug("Rozpoczęcie testowania referencji id: {}", Reference.getId());
               
               // Sources are consumed in order and the loop stops when they run out, so references
               // beyond the last source are not checked.
               if (dataSourceIndex >= datasources.length)
               {
            	   	log.debug("Wszystkie źródła danych zostały przetworzone");
                    break;
               }
 
               // References with no Type, the Object Type or the enveloped-signature Type take the
               // next source; for references R1 untyped, SignedProperties, R2 of Object Type and
               // sources a, b, R1 is checked against a and R2 against b.
               if (Reference.getType() != null && !Reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object") && !Reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))
               {                   
                   log.debug("Referencja jest typu: {} nie bedzie testowana", Reference.getType());
                   continue;
               }
               
               log.debug("Referencja nie ma określonego typu lub jest typu Enveloped");
               
               // No extra namespace map is passed, so only the document's prefixes and those found
               // while dereferencing are used.
               if (!verifyReferenceData(Reference, document, datasources[dataSourceIndex].getInputStream(), null))
               {
            	   log.debug("Przekazane dane nie są danymi podpisanymi istniejącym podpisem");
                   throw new UniXAdESException(ErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
               }
               ++dataSourceIndex;
           }
           
           log.debug("Przekazane dane są danymi podpisanymi istniejącym podpisem");
           
        }
        else
        {
        	log.debug("Nie przekazano źródeł danych");
        }
    }

    /**
     * Wyszukanie podpisów XAdES w dokumencie zgodnie z ich kolejnościa
     * w dokumencie. 
     * 
     * @param transformPure parametr nieużywany
     * @return lista podpisów znajdowanych dokumencie
     * @throws CodedException generyczny wyjątek bezpieczeństwa
     */
    public List<XAdESSignature> listSignatures(boolean transformPure) throws CodedException
    {
        try
        {
			// transformPure is not read; true is always passed to SignatureUtil.
			return SignatureUtil.unmarshalSignatures(document, true);
		}
		catch (MarshalException e)
		{
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
    }

    public List<XAdESSignature> listAllSignatures() throws CodedException
    {
        try
        {
			// Passes false to SignatureUtil, which is the only difference from listSignatures.
			return SignatureUtil.unmarshalSignatures(document, false);
		}
		catch (MarshalException e)
		{
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
    }

    /**
     * Zwraca XMLObject z podpisu.
     *
     * @param id id obiektu w podpisie
     * @return XMLObject
     * @throws CodedException
     */
    public XMLObject getXMLObject(String id) throws CodedException
    {
        // The id is passed to SignatureUtil unchanged; extractSignedData passes a reference URI
        // that includes the leading "#".
        return SignatureUtil.findXMLObject(document, id);
    }

    /**
     * Wyodrębnienie dokumentu XML podpisanego w inkluzywnym bloku <code>XMLObject </code>. W przypadku
     * podpisywania podpisem o typie enveloping dokument podpisywany znajduje się w obiekcie
     * <code>XMLObject </code>
     * 
     * @param output standaryzowany strumień danych binarnych, niezamykany
     * @throws IOException jeśli nie można odczytać danych lub zapisać danych
     * @throws CodedException
     */
    public void extractSignedData(OutputStream output) throws IOException, CodedException
    {
        // Only the first signature is read, and it must have at least one reference.
        List<XAdESSignature> signatures = listSignatures(true);
        if (signatures.size() == 0) throw new IllegalArgumentException("Signature does not contain any Signature element");

        List signedInfoReferences =  signatures.get(0).getSignedInfo().getReferences();

        if ( null  == signedInfoReferences ||  signedInfoReferences.size() == 0) throw new IllegalArgumentException("Signature does not contain any reference");

        javax.xml.crypto.dsig.Reference in = null;
        for (Iterator i =  signedInfoReferences.iterator(); i.hasNext();)
        {
            javax.xml.crypto.dsig.Reference signedInfoRef =  (javax.xml.crypto.dsig.Reference)i.next();
            // Typed references other than the Object Type are ignored; the rest must use a "#"
            // fragment, and an empty URI, a null URI, an external URI or a second fragment
            // reference each throw IllegalArgumentException.
            if (null != signedInfoRef.getType() && !signedInfoRef.getType().equals("http://www.w3.org/2000/09/xmldsig#Object")) continue;
            if (null == signedInfoRef.getURI()) throw new IllegalArgumentException("Reference must not contain unspecified URI");
            if (signedInfoRef.getURI().equals("")) throw new IllegalArgumentException("Signature must not contain reference of type: ENVELOPED");
            if (signedInfoRef.getURI().startsWith("#"))
            {
                if (null != in) throw new IllegalArgumentException("Signature must not contain more than one references to internal XMLObject element");
                in = signedInfoRef;
                continue;
            }
            throw new IllegalArgumentException("Signature must not contain reference to DETACHED data");
        }
        if (null == in) throw new IllegalArgumentException("Signature does not contain any reference to internal XMLObject element");

        // The reference URI, with its "#", locates the XMLObject; the cast below requires the
        // DOM-backed implementation.
        XMLObject object = SignatureUtil.findXMLObject(document, in.getURI());
        if (null == object) throw new IllegalArgumentException("Can not find XMLObject element");

        Node objectContextNode;
        Node objectFirstChild;

        try
        {
            objectContextNode = ((DOMStructure)object).getNode();
            // An Object with no element children holds text: base64-encoded text is decoded to the
            // output, other text is written in the document's XML encoding; Objects with elements
            // are serialized node by node.
            if (!DomUtils.hasElementNodes(objectContextNode))
            {
                String encoding = ((Element)objectContextNode).getAttribute("Encoding");
                
                objectFirstChild = objectContextNode.getFirstChild();
                String data = null;
                if (null != objectFirstChild)
                {
                    data =  objectFirstChild.getTextContent();
                }
                if (null == data)
                {
                    // Empty content is only logged; base64 decoding is then skipped while the
                    // non-base64 branch still calls IOUtils.write.
                    log.warn("Wypakowane z podpisu dane są puste");
                }
                    
                if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding))
                {  
                    if (data != null)
                       Base64Codec.decode(data, output);
                }
                else 
                {
                    // The text is written in the document's declared XML encoding.
                    IOUtils.write(data, output, document.getXmlEncoding());
                }
            }
            else
            {
                // XML content is serialized from the Object's child nodes; output is not closed.
                DomUtils.serializeNodeListToStream(objectContextNode.getChildNodes(), output);
            }
        }
        catch (TransformerException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Wyodrębnienie danych podpisanych wskazaną sygnaturą.
     * 
     * @param anyId id sygnatury gdzie szukać danych
     * @param output strumień wyjściowy
     * @throws IOException
     * @throws CodedException generyczny wyjątek aplikacji
     */
    public void extractSignedDataById(String anyId, String prefix, OutputStream output) throws IOException, CodedException
    {
        List<XAdESSignature> signatures = listSignatures(true);
        if (signatures.size() == 0)
            throw new IllegalArgumentException("Signature does not contain any Signature element");

        XAdESSignature sig = null;
        for (XAdESSignature actual : signatures)
        {
            // The signature is searched by Id among listSignatures; a missing match throws
            // IllegalArgumentException.
            if (anyId.equals(actual.getId()))
            {
                sig = actual;
                break;
            }
        }
        if (null == sig)
            throw new IllegalArgumentException("Signature does not contain required Signature element");
        
        // The prefix is passed on unchanged; verifyDataSourcesMatchReferences passes a reference
        // Id in this position.
        SignatureUtil.writeSignedObjectContent(document, sig, prefix, output);
    }

    /**
     * Wyodrębnienie danych podpisanych w blokach <code>XMLObject </code> wskazanej sygnatury. W przypadku
     * podpisywania podpisem o typie enveloping dokument podpisywany znajduje się w obiekcie
     * <code>XMLObject </code>
     * 
     * @param anyId id sygnatury gdzie szukać danych
     * @throws IOException
     * @throws CodedException generyczny wyjątek aplikacji
     */
    public List<InputStream> getSignedDataStreams(String anyId) throws IOException, CodedException
    {
        List<InputStream> signedData = new ArrayList<InputStream>();

        List<XAdESSignature> signatures = listSignatures(true);
        if (signatures.size() == 0)
            throw new IllegalArgumentException("Signature does not contain any Signature element");

        XAdESSignature sig = null;
        for (XAdESSignature actual : signatures)
        {
            if (anyId.equals(actual.getId()))
            {
                sig = actual;
                break;
            }
        }
        
        if (null == sig)
            throw new IllegalArgumentException("Signature does not contain required Signature element");
        
        // Unlike extractSignedData, this method skips references it cannot use instead of
        // throwing: null, empty and external URIs and fragments without a matching Object.
        List references = sig.getSignedInfo().getReferences();
        for (Iterator iterator = references.iterator(); iterator.hasNext();)
        {
            javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) iterator.next();
            String refUri = ref.getURI();
            if ( null   == refUri  )      continue;
            if ( ""     .equals(refUri) ) continue;
            if (!refUri.startsWith("#"))  continue;
            
            XMLObject xmlObject;
            
            xmlObject = SignatureUtil.findXMLObject(document, refUri);
            if (null == xmlObject) continue;
                    
            Node objectContextNode  = null;
           
                
            try 
            {
            
              objectContextNode = ((DOMStructure)xmlObject).getNode();
            
              // Text-only Objects yield either the base64-decoded bytes or the text in the
              // document's encoding; each result is a separate in-memory stream in reference
              // order.
              if (!DomUtils.hasElementNodes(objectContextNode))
              {
                  Element el = (Element)objectContextNode;
                  String encoding = el.getAttribute("Encoding");
                  if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding))
                  {  
                       signedData.add(new ByteArrayInputStream(Base64Codec.decode(objectContextNode.getFirstChild().getTextContent())));
                       continue;
                  }
                  ByteArrayOutputStream output = new ByteArrayOutputStream();
                  String data = objectContextNode.getFirstChild().getTextContent();
                  IOUtils.write(data, output, document.getXmlEncoding());
                  signedData.add(new ByteArrayInputStream(output.toByteArray()));
                  continue;
               }
               // Objects with elements are serialized into a buffer, so the returned stream does
               // not depend on the DOM afterwards.
               NodeList childs = objectContextNode.getChildNodes();
               ByteArrayOutputStream output = new ByteArrayOutputStream();
               DomUtils.serializeNodeListToStream(childs, output);
               signedData.add(new ByteArrayInputStream(output.toByteArray()));
            }
            catch (TransformerException e)
            {
               throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
            }
        }
        return signedData;
    }
   

    
    /**
     * Pobiera dane odpowiedzi OCSP z sygnatury.
     * 
     * @return lista odpowiedzi OCSP wykorzystywanych w podpisach
     * @throws CodedException
     */
    public List<byte[]> getOcspResponses() throws CodedException
    {
        List<byte[]> ocspDataList = new ArrayList<byte[]>();
        
        // Covers the list listAllSignatures returns; signatures with no revocation values, or
        // revocation values with no OCSP entries, add nothing, so the result can be empty.
        for(XAdESSignature sig : listAllSignatures() )
        {
           List<RevocationValues> revVal = SignatureUtil.getUnsignedPropertyValues(sig, OidRegistry.id_aa_ets_revocationValues);
           
           if (null == revVal) // no revocation values in unsigned properties
              continue;

           for(RevocationValues rv : revVal)
           {
              List<EncapsulatedOCSPValue> eov = rv.getOCSPValues();
              
              if (null == eov) // no OCSP in revocation values
                 continue;
              
              // Each encapsulated OCSP response is added as the raw bytes returned by the library,
              // in document order.
              for (EncapsulatedOCSPValue v : eov)               
                 ocspDataList.add(v.getOCSPResponse());
           }
        }
        return ocspDataList;
    }
    
    public void writeDocument(OutputStream out) throws CodedException
    {
        try
        {
            // Serialization is done by SignatureUtil; configuration and transformer exceptions are
            // wrapped as EXTERNAL_EXCEPTION.
            SignatureUtil.writeSignatureDocument(this.document, out);
        }
        catch (ParserConfigurationException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (TransformerException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }
    
    /**
     * Wraps a library transform and forwards every call to it, while each transform call passes
     * through the preProcess and postProcess hooks, both identity here; the reference builders
     * subclass it to reject empty XPath 2.0 results.
     */
    private static class DelegatingTransform extends TransformImpl
    {
        
        
        /**
         * The constructor casts to TransformImpl, so only IAIK transform objects can be wrapped;
         * any other implementation fails with ClassCastException.
         */
        private TransformImpl delegate;
        
        protected Data preProcess(Data data)
        {
            return data;
        }

        protected Data postProcess(Data data) throws TransformException
        {
            return data;
        }
        
        public DelegatingTransform(Transform delegate)
        {
            // The superclass is built with no algorithm of its own; getAlgorithm, marshal and the
            // other methods forward to the delegate, so the wrapper reports and marshals exactly
            // as the wrapped transform.
            super();
            this.delegate = (TransformImpl)delegate;
        }
        
        public AlgorithmParameterSpec getParameterSpec()
        {
            return delegate.getParameterSpec();
        }
        
        /**
         * Both transform overloads follow the same sequence, preProcess, delegate, then
         * postProcess, so an override throwing in postProcess stops the reference during signing
         * or validation.
         */
        public Data transform(Data data, XMLCryptoContext xmlCryptoContext, OutputStream os) throws TransformException
        {
            data = preProcess(data);
            data = delegate.transform(data, xmlCryptoContext, os);
            return postProcess(data);
        }
        
        public Data transform(Data data, XMLCryptoContext xmlCryptoContext) throws TransformException
        {
            data = preProcess(data);
            data = delegate.transform(data, xmlCryptoContext);
            return postProcess(data);
        }
        
        public String getAlgorithm()
        {
            return delegate.getAlgorithm();
        }
        
        public boolean isFeatureSupported(String feature)
        {
            return delegate.isFeatureSupported(feature);
        }
        
        public String getLocalName()
        {
            return delegate.getLocalName();
        }
        
        public String getNamespace()
        {
            return delegate.getNamespace();
        }
        
        public TransformService getTransformService()
        {
            return delegate.getTransformService();
        }
        
        /**
         * Marshalling forwards to the delegate, so the written Transform element is the delegate's
         * and the wrapper leaves no trace in the signature.
         */
        public Node marshal(DOMCryptoContext domCryptoContext, Node node, Node node1)
        throws MarshalException
        {
            return delegate.marshal(domCryptoContext, node, node1);
        }
        
        public String toString()
        {
            return delegate.toString();
        }
    }
}
