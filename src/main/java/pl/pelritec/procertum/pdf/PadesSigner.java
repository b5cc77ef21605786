/*
 * Signs PDF documents with PAdES signatures, checks existing signatures, lists their details and
 * adds document time stamps. It uses iText (com.lowagie) to handle the PDF and IAIK CMS to parse
 * and check the embedded signature data. Signing runs from the public sign methods through a
 * certificate check into signDocument. That method reserves space in a signature field, builds a
 * CMS over the signed byte ranges and writes it into the reserved space. Verification runs from
 * the verify methods into verifyDocument, which checks each signature through
 * verifySignatureStream and may append validation data or a document time stamp. Settings come
 * from lazily created signing and verification property objects, and the timeStampRequested flag
 * is shared between verifyDocument and the propertyChange callback.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfSignatureChanges;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.lowagie.text.pdf.PdfChangedObject;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.utils.ESSUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.signing.SignatureFormat;
import pl.pelritec.procertum.signing.SignatureService;
import pl.pelritec.procertum.signing.SignatureServiceFactory;
import pl.pelritec.procertum.signing.TaggingMode;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.signature.ValidationPolicyChecker;
import pl.pelritec.signature.ValidationData;

/**
 * The class is its own listener: verifySignatureStream registers this instance on each
 * PadesLtvSigner, so propertyChange can set timeStampRequested while a verification is running.
 */
class PadesSigner implements PropertyChangeListener, PdfSigner {

    private static final Logger log = LoggerFactory.getLogger(PadesSigner.class);
    
    /* Wersja dokumentu PDF (1.2, 1.3 itd.) - domyślnie jest pozostawiana wersja oryginalna dokumentu */
    private char pdfVersion = '\0';
    
    /**
     * Signing settings read by almost every signing helper; getSignProperties creates them on
     * first use if none were set. setCommitmentType and getSignerDeclaration read this field
     * directly. In signDocument they run after getDigestAlgorithm has already called
     * getSignProperties, so the field is filled by then.
     */
    private SigningProperties signProperties;
    /**
     * Policy bytes handed unchanged to SignatureService in the non-Basic signing branch; nothing
     * else in this class reads them.
     */
    private byte[] signaturePolicy;
    /**
     * Verification settings, passed to PadesLtvSigner and to the time stamp client used when a
     * verification requests a document time stamp.
     */
    private VerificationProperties verifyProperties;
    
    /**
     * Czy podczas weryfikacji zgłoszono potrzebę dodania znacznika czasu dokumentu?
     */
    private boolean timeStampRequested;
    /**
     * Informacje o obiektach zmienionych w dokumencie PDF
     * Lista zmienionych obiektów uwzględnia w szczególności informacje o pozycji
     * z podpisem
     */
    private List<PdfChangedObject> changedObjects;

