/*
 * Signs a PDF, or adds a signature to one. process shows the document, then builds
 * SigningProperties: digest algorithm, content description, reason, commitment type and, for a
 * PAdES_T caller only, the time-stamp authority. It hands these, and verify properties derived
 * from them, to the PDF engine. It then picks one of four engine calls from the document's mode
 * and from whether the signer certificate is qualified. The signed bytes are wrapped by
 * createSignatureResponse; subclasses supply only the caller format.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.pades.signing;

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

import javax.json.JsonObject;

import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.pdf.PdfEngineFactory;
import pl.pelritec.procertum.pdf.PdfException;
import pl.pelritec.procertum.pdf.PdfSigner;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignCommandBase;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignOptions;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignableDocument;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;

/**
 * Shared PAdES flow for sign and add-sign (PDF signatures are not countersigned). The caller
 * format passed by the subclass decides whether a time stamp is required.
 */
public abstract class PadesSignBase extends SignCommandBase {

	public PadesSignBase(HandlerMessages messages, SignatureFormat callerFormat) {
		super(messages, callerFormat);
	}

	@Override
	public JsonObject process(SignableDocument document, X509Certificate signerCert, PrivateKey signerKey, SignOptions options)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
			CertificateException, PdfException, CommandException2 {
		showDocument(document);

		PdfSigner signer = PdfEngineFactory.getInstance();
		SigningProperties signProperties = new SigningProperties();
		// The digest algorithm follows the document's signature algorithm, named the way the PDF
		// engine expects it.
		signProperties.setProperty("pl.pelritec.procertum.pdf.defaultDigestAlg", document.getSignatureAlgorithm().getPADESAlgorithmName());
		addContentDescription(document.getContentDescription(), signProperties);
		addSignReason(options.getSignatureProperties().getReason(), signProperties);
		addSignCommitmentTypeIndication(options.getSignatureProperties().getCommitmentTypeIndication(), signProperties);

		// A PAdES_T caller rejects any document of another format before any signing takes place.
		if (getCallerFormat() == SignatureFormat.PAdES_T) {
			if (document.getFormat() != SignatureFormat.PAdES_T)
				throwOperationException();
			addTimeStamp(options.getTimeStampAuthority(), signProperties);
			// Set only on the PAdES_T path, after the authority has been added, so plain PAdES
			// never asks the engine for a time stamp.
			signProperties.setProperty("pdf.signature.use.timestamp", "true");
		}
		// createVerifyProperties reads signProperties on the next line, so every setting has to be
		// added before this point.
		signer.setSignProperties(signProperties);
		signer.setVerifyProperties(createVerifyProperties(signProperties));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The whole decoded document is held in memory, and so is the signed output in os.
		InputStream content = new ByteArrayInputStream(document.getDecodedContent());
		// Checked once for the certificate; it chooses between the qualified and the plain engine
		// call in either mode.
		boolean qualified = CertificateValidator.isQualified(signerCert);
		try {
			// Sign makes the first signature; add-sign adds one to an already signed PDF.
			if (document.getMode().isSign()) {
				if (qualified)
					signer.signQualified(content, signerCert, signerKey, os);
				else
					signer.sign(content, signerCert, signerKey, os);
			}
			else if (document.getMode().isAddSign()) {
				if (qualified)
					signer.addSignQualified(content, signerCert, signerKey, os);
				else
					signer.addSign(content, signerCert, signerKey, os);
			}
			else {
				// Any mode that is neither sign nor add-sign goes to
				// throwUnsupportedOperationException.
				throwUnsupportedOperationException(document);
			}
		}
		catch (IllegalArgumentException e) {
			// PadesSigner reports unreadable input as "Unsupported PDF file" with the parser's
			// exception as the cause.
			if (e.getCause() instanceof IOException)
				throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.notPdfDocument", document.getFileName()));
			// An IllegalArgumentException without an IOException cause propagates unchanged.
			throw e;
		}
		// os now holds the complete signed PDF.
		return createSignatureResponse(os.toByteArray(), document);
	}
}
