/*
 * Implements CAdES signing for three document modes: a new signature, a parallel signature added
 * to an existing CMS structure, and a countersignature. process builds SigningProperties from the
 * document and options, sets the policy, and adds a time stamp when the subclass asked for
 * CAdES-T. It then applies the properties to a SignatureService from the factory and dispatches on
 * the mode. Each path writes the produced CMS bytes into one shared ByteArrayOutputStream, which
 * becomes the JSON response. Library exceptions with known error codes or messages are rewrapped
 * as CommandException2 carrying a localized user message.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.cades.base;

import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.json.JsonObject;
import javax.management.OperationsException;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.signing.SignatureException2;
import pl.pelritec.procertum.signing.SignatureService;
import pl.pelritec.procertum.signing.SignatureServiceFactory;
import pl.pelritec.procertum.signing.SignatureVerificationException;
import pl.pelritec.procertum.signing.TaggingMode;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignCommandBase;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignOptions;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignableDocument;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureType2;

/**
 * Subclasses only fix the caller format, which decides whether process requires a CAdES-T document
 * and adds a time stamp.
 */
public abstract class CadesSignBase extends SignCommandBase {
	
	public CadesSignBase(HandlerMessages messages, SignatureFormat callerFormat){		
		super(messages, callerFormat);
	}
			