    /**
     * Tworzy obiekt instancji klasy {@link PdfSigner} 
     * z domyslnymi parametrami podpisu
     */
    PadesSigner() {
        // wymaga obecności właściwej biblioteki iText w classpath
        try {
            // Fails at construction with a RuntimeException wrapping ClassNotFoundException when
            // the com.lowagie iText classes are not on the classpath, instead of failing later
            // partway through a document.
            Class.forName("com.lowagie.text.Document");
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Sygnuje dokument podanym certyfikatem i kluczem prywatnym (zgodnie z PADES)
     * @param in - strumien z dokumentem PDF do podpisania (MUSI rozpoczynać się od sekwencji znaków "%PDF")
     * @param cert - certyfikat podpisującego
     * @param privateKey - klucz prywatny podpisującego
     * @param out - strumień wyjściowy z podpisanym dokumentem PDF
     * @throws PdfException - w sytuacji zaistnienia błędu związanego z podpisaniem dokumentu
     * @throws IllegalArgumentException - jeśli podano niedozwolony argument
     */
    @Override
    public void sign(InputStream in, X509Certificate cert, PrivateKey privateKey, OutputStream out) throws PdfException {
        
        // Null arguments and non-signing certificates are rejected before the stream is read.
        // addSignature=false makes signDocument refuse documents that already carry signatures.
        checkSignCertificate(in, cert, privateKey, out);
        signDocument(in, cert, privateKey, out, false, false);
    }

    /**
     * Sygnuje dokument podanym kwalifikowanym certyfikatem i kluczem prywatnym (zgodnie z PADES)
     * @param in - strumien z dokumentem PDF do podpisania (MUSI rozpoczynać się od sekwencji znaków "%PDF")
     * @param cert - certyfikat podpisującego
     * @param privateKey - klucz prywatny podpisującego
     * @param out - strumień wyjściowy z podpisanym dokumentem PDF
     * @throws PdfException - w sytuacji zaistnienia błędu związanego z podpisaniem dokumentu
     * @throws IllegalArgumentException - jeśli podano niedozwolony argument
     */
    @Override
    public void signQualified(InputStream in, X509Certificate cert, PrivateKey privateKey, OutputStream out) throws PdfException {
        
        // The qualified pre-check throws PdfException with CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
        // not the IllegalArgumentException that checkSignCertificate uses.
        checkQualifiedCertificate(in, cert, privateKey, out);
        signDocument(in, cert, privateKey, out, false, true);
    }

    /**
     * Dopisuje podpis do dokumentu PDF (zgodnie z PADES)
     * @param in - strumień wejściowy z dokumentem PDF do podpisania (MUSI rozpoczynać się od sekwencji znaków "%PDF")
     * @param cert - certyfikat podpisującego
     * @param privateKey - klucz prywatny podpisującego
     * @param out - strumień wyjściowy z podpisanym dokumentem PDF
     * @throws PdfException - w sytuacji zaistnienia błędu związanego z podpisaniem dokumentu
     * @throws IllegalArgumentException - jeśli podano niedozwolony argument
     */
    @Override
    public void addSign(InputStream in, X509Certificate cert, PrivateKey privateKey, OutputStream out) throws PdfException {
        
        checkSignCertificate(in, cert, privateKey, out);
        // addSignature=true opens the stamper in append mode, so earlier signed revisions keep
        // their bytes.
        signDocument(in, cert, privateKey, out, true, false);
    }

    /**
     * Dopisuje kwalifikowany podpis do dokumentu PDF (zgodnie z PADES)
     * @param in - strumień wejściowy z dokumentem PDF do podpisania (MUSI rozpoczynać się od sekwencji znaków "%PDF")
     * @param cert - certyfikat podpisującego
     * @param privateKey - klucz prywatny podpisującego
     * @param out - strumień wyjściowy z podpisanym dokumentem PDF
     * @throws PdfException - w sytuacji zaistnienia błędu związanego z podpisaniem dokumentu
     * @throws IllegalArgumentException - jeśli podano niedozwolony argument
     */
    @Override
    public void addSignQualified(InputStream in, X509Certificate cert, PrivateKey privateKey, OutputStream out) throws PdfException {
        
        checkQualifiedCertificate(in, cert, privateKey, out);
        signDocument(in, cert, privateKey, out, true, true);
    }
    
    /**
     * Steps: resolve the chain, open the document, open a signature stamper and set up the
     * appearance. Then reserve room for /Contents with preClose, build the CMS over the range
     * stream, and pad it and write it with close. The order matters: the range stream only
     * reflects the final byte ranges after preClose, and close needs content that fits the
     * reserved size. useQualifiedSigning only changes the non-Basic branch. The Basic branch
     * relies on the caller's pre-check alone.
     */
    protected void signDocument(InputStream in, X509Certificate cert, PrivateKey key, OutputStream out, 
            boolean addSignature, boolean useQualifiedSigning) throws PdfException {
        
        // Called first. It also makes getSignProperties create default properties if none were
        // set, and the later direct reads of the signProperties field depend on that.
        String digestAlgorithm = getDigestAlgorithm();
        PdfName filterType = PdfSignatureAppearance.WINCER_SIGNED;

        // Both stay null in this method, so the Basic signature carries no CRLs and no OCSP
        // response.
        CRL[] crlList = null;
        byte[] ocspBytes = null;
        try {

            // Full certification path from the certificate store. The array is passed to both the
            // appearance and PdfPKCS7, so the issuer certificates go into the signature.
            Certificate[] chain = pl.pelritec.procertum.certificatestore.CertificateStoreFactory
                    .getInstance().getCertificationPath(cert).getPath()
                    .toArray(new Certificate[0]);

            byte[] ownerPassword = getOwnerPassword();
            byte[] userPassword = getUserPassword();
            
            PdfReader readedPdf;
            // The owner password takes precedence for opening the document. The user password is
            // used only when no owner password is set. With neither, the document is opened
            // without a password.
            if (null != ownerPassword) {
            	readedPdf = new PdfReader(in, ownerPassword);
            } else if (null != userPassword) {
            	readedPdf = new PdfReader(in, userPassword);
            } else {
            	readedPdf = new PdfReader(in);
            }
            
            if (!addSignature) {
                // A non-append signature rewrites the whole file, which would invalidate
                // signatures already present. Any signed field therefore makes the caller use
                // addSign instead.
                if (readedPdf.getAcroFields().getSignedFieldNames().size() > 0) {
                    throw new IllegalArgumentException("Can't sign signed PDF with sign() method. Please use addSign() method.");
                }
            }
            
            // The last argument selects append mode; pdfVersion '\0' keeps the source version.
            PdfStamper stamper = PdfStamper.createSignature(readedPdf, out, pdfVersion, null, addSignature);
            // Encryption is set again only when the file is rewritten, not appended. With
            // ownerPassword null the user password fills both slots, e.g. user password "u" alone
            // gives user and owner password "u".
            if ((!addSignature) && (null != userPassword || null != ownerPassword)) {
            	if (null == ownerPassword) {
            		stamper.setEncryption(userPassword, userPassword, 1, true);
            	} else {
            		stamper.setEncryption(userPassword, ownerPassword, 1, true);
            	}
            }
            
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            // The sign date is captured once here and copied into the signature dictionary below,
            // so the appearance and the dictionary agree.
            appearance.setSignDate(Calendar.getInstance());

            // Embedded Times-Roman with the Cp1250 code page, so Central European characters in
            // the layer 2 text can be rendered.
            BaseFont baseFont = BaseFont
                    .createFont("Times-Roman", "Cp1250", true);
            Font layer2 = new Font(baseFont);
            appearance.setLayer2Font(layer2);

            // WINCER_SIGNED becomes the /Filter of both the crypto set here and the custom
            // dictionary built below.
            appearance.setCrypto(key, chain, crlList, filterType);

            appearance.setReason(getSignerDeclaration());
            appearance.setLocation(getSignatureLocation());

            if (isVisibleSignature()) {
                applyVisibleSignature(appearance);
            }
            
            // Only "Basic" (any case) selects the iText PKCS#7 path, and it is also the default
            // when the property is absent. Every other value, not only one named profile, selects
            // the ETSI CAdES path.
            String conformanceLevel = getSignProperties().getProperty("pl.pelritec.procertum.pdf.pades.profile", "Basic");
            
            PdfSignature dic = null;
            
            if (conformanceLevel.equalsIgnoreCase("Basic")) {
                // Basic profile: subfilter adbe.pkcs7.detached, with the CMS built by iText's
                // PdfPKCS7.
                dic = new PdfSignature(filterType, PdfName.ADBE_PKCS7_DETACHED);
            } else {
                // Non-Basic profile: subfilter ETSI.CAdES.detached, with the CMS produced by
                // SignatureService.
                dic = new PdfSignature(filterType, PdfSignatureTypes.ETSI_CADES_DETACHED);
            }
            
            dic.setReason(appearance.getReason());
            dic.setLocation(appearance.getLocation());
            dic.setDate(new PdfDate(appearance.getSignDate()));

            // This dictionary replaces the one iText would derive from setCrypto, which is why
            // reason, location and date are copied into it explicitly above.
            appearance.setCryptoDictionary(dic);

            // Budget of 15000 bytes for the DER-encoded CMS. /Contents is written as a hex string,
            // two digits per byte plus the two angle brackets, so 15000*2+2 = 30002 characters are
            // reserved.
            int contentEstimated = 15000;
            HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
            exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));

            // After preClose every byte of the output except /Contents is fixed. The range stream
            // and the digest are only meaningful from here on.
            appearance.preClose(exc);
            
            byte[] encodedSig = null;
            
            if (conformanceLevel.equalsIgnoreCase("Basic")) {
                // Uses the same digest algorithm name as computeDigest below, so the digest passed
                // into the attributes is computed with the algorithm the PKCS#7 object declares.
                PdfPKCS7 pk7 = new PdfPKCS7(key, chain, crlList, digestAlgorithm, null, false);
                // Leaves pk7 unchanged when the commitment property is missing or unknown.
                setCommitmentType(pk7);
                byte[] documentDigest = computeDigest(appearance, digestAlgorithm);
                
                Calendar cal = Calendar.getInstance();

                // tsp stays null unless pdf.signature.use.timestamp is "true". A null provider is
                // passed through to getEncodedPKCS7.
                TimeStampTokenProvider tsp = null;
                if (isTimestampEnabled()) {
                    log.debug("Using timestamp");
                    tsp = new TimeStampTokenProvider(getSignProperties());
                }

                // getEncodedPKCS7 below receives the same documentDigest, cal and ocspBytes, so
                // the attributes it encodes match the bytes signed on the next line.
                byte[] authenticatedAttributesBytes = pk7.getAuthenticatedAttributeBytes(documentDigest, cal, ocspBytes);

                // Feeds the DER-encoded authenticated attributes into the private-key signature
                // held by pk7.
                pk7.update(authenticatedAttributesBytes, 0, authenticatedAttributesBytes.length);

                encodedSig = pk7.getEncodedPKCS7(documentDigest, cal, tsp, ocspBytes);
                
                // weryfikacja
                SignedData sd = new SignedData(DerCoder.decode(encodedSig));
                // Re-reads the signed ranges and checks the new CMS with IAIK against the signing
                // certificate. A failing check throws, and the final catch turns it into
                // PdfException before close is reached.
                InputStream dataRangeStream = appearance.getRangeStream();
                sd.setInputStream(dataRangeStream);
                sd.verify(ESSUtil.convertCertificate(cert));
            } else {

                SignatureService srv = SignatureServiceFactory.getInstance();
                // The service gets a new SigningProperties object filled by putAll, so it cannot
                // replace this signer's properties object. The entries themselves are shared.
                SigningProperties props = new SigningProperties();
                props.putAll(getSignProperties());
                srv.setSignProperties(props);
                srv.setSignaturePolicy(getSignaturePolicy());
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                if(useQualifiedSigning) {
                    // Each branch takes its own range stream from the appearance;
                    // TaggingMode.EXPLICIT is passed in both.
                    srv.signQualified(appearance.getRangeStream(), cert, key, TaggingMode.EXPLICIT, os);
                } else {
                    srv.sign(appearance.getRangeStream(), cert, key, TaggingMode.EXPLICIT, os);
                }
                encodedSig = os.toByteArray();
            }
            
            // Signatures longer than contentEstimated bytes are rejected here with a generic
            // exception, which the final catch wraps into PdfException.
            if (contentEstimated < encodedSig.length) {
                throw new Exception("Not enough space");
            }

            // A zero-filled buffer of exactly contentEstimated bytes keeps the hex string at the
            // reserved length, e.g. a 9000-byte CMS followed by 6000 zero bytes gives 30000 hex
            // digits.
            byte[] paddedSig = new byte[contentEstimated];
            System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

            PdfDictionary dicU = new PdfDictionary();
            // Hex writing matches the hex-sized reservation made in preClose.
            dicU.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
            appearance.close(dicU);
            return;
        } catch (com.lowagie.text.exceptions.InvalidPdfException e) {
            // Unparseable documents surface as IllegalArgumentException, like the other argument
            // errors, and not as PdfException.
            throw new IllegalArgumentException("Unsupported PDF file", e);
        } catch (com.lowagie.text.exceptions.BadPasswordException e) {
            // A wrong or missing password maps to UNI_PDF_DOCUMENT_IS_PROTECTED.
            throw new PdfException(e, ErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED);
        } catch (ExceptionConverter e2) {
        	// ExceptionConverter is unwrapped up to two levels. For example,
        	// converter(converter(IOException)) becomes PdfException(IOException), and
        	// converter(DocumentException) becomes PdfException(DocumentException).
        	Exception internalException = e2.getException();
        	if (internalException instanceof com.lowagie.text.ExceptionConverter) {
        		com.lowagie.text.ExceptionConverter protectedEx = (com.lowagie.text.ExceptionConverter) internalException;
        		throw new PdfException(protectedEx.getException());
        	} else {
        		throw new PdfException(internalException);
        	}
    	} catch (IllegalArgumentException iae) {
            // Rethrown unwrapped, so the already-signed refusal and the invalid digest-name error
            // from getDigestAlgorithm reach the caller as they are.
            throw iae;
    	} catch (Exception e) {
            // Everything else is wrapped in PdfException, including "Not enough space" and failed
            // IAIK self-verification.
            throw new PdfException(e);
        }
    }
    
    /**
     * Maps the commitmentTypeIndication property to a BouncyCastle commitment OID. Names must
     * match exactly and case-sensitively, e.g. "PROOF_OF_ORIGIN" gives proofOfOrigin, while
     * "proof_of_origin" or an absent property sets nothing.
     */
    private void setCommitmentType(PdfPKCS7 pk7) {
        String value = signProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
        org.bouncycastle.asn1.ASN1ObjectIdentifier type = null;
        if ("PROOF_OF_APPROVAL".equals(value)) {
            type = org.bouncycastle.asn1.esf.CommitmentTypeIdentifier.proofOfApproval;
        }
        if ("PROOF_OF_CREATION".equals(value)) {
            type = org.bouncycastle.asn1.esf.CommitmentTypeIdentifier.proofOfCreation;
        }
        if ("PROOF_OF_DELIVERY".equals(value)) {
            type = org.bouncycastle.asn1.esf.CommitmentTypeIdentifier.proofOfDelivery;
        }
        if ("PROOF_OF_ORIGIN".equals(value)) {
            type = org.bouncycastle.asn1.esf.CommitmentTypeIdentifier.proofOfOrigin;
        }
        if ("PROOF_OF_RECEIPT".equals(value)) {
            type = org.bouncycastle.asn1.esf.CommitmentTypeIdentifier.proofOfReceipt;
        }
        if ("PROOF_OF_SENDER".equals(value)) {
            type = org.bouncycastle.asn1.esf.CommitmentTypeIdentifier.proofOfSender;
        }
        if (type != null) {
            com.lowagie.text.pdf.PdfPKCS7Commitments.setCommitmentTypeIndication(pk7, type);
        }
    }

    /**
     * The field name gets a random UUID suffix, so each visible signature creates a new field
     * distinct from any existing one. Placement comes from getSignatureRectangle and
     * getSignaturePageNo.
     */
    protected void applyVisibleSignature(PdfSignatureAppearance appearance) {
        appearance.setVisibleSignature(getSignatureRectangle(), getSignaturePageNo(), "Signature-"
                + UUID.randomUUID().toString());
        applyGraphic(appearance);
    }
    
    /**
     * When no image can be loaded the default appearance stays untouched. When an image is
     * present, the Acrobat 6 layers are enabled and the image is set as the signature graphic.
     */
    protected void applyGraphic(PdfSignatureAppearance sap) {
        Image img = loadSignatureImage();
        if (img == null) {
            return;
        }
        sap.setAcro6Layers(true);
        // The info-text setting only takes effect together with an image, because the method
        // returns early when there is none.
        if (!isInfoTextVisible()) {
        	sap.setLayer2Text("");
        }
        sap.setSignatureGraphic(img);
        sap.setRender(2);
    }
    
    private boolean isInfoTextVisible() {
		// BooleanUtils.toBoolean accepts "true", "yes" and "on" in any case, and the default
		// "true" keeps the text visible. This is looser than getBooleanPropertyValue, which
		// accepts only "true".
		return BooleanUtils.toBoolean(getSignProperties().getProperty("pl.pelritec.procertum.pdf.signatureInfoTextVisible", "true"));
	}