	/**
	 * Every mode branch applies the collected properties before writing into os, so the content
	 * file name and type for a new signature are set just ahead of that apply call.
	 */
	@Override
	public JsonObject process(SignableDocument document, X509Certificate signerCert, PrivateKey signerKey, SignOptions options) throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, CodedException, CommandException2 {
		showDocument(document);
		
		SignatureService signatureService = SignatureServiceFactory.getInstance();
		SigningProperties signProperties = new SigningProperties();
		addSignProperties(document, options, signProperties);
		signatureService.setSignaturePolicy(getPolicy(document.getFormat()));

		// A CAdES-T command accepts only a CAdES-T document; for any other format
		// throwOperationException is called before any time stamp authority is added.
		if(getCallerFormat() == SignatureFormat.CAdES_T){
			if(document.getFormat() != SignatureFormat.CAdES_T)
				throwOperationException();
			addTimeStamp(options.getTimeStampAuthority(), signProperties);
		}
		
		// Shared output buffer; whichever branch runs writes the signed CMS bytes here for the
		// response.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if(document.getMode().isSign()){
			signProperties.setProperty("content.filename", document.getFileName());
			signProperties.setProperty("content.type", document.getContentType());
			applySignProperties(signatureService, signProperties);
			signCades(document, signerCert, signerKey, signatureService, os);
		}
		else if(document.getMode().isAddSign()){
			applySignProperties(signatureService, signProperties);
			addSignCades(document, signerCert, signerKey, signatureService, os);
		}
		else if(document.getMode().isCounterSign()){
			applySignProperties(signatureService, signProperties);
			counterSign(document, signerCert, signerKey, signatureService, os);
		}
		else{
			throwUnsupportedOperationException(document);
		}
		return createSignatureResponse(os.toByteArray(), document);
		
	}
	
	/**
	 * Stores the digest name from the document's signature algorithm under the key that
	 * addSignCades later reads back, then adds the description, reason and commitment type.
	 */
	private void addSignProperties(SignableDocument document, SignOptions options, SigningProperties signingProperties) {
		
		signingProperties.setProperty("pl.pelritec.procertum.etsi.digestAlg", document.getSignatureAlgorithm().getCADESDigestAlgorithmName());
		addContentDescription(document.getContentDescription(), signingProperties);
		addSignReason(options.getSignatureProperties().getReason(), signingProperties);
		addSignCommitmentTypeIndication(options.getSignatureProperties().getCommitmentTypeIndication(), signingProperties);
	}
	
	/**
	 * Verify properties are derived from the sign properties at this moment, so a property set
	 * afterwards is absent from them; with no properties both setters are skipped.
	 */
	private void applySignProperties(SignatureService signatureService, SigningProperties signingProperties) {
		if (!signingProperties.isEmpty()) {
			signatureService.setSignProperties(signingProperties);
			signatureService.setVerifyProperties(createVerifyProperties(signingProperties));
		}
	}    
	
	/**
	 * A qualified certificate routes to signQualified and any other certificate to sign; both read
	 * the decoded document content and write to os.
	 */
	public void signCades(SignableDocument document, X509Certificate cert, PrivateKey key, SignatureService service, ByteArrayOutputStream os) throws IOException, CertificateException, CodedException {
		InputStream content = new ByteArrayInputStream(document.getDecodedContent());
		TaggingMode tagging = toProcertumFormat(document.getType());
		if (CertificateValidator.isQualified(cert)) {
			service.signQualified(content, cert, key, tagging, os);
		}
		else {
			service.sign(content, cert, key, tagging, os);
		}
	}
	
	/**
	 * Maps the command's signature type to the library tagging mode; any other type goes to
	 * throwIllegalArgumentException.
	 */
	private TaggingMode toProcertumFormat(SignatureType2 type) {
		TaggingMode tagging = null;
		if(type == SignatureType2.IMPLICIT){
			tagging = TaggingMode.IMPLICIT;
		}
		else if (type == SignatureType2.EXPLICIT){
			tagging = TaggingMode.EXPLICIT;
		}
		else{
			throwIllegalArgumentException(type);
		}
		return tagging;
	}

	/**
	 * Adds a parallel signature after checking that the existing signature's first digest
	 * algorithm matches the configured one, turning known library failures into user messages.
	 */
	public void addSignCades(SignableDocument document, X509Certificate cert, PrivateKey key, SignatureService service, ByteArrayOutputStream os) throws IOException, CertificateException, CodedException, CommandException2 {
		InputStream signatureContent;
		// A standalone signature supplies the existing CMS bytes; otherwise the content itself is
		// parsed as the signed structure.
		if (document.isSignature()){
			signatureContent = new ByteArrayInputStream(document.getDecodedSignature());
		}
		else{
			signatureContent = new ByteArrayInputStream(document.getDecodedContent());
		}
		
		try {
			
			InputStream documentContent = new ByteArrayInputStream(document.getDecodedContent());
			// For a non-explicit type the data to sign is extracted from the signed content
			// through the service, replacing the raw decoded bytes.
			if (!document.getType().isExplicit()) {
				ByteArrayOutputStream getContentOutput = new ByteArrayOutputStream();
				
				service.getContent(documentContent, getContentOutput);
				documentContent = new ByteArrayInputStream(getContentOutput.toByteArray());;
			}
			SignedDataStream signatureSD = null;
			try {
				// Parse failures are mapped to UNI_ETSI_SIGNATURE_NOT_SIGNED, which the
				// SignatureException2 handler below turns into the not-a-CAdES-signature message.
				signatureSD = new SignedDataStream(new ASN1InputStream(signatureContent));
			} catch (CMSParsingException e) {
				throw new SignatureException2(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
			} catch (DerInputException e) {
				throw new SignatureException2(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
			}
			
			// Reads from the service the digest name stored by addSignProperties, so
			// applySignProperties must have run first; SHA256 is the fallback when the key is
			// absent.
			AlgorithmID digestAlgorithm = AlgorithmID.getAlgorithmID(service.getSignProperties().getProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256"));

			if (signatureSD != null) {
				// Only the first digest algorithm is compared; for example, an existing SHA-1
				// signature with a SHA-256 setting is rejected as a mixed signature.
				if (!signatureSD.getDigestAlgorithms()[0].getAlgorithm().equals(digestAlgorithm.getAlgorithm()))
					throw new OperationsException("Podpisy mieszane CADES nie sa obslugiwane");
			}
	
			// Parsing consumed the stream; reset rewinds the ByteArrayInputStream to its start so
			// addSign reads the whole signature again.
			signatureContent.reset();
			addSign(cert, key, service, os, signatureContent, documentContent);
		} 
		catch (IllegalArgumentException e){
			// An argument error with this message text is reported as
			// operation.implicitSignatureRequired with the document type and file name; other
			// argument errors propagate unchanged.
			if(e.getMessage().contains("wymagany podpis wewn\u0119trzny"))
				throw new CommandException2(e)
						.setLocalizedUserMessage(getMessage("operation.implicitSignatureRequired", document.getType(), document.getFileName()));
			else
				throw e;
		}
		catch (DerInputException e) {
			// The same implicit-signature message is used when DER parsing finds no SEQUENCE;
			// other DER errors propagate.
			if (e.getMessage().contains("Next ASN.1 object is no SEQUENCE!") ) {
				throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.implicitSignatureRequired", document.getType(), document.getFileName()));
			} else {
				throw e;
			}
		} catch (SignatureVerificationException e) {
			// A verification failure because the signed data differs from the input becomes
			// operation.signatureIncompatibleWithData; other codes propagate.
			if (ErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA.equals(e.getErrorCode())) {
				throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
			} else {
				throw e;
			}
		} catch(SignatureException2 exc) {
			if(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED.equals(exc.getErrorCode())){
				throw new CommandException2(exc).setLocalizedUserMessage(getMessage("operation.addSign.notCadesSignature", document.getFileName()));
			}
			else{
				throw exc;
			}
		} catch (OperationsException e) {
			// The digest mismatch surfaces here as a CommandException2 built from a fixed message,
			// without the original exception as its cause.
			throw new CommandException2("Brak mozliwosci zlozenia podpisu mieszanego (sha1/sha256)");
		}
	}
	
	/**
	 * Picks the qualified or plain add-sign call from the signer certificate, as signCades does.
	 */
	private void addSign(X509Certificate cert, PrivateKey key,
			SignatureService service, ByteArrayOutputStream os, InputStream signatureContent, InputStream documentContent)
			throws IOException, CertificateException, CodedException {
		if (CertificateValidator.isQualified(cert)) {
			service.addSignQualified(signatureContent, documentContent, cert, key, os);
		}
		else {
			service.addSign(signatureContent, documentContent, cert, key, os);
		}
	}

	/**
	 * Countersigns signatures in the decoded content, choosing the qualified call by certificate
	 * as signCades does.
	 */
	private void counterSign(SignableDocument document, X509Certificate cert, PrivateKey key, SignatureService service, ByteArrayOutputStream os) throws IOException, CertificateException, CodedException, CommandException2 {
		InputStream content = new ByteArrayInputStream(document.getDecodedContent());
		List<SignatureInfo> sigList = document.getSignaturesInfo();
		try {
			if (CertificateValidator.isQualified(cert)) {
				// With exactly one existing signature its id is targeted; with zero or several,
				// the literal id "-1" is passed instead.
				if (sigList.size() == 1) {
					service.counterSignQualified(content, sigList.get(0).getId(), cert, key, os);
				}
				else {
					service.counterSignQualified(content, "-1", cert, key, os);
				}
			}
			else {
				if (sigList.size() == 1) {
					service.counterSign(content, sigList.get(0).getId(), cert, key, os);
				}
				else {
					service.counterSign(content, "-1", cert, key, os);
				}
			}
		} catch(SignatureException2 exc) {
			// Content that is not a CAdES signature gets the countersign-specific user message;
			// other error codes propagate.
			if(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED.equals(exc.getErrorCode())){
				throw new CommandException2(exc)
					.setLocalizedUserMessage(getMessage("operation.counterSign.notCadesSignature", document.getFileName()));
			}
			else{
				throw exc;
			}
		}
	}
	
}