	/**
	 * Accepts a String (passed to Image.getInstance(String)), a URL or a byte array. Any other
	 * type returns null without a log entry. Load errors log a warning and return null, so signing
	 * continues without a graphic.
	 */
	protected Image loadSignatureImage() {
        Object imageObj = getSignProperties().get("pdf.signature.image");
        Image img = null;
        if (imageObj == null) {
            return null;
        }
        try {
            if (imageObj instanceof String) {
                img = Image.getInstance((String) imageObj);
            } else if (imageObj instanceof URL) {
                img = Image.getInstance((URL) imageObj);
            } else if (imageObj instanceof byte[]) {
                img = Image.getInstance((byte[]) imageObj);
            }
        } catch (Exception e) {
            log.warn("Nie mo\u017cna za\u0142adowa\u0107 grafiki do wy\u015bwietlenia w polu wizualizacji podpisu", e);
            return null;
        }
        return img;
    }

    /**
     * The default is page 1. Strings are parsed, and Numbers are truncated with intValue. For
     * example, "3" gives 3 and 2.9 gives 2. "x" logs a warning and keeps 1. "0" and -4 are reset
     * to 1 with a second warning. An absent property gives 1 silently. The page is not checked
     * against the document's page count here.
     */
    protected int getSignaturePageNo() {
        Object pageNoObj = getSignProperties().get("pdf.signature.page.no");
        
        Integer pageNo = 1;
        if(pageNoObj != null) {
            boolean warnOnDefault = true;
            if( pageNoObj instanceof String) {
                try {
                    pageNo = Integer.parseInt((String)pageNoObj);
                } catch(NumberFormatException nfe) {
                    log.warn("Niepoprawna warto\u015b\u0107 parametru pdf.signature.page.no. Oczekiwano warto\u015bci liczbowej, a otrzymano inn\u0105. Przekazana warto\u015b\u0107: " + pageNoObj);
                }
            } else if(pageNoObj instanceof Number) {
                pageNo = ((Number)pageNoObj).intValue();
            } else {
                log.warn("Niepoprawna warto\u015b\u0107 parametru pdf.signature.page.no. Oczekiwano warto\u015bci liczbowej, a otrzymano inn\u0105. Przekazana warto\u015b\u0107: " + pageNoObj);
            }
            if(pageNo == null || pageNo <= 0) {
                pageNo = 1;
                if(warnOnDefault) {
                    log.warn("Ustawiam parametr pdf.signature.page.no na warto\u015b\u0107 domy\u015bln\u0105 (1).");
                }
            }
        }
        return pageNo;
    }
    
    @Override
    public void validate(InputStream in) throws PdfException {
        // Both validate overloads only check integrity through verifySignature. They do not do the
        // certificate-usage, qualification or LTV checks that verify performs.
        if (in == null) {
            throw new IllegalArgumentException("Document input stream is null");
        }

        validateSignatures(in, null);
    }
    
    @Override
    public void validate(InputStream in, String signatureId) throws PdfException {
        if (in == null) {
            throw new IllegalArgumentException("Document input stream is null");
        }
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null");
        }

        validateSignatures(in, signatureId);
    }

    /**
     * Checks either the named field or every signed field, document time stamps included. The
     * first failing signature stops the loop with an exception. A null or blank id means all
     * fields.
     */
    protected void validateSignatures(InputStream in, String signatureId) throws PdfException {
        try {
            PdfReader readedPdf = new PdfReader(in);
            AcroFields acroForm = readedPdf.getAcroFields();
            
            ArrayList<String> signNames = new ArrayList<>(acroForm.getSignedFieldNames());
            if (signNames.isEmpty()) {
                throw new IllegalArgumentException("PDF document doesn't have any signatures to be validate");
            }

            if (StringUtils.isNotBlank(signatureId)) {
                verifySignature(acroForm, signatureId);
            } else {
                for (String signatureName : signNames) {
                    verifySignature(acroForm, signatureName);
                }
            }

        } catch (com.lowagie.text.exceptions.InvalidPdfException e) {
            throw new IllegalArgumentException("Unsupported PDF file", e);
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Exception e) {
            throw new PdfException(e);
        }
    }

    /**
     * Integrity check only. iText rebuilds the PKCS#7 from the field and verify compares it
     * against the covered ranges. A null result means no such signed field, which gives
     * IllegalArgumentException. A false result or SignatureException gives
     * UNI_ETSI_INTEGRITY_VALIDATION_ERROR with the field name. The signing certificate is returned
     * for the checks in verifySignatureStream.
     */
    protected X509Certificate verifySignature(AcroFields acroForm, String signatureName)
            throws PdfException {
        try {
            log.debug("Signature name: " + signatureName);
            log.debug("Signature covers whole document: "
                    + acroForm.signatureCoversWholeDocument(signatureName));
            log.debug("Document revision: " + acroForm.getRevision(signatureName) + " of "
                    + acroForm.getTotalRevisions());

            PdfPKCS7 pk = acroForm.verifySignature(signatureName);
            if (null == pk) {
                throw new IllegalArgumentException("Signature '" + signatureName + "' not found");
            }
            
            log.debug("Subject: " + PdfPKCS7.getSubjectFields(pk.getSigningCertificate()));
            if (!pk.verify()) {
                throw new PdfException(ErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, signatureName);
            }
            
            return pk.getSigningCertificate();
        } catch (SignatureException ex) {
            throw new PdfException(ex, ErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, signatureName);
        }
    }
    
    @Override
    public void verify(InputStream pdfIn) throws PdfException {
        // Uses level PADES and no output stream, so the document is only verified and nothing is
        // written.
        checkInputStream(pdfIn);
        verifyDocument(pdfIn, false, null, SignatureLevel.PADES, null);
    }

    @Override
    public void verify(InputStream pdfIn, String signatureId) throws PdfException {
        checkInputStream(pdfIn);
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null or empty");
        }
        verifyDocument(pdfIn, false, signatureId, SignatureLevel.PADES, null);
    }

    @Override
    public void verifyQualified(InputStream pdfIn) throws PdfException {
        checkInputStream(pdfIn);
        verifyDocument(pdfIn, true, null, SignatureLevel.PADES, null);
    }

    @Override
    public void verifyQualified(InputStream pdfIn, String signatureId) throws PdfException {
        checkInputStream(pdfIn);
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null or empty");
        }
        verifyDocument(pdfIn, true, signatureId, SignatureLevel.PADES, null);
    }

    @Override
    public void verify(InputStream pdfIn, String signatureId, SignatureLevel rettainLevel,
            OutputStream pdfOut) throws PdfException {
        checkInputStream(pdfIn);
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null or empty");
        }
        // The retain level chooses the format PadesLtvSigner verifies against and whether a DSS
        // may be appended. pdfOut receives the resulting document.
        verifyDocument(pdfIn, false, signatureId, rettainLevel, pdfOut);
    }

    @Override
    public void verify(InputStream pdfIn, SignatureLevel rettainLevel, OutputStream pdfOut)
            throws PdfException {
        checkInputStream(pdfIn);
        verifyDocument(pdfIn, false, null, rettainLevel, pdfOut);
    }

    @Override
    public void verifyQualified(InputStream pdfIn, String signatureId, SignatureLevel rettainLevel,
            OutputStream pdfOut) throws PdfException {
        checkInputStream(pdfIn);
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null or empty");
        }
        verifyDocument(pdfIn, true, signatureId, rettainLevel, pdfOut);
    }

    @Override
    public void verifyQualified(InputStream pdfIn, SignatureLevel rettainLevel, OutputStream pdfOut)
            throws PdfException {
        checkInputStream(pdfIn);
        verifyDocument(pdfIn, true, null, rettainLevel, pdfOut);
    }

    /**
     * Reads the whole input into memory and verifies one named signature or every non-timestamp
     * signature in turn, feeding each check the newest document bytes. It then writes either a
     * time-stamped revision, the DSS-extended bytes or the unchanged input to pdfOut, when one is
     * given. Exceptions are mapped at the end: PdfException passes unchanged, CodedException keeps
     * its code and parameters, and parse failures become IllegalArgumentException.
     */
    protected void verifyDocument(InputStream pdfIn, boolean useQualifiedVerification, String signatureId,
            SignatureLevel signatureLevel, OutputStream pdfOut) throws PdfException {
    	
    	// Reset on every call, so a time stamp request raised during an earlier verification on
    	// this instance does not trigger one now.
    	timeStampRequested = false;
    	
        try {
        	
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ByteArrayOutputStream oneStepByteOut = new ByteArrayOutputStream();
            // The input is copied once into memory so it can be parsed several times and, if
            // nothing changes, written to pdfOut unchanged.
            IOUtils.copy(pdfIn, oneStepByteOut);
            PdfReader readedPdf = new PdfReader(oneStepByteOut.toByteArray());
            
            // Document time stamp fields are skipped, so a PDF carrying only time stamps counts as
            // unsigned here.
            List<String> signatureIds = getNonTimeStampSignatureNames(readedPdf);
            
            if (signatureIds.isEmpty()) {
                throw new IllegalArgumentException("PDF document doesn't have any signatures to verify");
            }
            
            if (StringUtils.isBlank(signatureId)) {
                
                ByteArrayOutputStream oneStepByteOut1 = new ByteArrayOutputStream();
                ByteArrayOutputStream oneStepByteOut2 = new ByteArrayOutputStream();
                // oneStepByteOut2 always holds the newest document bytes, starting with the input
                // copy.
                IOUtils.write(oneStepByteOut.toByteArray(), oneStepByteOut2);
                
                for (String signatureName : signatureIds) {
                    // Reset before each signature, so a signature that appends nothing leaves it
                    // empty; the branch below reads an empty buffer as "unchanged".
                    oneStepByteOut1.reset();
                    verifySignatureStream(readedPdf, signatureName, useQualifiedVerification,
                            signatureLevel, oneStepByteOut1);
                    // Non-empty output means a DSS was appended for this signature, so the next
                    // signature is read from the extended bytes. For example, with signatures A
                    // and B at PADES_LTV, B is checked in the document that already holds A's DSS.
                    if(oneStepByteOut1.toByteArray().length > 0) {
                        // dss could be updated if any of previous signature is lacking vri
                        readedPdf = new PdfReader(oneStepByteOut1.toByteArray());
                        oneStepByteOut2 = new ByteArrayOutputStream();
                        IOUtils.write(oneStepByteOut1.toByteArray(), oneStepByteOut2);
                    } else {
                        // optimization: reuse copy of input array if data was not updated
                        readedPdf = new PdfReader(oneStepByteOut2.toByteArray());
                    }
                }
                
                // After the loop oneStepByteOut holds the latest unmodified copy and byteOut holds
                // the DSS-extended output, which is empty when the last signature appended nothing.
                oneStepByteOut = oneStepByteOut2;
                // If A appended a DSS but the last signature B did not, byteOut ends empty and the
                // fallbacks below use oneStepByteOut, which still holds A's extended bytes.
                byteOut = oneStepByteOut1;
            } else {
                // Single-signature case: byteOut stays empty unless this signature's check
                // appended a DSS.
                verifySignatureStream(readedPdf, signatureId, useQualifiedVerification, signatureLevel, byteOut);
            }
            
            // The flag is set by propertyChange during PadesLtvSigner.verify. A time stamp is only
            // added when an output stream is given; without pdfOut the request has no effect.
            if (timeStampRequested) {
                if (pdfOut != null) {
                    
                    PdfReader reader = null;
                    // nastąpiła modyfikacja dokumentu z uwagi na dodanie dss
                    if (byteOut.toByteArray().length > 0) {
                        reader = new PdfReader(byteOut.toByteArray());
                    } else {
                    // zmiana nie nastąpiła, stąd byteOut jest pusty
                        reader = new PdfReader(oneStepByteOut.toByteArray());
                    }
                    // Tworzymy wyjsciowy plik
                    PdfStamper stp = PdfStamper.createSignature(reader, pdfOut, pdfVersion, null, true);
                    PdfSignatureAppearance sap = stp.getSignatureAppearance();
                    
                    BaseFont baseFont = BaseFont
                            .createFont("Times-Roman", "Cp1250", true);
                    Font layer2 = new Font(baseFont);
                    sap.setLayer2Font(layer2);
                    
                    // The time stamp is appended in append mode over the newest bytes, with the
                    // TSA settings taken from the verification properties. In this branch pdfOut
                    // receives only the stamped document.
                    addTimeStamp(sap, null, new TimeStampTokenProvider(getVerifyProperties()));
             
                }
            } else {
                // Without a time stamp request, pdfOut gets the DSS-extended bytes when there are
                // any, otherwise the unchanged input copy.
                if (pdfOut != null) {
                    // nastąpiła modyfikacja dokumentu z uwagi na dodanie dss
                    if(byteOut.toByteArray().length > 0) {
                        IOUtils.write(byteOut.toByteArray(), pdfOut);
                    } else {
                        // zmiana nie nastąpiła, stąd byteOut jest pusty
                        IOUtils.write(oneStepByteOut.toByteArray(), pdfOut);
                    }
                }
            }
	    } catch (com.lowagie.text.exceptions.InvalidPdfException e) {
	        // Parse failures surface as IllegalArgumentException, matching the signing path.
	        throw new IllegalArgumentException("Unsupported PDF file", e);
	    } catch (IllegalArgumentException iae) {
	        throw iae;
	    } catch (PdfException e) {
	        throw e;
	    } catch (CodedException e) {
	        // CodedException keeps its error code and parameters when rewrapped as PdfException.
	        throw new PdfException(e, e.getErrorCode(), e.getErrorCodeParams());
	    } catch (Exception e) {
	        throw new PdfException(e);
	    }    
    
    }

    /**
     * Checks one signature fully: integrity, qualified status when asked, and key usage matching
     * the field type. Then PadesLtvSigner verifies it in the format chosen from the level. pdfOut
     * is written only when a DSS is appended; otherwise it stays untouched.
     */
    protected void verifySignatureStream(PdfReader readedPdf, String signatureName, boolean useQualifiedVerification,
            SignatureLevel signatureLevel, OutputStream pdfOut) throws DocumentException,
            CMSParsingException, IOException, NoSuchAlgorithmException, CertificateException, PdfException {

        AcroFields af = readedPdf.getAcroFields();
        X509Certificate cert = verifySignature(af, signatureName);
        
        // Qualified status is checked before key usage, so a non-qualified certificate fails with
        // CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION even if its usage is also wrong.
        if(useQualifiedVerification && !CertificateValidator.isQualified(cert)) {
            throw new PdfException(ErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateStrings.getSubjectAndSerialNumberString(cert));
        }
        
        // /Type DocTimeStamp marks document time stamps, which need a TSA certificate; all other
        // fields need digital-signature usage. Because verifyDocument's list omits time stamps,
        // this branch is reached only when a caller names a time stamp field as signatureId.
        PdfName filterSubtype = (PdfName)af.getSignatureDictionary(signatureName).get(PdfName.TYPE);
        if(PdfSignatureTypes.DOCUMENT_TIMESTAMP.equals(filterSubtype)) {
            boolean forTimeStamping = CertificateValidator.isForTimeStamping(ESSUtil.convertCertificate(cert));
            if(!forTimeStamping) {
                throw new PdfException(ErrorCode.CERTIFICATE_IS_NOT_FOR_TSA, CertificateStrings.getSubjectAndSerialNumberString(cert));
            }
        } else {
            boolean forDigitalSignature = CertificateValidator.isForDigitalSignature(cert);
            if(!forDigitalSignature) {
                throw new PdfException(ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateStrings.getSubjectAndSerialNumberString(cert));
            }
        }
       
        // Stays false, so PadesLtvSigner always receives a request not to skip signature checking.
        boolean skipSignatureChecking = false;
        SignatureFormat signFormat = SignatureFormat.ES;
        boolean appendDSS = false;
        
        // Level mapping: PADES and any other unlisted level give ES, PADES_T gives ES_T, and
        // PADES_LTV gives ES_X_LONG. PADES_LTV also appends a DSS when the signature has no DSS
        // certificates yet. For example, LTV on a document whose DSS already has certificates
        // leaves pdfOut empty.
        if (SignatureLevel.PADES_T.equals(signatureLevel)) {
            
            signFormat = SignatureFormat.ES_T;

        } else if (SignatureLevel.PADES_LTV.equals(signatureLevel)) {
        	
            signFormat = SignatureFormat.ES_X_LONG;
            // append dss if document already doesn't have any DSS
            appendDSS = !hasDssCertificates(readedPdf, signatureName);

        }
        
        PdfStamper stp = null;
        if (appendDSS) {
            // Append-mode stamper on pdfOut, with '\0' keeping the version. PadesLtvSigner
            // receives it, or null when no DSS is to be added.
            stp = new PdfStamper(readedPdf, pdfOut, '\0', true);
        }
        
        PadesLtvSigner padesVerifySigner = null;
        
        padesVerifySigner = new PadesLtvSigner(readedPdf, stp, signatureName, skipSignatureChecking,
                useQualifiedVerification, getVerifyProperties(), signFormat, false);

        // Lets ADD_DOCUMENT_TIME_STAMP events from the LTV check set timeStampRequested.
        padesVerifySigner.addPropertyChangeListener(this);

        // The raw CMS bytes of the field are parsed with IAIK. Exactly one SignerInfo is required;
        // zero or several give IllegalArgumentException.
        byte[] cmsBytes = PdfSignatureUtils.getSignature(readedPdf, signatureName);
        SignedData sd = new SignedData(new ByteArrayInputStream(cmsBytes));
        SignerInfo[] signerInfos = sd.getSignerInfos();
        
        if (signerInfos.length != 1) {
            throw new IllegalArgumentException("PDF signature SignerInfo length != 1");
        }
        
        padesVerifySigner.verify(sd, signerInfos[0], null, ESSUtil.convertCertificate(cert), null);
        
        if (appendDSS) {
            // Closed only after verify, so whatever PadesLtvSigner added through the stamper is
            // part of the revision written to pdfOut.
            stp.close();
        }
        
    }

    /**
     * True only when DSS data exists and its certificate list is non-empty; a DSS with a null or
     * empty certificate list counts as absent.
     */
    private boolean hasDssCertificates(PdfReader readedPdf, String signatureName) throws IOException, NoSuchAlgorithmException {
        
        ValidationData dssData = ValidationPolicyChecker.getDSSFromPDF(readedPdf, signatureName);

        if (null != dssData 
                && null != dssData.getCertList() 
                && dssData.getCertList().size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends an RFC 3161 document time stamp. The space comes from the TSA client's size
     * estimate, e.g. an estimate of 4096 bytes reserves 4096*2+2 = 8194 hex characters. The other
     * steps mirror signDocument: preClose, digest the ranges, fetch the token, pad it and close.
     * Both callers here pass null for pdfPkcs.
     */
    private void addTimeStamp(PdfSignatureAppearance appearance, PdfPKCS7 pdfPkcs, TSAClient tsp)
            throws Exception {

        int contentEstimated = tsp.getTokenSizeEstimate();

        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfSignatureTypes.ETSI_RFC3161);
        // /Type DocTimeStamp is the marker that getNonTimeStampSignatureNames and
        // verifySignatureStream look for.
        dic.put(PdfName.TYPE, PdfSignatureTypes.DOCUMENT_TIMESTAMP);
        appearance.setCryptoDictionary(dic);

        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
        exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
        appearance.preClose(exc);

        // The range digest is always SHA-256 here, whatever defaultDigestAlg says.
        byte[] encodedTsSig = tsp.getTimeStampToken(pdfPkcs, digestStream(appearance.getRangeStream(),
                "SHA-256"));

        // A token larger than the TSA's own estimate cannot fit the reserved /Contents and is
        // rejected.
        if (contentEstimated < encodedTsSig.length) {
            throw new Exception("Not enough space");
        }

        byte[] paddedSig = new byte[contentEstimated];
        System.arraycopy(encodedTsSig, 0, paddedSig, 0, encodedTsSig.length);

        PdfDictionary dicU = new PdfDictionary();
        dicU.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        appearance.close(dicU);
    }

    @Override
    public void setSignProperties(SigningProperties signProperties) {
        this.signProperties = signProperties;
    }

    @Override
    public SigningProperties getSignProperties() {
        // Creates PdfSignatureProperties on first access; a later setSignProperties replaces that
        // default object.
        if (signProperties == null) {
            signProperties = new PdfSignatureProperties();
        }
        return signProperties;
    }
    
    @Override
    public void setVerifyProperties(VerificationProperties verifyProperties) {
        this.verifyProperties = verifyProperties;
    }

    @Override
    public VerificationProperties getVerifyProperties() {
        // Creates empty VerificationProperties on first access; a later setVerifyProperties
        // replaces them.
        if (verifyProperties == null) {
            verifyProperties = new VerificationProperties();
        }
        return verifyProperties;
    }
    
    /**
     * Filters the signed fields by their /Type entry. Anything other than DocTimeStamp counts as a
     * signature, including fields with no /Type at all. The order follows getSignedFieldNames.
     */
    public List<String> getNonTimeStampSignatureNames(PdfReader readedPdf) {
        
        List<String> nonTimeStampSignatureNames = new ArrayList<String>();
        
        AcroFields af = readedPdf.getAcroFields();
        
        List<String> signatureNames = af.getSignedFieldNames(); 
                
        for (String sigName : signatureNames) {
            
            PdfName filterSubtype =
                    (PdfName)af.getSignatureDictionary(sigName).get(PdfName.TYPE);
            
            if (!PdfSignatureTypes.DOCUMENT_TIMESTAMP.equals(filterSubtype)) {
                nonTimeStampSignatureNames.add(sigName);
            }
            
        }
        
        return nonTimeStampSignatureNames;
    }

    @Override
    public List<SignatureInfo> getSignatures(InputStream pdfIn) throws PdfException {
        List<SignatureInfo> signatures = new ArrayList<SignatureInfo>();

        try {
            byte[] readedBytes = IOUtils.toByteArray(pdfIn);

            PdfReader readedPdf = new PdfReader(readedBytes);
            AcroFields acroForm = readedPdf.getAcroFields();
            List<String> signNames = getNonTimeStampSignatureNames(readedPdf);
            
            PdfSignatureChanges pdfSignChanges = new PdfSignatureChanges(readedBytes);
            List<SignatureFieldInfo> signatureFields = new ArrayList<SignatureFieldInfo>();
            // Changed objects whose type is not /Sig are kept as name/position pairs for matching
            // below and also in the changedObjects field. That field is created on first need and
            // only appended to, so it keeps entries from earlier calls.
            for (PdfChangedObject pdfSign : pdfSignChanges.getChangedObject()) {
                SignatureFieldInfo signatureField = new SignatureFieldInfo();
            	if(!pdfSign.getType().equals(PdfName.SIG)) {
                    if(changedObjects == null) {
                        changedObjects = new ArrayList<PdfChangedObject>();
                    }
            		changedObjects.add(pdfSign);
            		signatureField.setSignatureName(pdfSign.getParentSignature());
            		signatureField.setSignaturePosition(pdfSign.getSignaturePosition());
                    signatureFields.add(signatureField);
            	}
            }
            for (String signatureId : signNames) {
                PdfPKCS7 pk = acroForm.verifySignature(signatureId);
                PdfSignatureInfo signInfo = new PdfSignatureInfo();
                signInfo.setId(signatureId);
                signInfo.setCertificate(pk.getSigningCertificate());
                for (SignatureFieldInfo signatureField : signatureFields) {
					if(signatureField.getSignatureName().equals(signatureId)) {
						// Adds one entry per changed object recorded against this signature, so
						// the list length equals the number of such objects, e.g. two annotations
						// added after signing S give S two entries.
						signInfo.getAnnotations().add(1);
					}
				}
                signInfo.setAnnotations(signInfo.getAnnotations());
                Calendar cal = pk.getSignDate();
                if (cal != null) {
                    signInfo.setSigningTime(cal.getTime());
                }
                // The signature's embedded time stamp token, if any, is stored both as the first
                // time stamp and in the list of signature time stamps.
                org.bouncycastle.tsp.TimeStampToken tst = pk.getTimeStampToken();
                if (tst != null) {
                    byte[] tstBytes = tst.getEncoded();
                    signInfo.setFirstTimeStamp(tstBytes);
                    signInfo.getSignatureTimeStamps().add(tstBytes);
                }
                
            	// Every signature gets exactly one data reference, built from an empty URI and two
            	// nulls.
            	SignedDataReference dataRef = new SignedDataReference(new URI(""), null, null);
            	signInfo.getSignedDataReferences().add(dataRef);
                signatures.add(signInfo);
            }

        } catch (com.lowagie.text.exceptions.InvalidPdfException e) {
            throw new IllegalArgumentException("Unsupported PDF file", e);
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas pobierania informacji o podpisie PDF", e);
            throw new PdfException(e);
        }

        return signatures;
    }

    /**
     * An absent or blank property gives "SHA-256". Any other value must be known to IAIK's
     * AlgorithmID, otherwise IllegalArgumentException is thrown, and signDocument lets that escape
     * unwrapped. The value then goes unchanged to PdfPKCS7 and, through toJavaDigestName, to
     * digestStream.
     */
    public String getDigestAlgorithm() {
        String defaultDigest =
                StringUtils.trimToNull((String) getSignProperties().get(
                        "pl.pelritec.procertum.pdf.defaultDigestAlg"));
        if (defaultDigest == null) {
            log.debug("Using default hash algorithm: SHA-256");
            return "SHA-256";
        } else if (AlgorithmID.getAlgorithmID(defaultDigest) == null) {
            throw new IllegalArgumentException("Invalid PDF signature algorithm name: "
                    + defaultDigest);
        } else {
            return defaultDigest;
        }
    }
    
    /**
     * Joins the production-place parts in the order city, postal code, state, country, skipping
     * blank ones. For example, city "X", a blank state and country "Z" give "X; Z". All blank
     * gives null.
     */
    public String getSignatureLocation() {
        SigningProperties prop = getSignProperties();
        String city =
                (String) prop.get("pl.pelritec.procertum.sign.signatureProductionPlace.city");
        String postalCode =
                (String) prop.get("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode");
        String stateOrProvince =
                (String) prop.get("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince");
        String countryName =
                (String) prop.get("pl.pelritec.procertum.sign.signatureProductionPlace.countryName");

        StringBuilder location = new StringBuilder();
        appendPart(location, city);
        appendPart(location, postalCode);
        appendPart(location, stateOrProvince);
        appendPart(location, countryName);

        return StringUtils.trimToNull(location.toString());
    }

    /**
     * The separator is added only when the builder is non-empty and does not already end with ";".
     * A part ending in ";" is therefore joined directly: "a;" then "b" gives "a;b".
     */
    private StringBuilder appendPart(StringBuilder sb, String value) {
        if (StringUtils.isNotBlank(value)) {
            if ( (sb.length() > 0) && (!sb.toString().endsWith(";")) ) {
                    sb.append("; ");
            }
            sb.append(value);
        }
        return sb;
    }

    /**
     * Reads the field directly; in signDocument it is already filled by the earlier
     * getSignProperties call.
     */
    public String getSignerDeclaration() {
        return (String) signProperties.get("pl.pelritec.procertum.sign.signer.declaration");
    }
    
    /**
     * Only a Rectangle instance is accepted. Any other type, or no value, falls back to corners
     * (100,100) and (300,200), a box 200 wide and 100 high in page units.
     */
    protected Rectangle getSignatureRectangle() {
        Rectangle signatureRectangle = null;
        Object rectangleObj = getSignProperties().get("pdf.signature.rectangle");
        if (rectangleObj != null && rectangleObj instanceof Rectangle) {
            signatureRectangle = (Rectangle) rectangleObj;
        }
        if (signatureRectangle == null) {
            log.debug("Using default signature rectangle dimmenstions");
            signatureRectangle = new Rectangle(100, 100, 300, 200);
        }
        return signatureRectangle;
    }
    
    private void checkSignArguments(InputStream in, X509Certificate cert, PrivateKey privateKey, OutputStream out) {
        if (in == null) {
            throw new IllegalArgumentException("document input stream is null");
        }
        if (cert == null) {
            throw new IllegalArgumentException("signing certificate is null");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey is null");
        }
        if (out == null) {
            throw new IllegalArgumentException("document output stream is null");
        }
    }
    
    /**
     * A non-signing certificate gives IllegalArgumentException, and a CertificateException from
     * the check is wrapped in PdfException.
     */
    private void checkSignCertificate(InputStream in, X509Certificate cert, PrivateKey privateKey, OutputStream out) throws PdfException {
    	checkSignArguments(in, cert, privateKey, out);
            try {
                if (!CertificateValidator.isForDigitalSignature(cert)) {
                    throw new IllegalArgumentException("Certificate is not for digital signature purpose");
                }
            } catch (CertificateException ex) {
                throw new PdfException(ex);
            }
    }
    
    private void checkQualifiedCertificate(InputStream in, X509Certificate cert, PrivateKey privateKey, OutputStream out) throws PdfException {
    	checkSignArguments(in, cert, privateKey, out);
            try {
                if (!CertificateValidator.isQualified(cert)) {
                    throw new PdfException(ErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateStrings.getSubjectAndSerialNumberString(cert));
                }
            } catch (CertificateException ex) {
                throw new PdfException(ex);
            }
    }

    protected void checkInputStream(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("document input stream is null");
        }
    }

    protected boolean isTimestampEnabled() {
        return getBooleanProperty("pdf.signature.use.timestamp");
    }

    protected boolean isVisibleSignature() {
        return getBooleanProperty("pdf.signature.visible");
    }

    /**
     * Pobiera wartość o podanym kluczu z właściwości podpisu.
     */
    protected boolean getBooleanProperty(String key) {
        // Absent or non-"true" values count as false.
        Boolean result = getBooleanPropertyValue(key);
        return result == null ? false : result;
    }


    /**
     * Pobiera wartość booleańską o podanym kluczu z właściwości podpisu.
     */
    private Boolean getBooleanPropertyValue(String key) {
        SigningProperties props = getSignProperties();
        if (props == null) return null;
        Object value = props.get(key);
        if (value == null) return null;
        // The value's toString is trimmed and compared to "true" ignoring case. For example, "
        // TRUE " and Boolean.TRUE give true, while "yes" gives false.
        return StringUtils.trimToEmpty(value.toString()).equalsIgnoreCase("true");
    }

    /**
     * The range stream is closed quietly even when digesting fails.
     */
    protected byte[] computeDigest(PdfSignatureAppearance appearance, String digestAlgName) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
        InputStream is = null;
        try {
            is = appearance.getRangeStream();
            return digestStream(is, digestAlgName);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    protected byte[] digestStream(InputStream stream, String digestAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
        // Requires the "SUN" provider. Names such as "sha256" are first mapped to JCA form, while
        // names already in that form pass through unchanged.
        MessageDigest messageDigest = MessageDigest.getInstance(toJavaDigestName(digestAlgorithm), "SUN");
        // Copying through the DigestInputStream into a discarding sink feeds every byte of the
        // range into the digest.
        IOUtils.copy(new DigestInputStream(stream, messageDigest), new NullOutputStream());
        return messageDigest.digest();
    }

	/**
	 * Maps "sha256", "sha384" and "sha512" in any case to "SHA-256", "SHA-384" and "SHA-512".
	 * Anything else, e.g. "SHA-1", is returned as given.
	 */
	private String toJavaDigestName(String digestAlgorithm) {
		if(digestAlgorithm.equalsIgnoreCase("sha256")) {
            return "SHA-256";
        } else if (digestAlgorithm.equalsIgnoreCase("sha384")) {
            return "SHA-384";
        } else if (digestAlgorithm.equalsIgnoreCase("sha512")) {
            return "SHA-512";
        }
		return digestAlgorithm;
	}
    
    @Override
    public byte[] getSignaturePolicy() {
        return signaturePolicy;
    }

    @Override
    public void setSignaturePolicy(byte[] signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    @Override
    public void addDocumentTimeStamp(InputStream pdfIn, OutputStream pdfOut) throws IOException, PdfException {
	        // This reader is created outside the try, so its failures propagate as thrown rather
	        // than wrapped in PdfException.
	        PdfReader readedPdf = new PdfReader(pdfIn);
	        PdfStamper stp = null;
	        try {
	        	// Append mode keeps earlier revisions and their signatures intact. TSA settings
	        	// come from the signing properties here, while verifyDocument uses the
	        	// verification properties.
	        	stp = PdfStamper.createSignature(readedPdf, pdfOut, pdfVersion, null, true);
	            PdfSignatureAppearance sap = stp.getSignatureAppearance();
	            
	            BaseFont baseFont = BaseFont
	              .createFont("Times-Roman", "Cp1250", true);
	            Font layer2 = new Font(baseFont);
	            sap.setLayer2Font(layer2);
	            addTimeStamp(sap, null ,new TimeStampTokenProvider(getSignProperties()));
	        } catch (DocumentException e) {
	            throw new PdfException(e);
	        } catch (Exception e) {
	            throw new PdfException(e);
	        }


    }
    
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only ADD_DOCUMENT_TIME_STAMP is handled. The flag is never cleared here, only at the
		// start of verifyDocument.
		if (evt.getPropertyName().equals("ADD_DOCUMENT_TIME_STAMP")) {
			timeStampRequested = true;
		}
	}
	
	/**
	 * Only byte-array values count; a password stored as a String is ignored and null is returned,
	 * as in getOwnerPassword.
	 */
	public byte[] getUserPassword() {
        Object userPassword = getSignProperties().get("pdf.user.password");
        if ((null != userPassword) && (userPassword instanceof byte[])) {
            return (byte[]) userPassword;
        }
        return null;
	}
	
	public byte[] getOwnerPassword() {
        Object userPassword = getSignProperties().get("pdf.owner.password");
        if ((null != userPassword) && (userPassword instanceof byte[])) {
            return (byte[]) userPassword;
        }
        return null;
	}
	
}
