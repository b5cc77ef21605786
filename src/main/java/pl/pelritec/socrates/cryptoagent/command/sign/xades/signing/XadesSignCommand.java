/*
 * Produces XAdES signatures for one or several SignableDocuments with a UniXAdES engine from
 * UniXAdESFactory, and returns the signed bytes through createSignatureResponse. The
 * single-document path (process) checks that the document's format matches the command's format.
 * It then loads descriptive properties, the signature policy and the time-stamp settings into the
 * engine, and dispatches on format and mode: plain sign, add a parallel signature, countersign, or
 * for XAdES-C sign and then verify. The multi-document path (processMultiple) either adds one
 * signature over all references of an existing signature or creates one new signature over many
 * references. The engine's property sets are shared state, so they must be filled before any sign
 * call. Library failures are turned into CommandException2 with localized messages by matching
 * error codes or message text.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.xades.signing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.JsonObject;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.ls.LSException;

import pl.pelritec.xml.XmlDetector;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.SignatureReferenceDataSource;
import pl.pelritec.procertum.util.SignableDataSource;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.policy.PolicyException;
import pl.pelritec.procertum.xades.Reference;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESException;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignOperation;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureType2;
import pl.pelritec.socrates.cryptoagent.command.sign.document.MimeTypes;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignableDocument;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignCommandBase;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignOptions;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignatureProperties;

/**
 * Abstract base for XAdES signing commands; the format passed to the constructor goes to
 * SignCommandBase, and checkCallerFormat later compares each document's format with
 * getCallerFormat().
 */
public abstract class XadesSignCommand extends SignCommandBase {

	public XadesSignCommand(HandlerMessages messages, SignatureFormat format) {
		super(messages, format);
	}

	/**
	 * Format, mode, properties and time stamp all come from the first document only; the other
	 * documents supply data but their own format and mode are never read. An empty list fails at
	 * documents.get(0) with IndexOutOfBoundsException.
	 */
	@Override
	public JsonObject processMultiple(List<SignableDocument> documents, X509Certificate cert, PrivateKey key, SignOptions options) throws IOException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, CodedException,
			CommandException2 {
		// The property and policy setters below change this engine object, and signMultiple or
		// signManyDocuments later sign with it, so configuration has to happen first.
		UniXAdES unixades = UniXAdESFactory.getInstance();
		// Dodanie dodatkowych elementow do podpisywania
		SignableDocument doc = documents.get(0);
		applySignProperties(doc, options, unixades);

		// Wybranie polityki podpisu i znacznika czasu
		unixades.setSignaturePolicy(getPolicy(doc.getFormat()));
		// applyTimeStamp acts only for XAdES_T and XAdES_C, so it has no effect for plain XAdES.
		applyTimeStamp(doc, options, unixades);

		// Ten typ komendy obsługuje tylko XAdES
		if (!doc.getFormat().isXAdES()) {
			throw new CommandException2().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.format.invalid"));
		}
		// Neither multi-document path runs the verify step that process uses to build XAdES-C
		// output, so that format is refused here.
		if (SignatureFormat.XAdES_C.equals(doc.getFormat())) {
			throw new CommandException2().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.format.notSupported"));
		}

		// Dodanie / Złozenie podpisu
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// ADD_SIGN adds one signature to an existing signature document; SIGN builds a new
		// signature over every document in the list; any other mode is rejected.
		if (SignOperation.ADD_SIGN.equals(doc.getMode())) {
			signMultiple(unixades, documents, key, cert, options, output);
		} else if (SignOperation.SIGN.equals(doc.getMode())) {
			signManyDocuments(unixades, documents, key, cert, output);
		} else {
			throw new CommandException2().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.mode.invalid"));
		}

		// The extension always comes from SignatureFormat.XAdES, even when the documents request
		// XAdES_T.
		String filename = getMessage("filename.oneSignForManyData") + "." + SignatureFormat.XAdES.getExtension();
		return createSignatureResponse(output.toByteArray(), doc, filename);
	}

	/**
	 * Adds a signature alongside the first existing signature in the first document, with data
	 * sources rebuilt from that signature's references.
	 */
	private void signMultiple(UniXAdES unixades, List<SignableDocument> documents, PrivateKey key, X509Certificate cert, SignOptions options, OutputStream output) throws IOException, CertificateException, CodedException, CommandException2
			{
		SignableDocument doc = documents.get(0);
		InputStream input = null;
		// Created before the try so that the finally block can close every source stream made so
		// far, even if collectDataSources throws partway through.
		ArrayList<SignableDataSource> sources = new ArrayList<SignableDataSource>();
		try {
			// Pobranie strumienia z podpisem ktory ma zostac dopodpisany
			input = getDocumentStream(doc);
			// Only the first signature is read. If the stream holds no signature, get(0) throws
			// here, outside the exception mapping in addSignaturesToStream.
			SignatureInfo sig = unixades.getSignatures(input).get(0);
			// The first stream has been consumed by parsing, so it is closed and a fresh stream
			// over the same bytes is opened for the add-sign call.
			IOUtils.closeQuietly(input);

			collectDataSources(unixades, documents, sources, sig);
			// Dodanie podpisow
			input = getDocumentStream(doc);
			addSignaturesToStream(unixades, key, cert, options, input, sources, doc, output);
		} finally {
			// Each SignatureReferenceDataSource wraps its own in-memory stream; they are closed
			// whether signing succeeded or not.
			for (SignableDataSource dataSource : sources) {
				IOUtils.closeQuietly(dataSource.getInputStream());
			}
			IOUtils.closeQuietly(input);
		}

	}

	/**
	 * Uses the separately supplied signature bytes when the document carries one; otherwise the
	 * content itself is taken as the signature container.
	 */
	private InputStream getDocumentStream(SignableDocument doc) {
		ByteArrayInputStream input;
		if (doc.isSignature()) {
			input = new ByteArrayInputStream(doc.getDecodedSignature());
		} else {
			input = new ByteArrayInputStream(doc.getDecodedContent());
		}
		return input;
	}

	/**
	 * Sprawdza czy podane argumenty zgodadają się z danymi istniejącymi w istniejącym podpisie
	 * 
	 * @param unixades
	 *            API XAdES
	 * @param listToSign
	 *            lista dokumentów do wykorzystania w podpisie
	 * @param sources
	 *            lista źródeł danych do wykorzystania w podpisie
	 * @param xadesSig
	 *            istniejący podpis
	 * @throws IOException
	 *             wyjątek wejścia wyjścia
	 * @throws CodedException
	 *             wyjątek kryptograficzny
	 * @throws CommandException2
	 *             wyjątek identyfikowalny błędem
	 */
	private void collectDataSources(UniXAdES unixades, List<SignableDocument> listToSign, ArrayList<SignableDataSource> sources, SignatureInfo xadesSig) throws IOException, CodedException, CommandException2 {
		SignableDocument doc = listToSign.get(0);
		// A raw list whose elements are cast to SignedDataReference below.
		List references = xadesSig.getSignedDataReferences();
		// Dopodpisanie referencji zewnętrznych, typu detached
		if (doc.getType() == SignatureType2.DETACHED) {
			Iterator iterator = listToSign.iterator();

			for (int i = 0; i < references.size(); i++) {
				SignedDataReference ref = (SignedDataReference) references.get(i);

				// Każdej referencji musi odpowiadać dokument
				if (!iterator.hasNext()) {
					throw new CommandException2().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.referenceProblem"));
				}

				SignableDocument docToSign = (SignableDocument) iterator.next();
				// Each document used as detached data is shown before it is attached to a
				// reference.
				showDocument(docToSign);

				sources.add(createDataSource(docToSign, xadesSig.getId(), ref.getId(), unixades));
			}
		} else {
			// In the non-detached case every reference draws its data from the same first
			// document, extracted by reference id.
			for (int i = 0; i < references.size(); i++) {
				SignedDataReference ref = (SignedDataReference) references.get(i);

				// pomijane są referencje z pustym URI
				if (!"".equals(ref.getURI().toString())) {
					sources.add(createDataSource(doc, xadesSig.getId(), ref.getId(), unixades));
				}
			}
		}
	}

	/**
	 * Tworzy obiekt źródła danych na podstawie jego typu
	 * 
	 * @param doc
	 *            dokument do podpisania
	 * @param signatureId
	 *            identyfikator istniejącego podpisu (zewnętrznego, jezeli jest detached)
	 * @param referenceId
	 *            identyfikator referencji (z podpisu zewnętrznego jeżeli jest detached)
	 * @param unixades
	 *            API XAdES
	 * @return źródło do podpisywania
	 * @throws IOException
	 *             wyjątek wejścia wyjścia
	 * @throws CodedException
	 *             wyjątek kryptograficzny
	 */
	private SignableDataSource createDataSource(SignableDocument doc, String signatureId, String referenceId, UniXAdES unixades) throws IOException, CodedException {
		// Detached data is the raw decoded content. For other types the referenced data is
		// extracted from the XML held in the content, by signature id and reference id, and
		// buffered in memory.
		InputStream input;

		if (doc.getType() == SignatureType2.DETACHED) {
			input = new ByteArrayInputStream(doc.getDecodedContent());
		} else {
			input = readContentWithIds(unixades, new ByteArrayInputStream(doc.getDecodedContent()), signatureId, referenceId);
		}

		return new SignatureReferenceDataSource(referenceId, input);
	}

	/**
	 * Picks one of four add-sign variants: qualified or not by certificate, XML or binary by the
	 * isOnlyXmlContentType option rather than by isXmlDocument. Every mapped exception handler
	 * rethrows, so the method returns normally only after a successful signature.
	 */
	private void addSignaturesToStream(UniXAdES unixades, PrivateKey key, X509Certificate cert, SignOptions options, InputStream input, ArrayList<SignableDataSource> listDataSources, SignableDocument sigDoc, OutputStream output) throws IOException, CertificateException, CodedException,
			CommandException2 {

		SignableDataSource[] dataSources = listDataSources.toArray(new SignableDataSource[0]);
		boolean xmlMode = options.getSignatureProperties().isOnlyXmlContentType();
		String filename = sigDoc.getFileName();
		SignatureType2 type = sigDoc.getType();
		try {
			// A qualified certificate selects the engine's qualified-signature methods; this
			// choice is repeated at every signing call in this class.
			if (CertificateValidator.isQualified(cert)) {
				if (xmlMode) {
					unixades.addSignXMLQualified(input, cert, key, output, dataSources);
				} else {
					unixades.addSignBinaryQualified(input, cert, key, output, dataSources);
				}
			} else {
				if (xmlMode) {
					unixades.addSignXML(input, cert, key, output, dataSources);
				} else {
					unixades.addSignBinary(input, cert, key, output, dataSources);
				}
			}
		} catch (IllegalArgumentException e) {
			handleIllegalArgument(filename, type, e);
		} catch (LSException e) {
			handleDomError(filename, e);
		} catch (IndexOutOfBoundsException e) {
			handleIndexOutOfBounds(filename, e);
		} catch (UniXAdESException e) {
			handleXadesException(e);
		}

	}

	/**
	 * Builds one Reference per document and signs them all in a single signature. The finally
	 * block closes the streams of the references created so far, even when preparation stopped
	 * midway.
	 */
	private void signManyDocuments(UniXAdES unixades, List<SignableDocument> documents, PrivateKey key, X509Certificate cert, OutputStream output) throws IOException, URISyntaxException, CertificateException, CodedException {
		ArrayList<Reference> references = new ArrayList<Reference>();
		try {
			// Sprawdzenie czy wszystkie dokumenty istnieją i wyświetlają się w
			// podglądzie
			// Zebranie danych do podpisania
			prepareReferences(unixades, documents, references);

			signWithReferences(unixades, key, cert, references, output);
		} finally {
			// Zwalniania tymczasowych strumieni z zawartością
			for (Reference reference : references) {
				IOUtils.closeQuietly(reference.getDataToSign());
			}
		}
	}

	/**
	 * Each document is shown, turned into a Reference and written into the engine's properties.
	 * Because applyDocumentProperties sets the same keys every time, values from later documents
	 * replace earlier ones, and the last document's algorithms, file name and content type remain
	 * when signing runs.
	 */
	private void prepareReferences(UniXAdES unixades, List<SignableDocument> documents, ArrayList<Reference> references) throws UnsupportedEncodingException, URISyntaxException {
		ArrayList<String> referencesFileNames = new ArrayList<String>();
		for (SignableDocument doc : documents) {
			showDocument(doc);
			Reference ref = createReference(doc, referencesFileNames);
			references.add(ref);
			// Dodaj podstawowe informacje o dokumencie
			applyDocumentProperties(doc, unixades);

			referencesFileNames.add(ref.getFileToSignURI().toString());
		}
	}

	/**
	 * The first Reference argument is true for data not recognised as XML by isXmlDocument. The
	 * URI is the URL-encoded file name and the stream holds the decoded content.
	 */
	private Reference createReference(SignableDocument doc, List<String> listFileNames) throws UnsupportedEncodingException, URISyntaxException {
		ByteArrayInputStream input = new ByteArrayInputStream(doc.getDecodedContent());
		SignatureType type = toSignatureType(doc.getType());
		URI filename = encodeFileNameUri(doc);

		return new Reference(!isXmlDocument(doc), type, filename, input);
	}

	/**
	 * All references go into one sign or signQualified call, so a single signature covers every
	 * document.
	 */
	private void signWithReferences(UniXAdES unixades, PrivateKey key, X509Certificate cert, ArrayList<Reference> listReferences, OutputStream output) throws IOException, CertificateException, CodedException {

		Reference[] references = listReferences.toArray(new Reference[0]);
		// Wykonaj podpis
		if (CertificateValidator.isQualified(cert)) {
			unixades.signQualified(cert, key, output, references);
		} else {
			unixades.sign(cert, key, output, references);
		}
	}

	/**
	 * The order is fixed: format check, display, engine configuration, then signing. If the format
	 * is none of XAdES, XAdES_T or XAdES_C, no branch writes to output and the response carries an
	 * empty byte array.
	 */
	@Override
	public JsonObject process(SignableDocument doc, X509Certificate cert, PrivateKey key, SignOptions options) throws IOException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, CodedException, CommandException2 {

		// Sprawdzam czy format komendy zgadza się z podanym
		checkCallerFormat(doc);

		// Pokazanie dokumentu
		showDocument(doc);

		UniXAdES unixades = UniXAdESFactory.getInstance();

		// Dodanie dodatkowych elementow do podpisywania
		applySignProperties(doc, options, unixades);

		// Wybranie polityki podpisu i znacznika czasu
		unixades.setSignaturePolicy(getPolicy(doc.getFormat()));
		applyTimeStamp(doc, options, unixades);

		// Podpisanie dokumentu zgodnie z żądanym formatem i typem
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// XAdES-C needs the extra verify pass; XAdES and XAdES-T differ only in the time stamp
		// already configured above.
		if (doc.getFormat() == SignatureFormat.XAdES_C) {
			signAndVerify(doc, cert, key, unixades, output);
		} else if (doc.getFormat() == SignatureFormat.XAdES || doc.getFormat() == SignatureFormat.XAdES_T) {
			signByMode(doc, cert, key, unixades, output);
		}
		return createSignatureResponse(output.toByteArray(), doc);
	}

	/**
	 * When the command is bound to one of the three XAdES formats, the document must request
	 * exactly that format. A caller format outside these three passes without a check.
	 */
	private void checkCallerFormat(SignableDocument doc) throws CommandException2 {
		if (getCallerFormat() == SignatureFormat.XAdES_T && doc.getFormat() != SignatureFormat.XAdES_T) {
			throwOperationException();
		} else if (getCallerFormat() == SignatureFormat.XAdES_C && doc.getFormat() != SignatureFormat.XAdES_C) {
			throwOperationException();
		} else if (getCallerFormat() == SignatureFormat.XAdES && doc.getFormat() != SignatureFormat.XAdES) {
			throwOperationException();
		}
	}

	/**
	 * Content description, reason and commitment type indication are copied into both the sign and
	 * the verify property sets. Both the signing call and the later verify call in signAndVerify
	 * then see the same values.
	 */
	private void applySignProperties(SignableDocument doc, SignOptions options, UniXAdES unixades) {
		addContentDescription(doc.getContentDescription(), unixades.getSignProperties());
		addContentDescription(doc.getContentDescription(), unixades.getVerifyProperties());

		SignatureProperties prop = options.getSignatureProperties();
		addSignReason(prop.getReason(), unixades.getSignProperties());
		addSignReason(prop.getReason(), unixades.getVerifyProperties());

		addSignCommitmentTypeIndication(prop.getCommitmentTypeIndication(), unixades.getSignProperties());
		addSignCommitmentTypeIndication(prop.getCommitmentTypeIndication(), unixades.getVerifyProperties());
	}

	/**
	 * For XAdES_T the time-stamp authority goes into the sign properties. For XAdES_C it goes into
	 * the verify properties, which the XADES_C verify call in signAndVerify runs with.
	 */
	private void applyTimeStamp(SignableDocument doc, SignOptions options, UniXAdES unixades) throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {

		if (doc.getFormat() == SignatureFormat.XAdES_T) {
			addTimeStamp(options.getTimeStampAuthority(), unixades.getSignProperties());
		} else if (doc.getFormat() == SignatureFormat.XAdES_C) {
			addTimeStamp(options.getTimeStampAuthority(), unixades.getVerifyProperties());
		}
	}

	/**
	 * XAdES-C is produced only in SIGN mode. A fresh signature is created and then verified with
	 * ValidationDataFormat.XADES_C, and the verify call writes the final result into output.
	 */
	private void signAndVerify(SignableDocument doc, X509Certificate cert, PrivateKey key, UniXAdES unixades, ByteArrayOutputStream output) throws IOException, URISyntaxException, CertificateException, CodedException, CommandException2 {
		if (!doc.getMode().isSign()) {
			throwUnsupportedOperationException(doc);
		}

		// An intermediate buffer keeps the unverified signature out of output, which receives only
		// the verifier's XAdES-C result.
		ByteArrayOutputStream signatureToVerify = new ByteArrayOutputStream();
		signXades(doc, cert, key, unixades, signatureToVerify);

		try {
			// With explicit type the signature does not carry the data, so the decoded content is
			// passed to verify as a separate stream.
			if (doc.getType().isExplicit()) {
				ByteArrayInputStream input = new ByteArrayInputStream(doc.getDecodedContent());
				if (CertificateValidator.isQualified(cert)) {
					unixades.verifyQualified(new ByteArrayInputStream(signatureToVerify.toByteArray()), input, ValidationDataFormat.XADES_C, output);
				} else {
					unixades.verify(new ByteArrayInputStream(signatureToVerify.toByteArray()), input, ValidationDataFormat.XADES_C, output);
				}
			} else {
				if (CertificateValidator.isQualified(cert)) {
					unixades.verifyQualified(new ByteArrayInputStream(signatureToVerify.toByteArray()), ValidationDataFormat.XADES_C, output);
				} else {
					unixades.verify(new ByteArrayInputStream(signatureToVerify.toByteArray()), ValidationDataFormat.XADES_C, output);
				}
			}
		} catch (UniXAdESVerifyException e) {
			// Only a policy failure with the TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR code gets a
			// localized message; every other verify failure is rethrown unchanged.
			if (e.getCause() instanceof PolicyException) {
				PolicyException policyEx = (PolicyException) e.getCause();
				if (ErrorCode.TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR.equals(policyEx.getErrorCode())) {
					throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.tstResponseSignerNotFromTrustAnchor"));
				}
			}
			throw e;
		}
	}

	/**
	 * The mode checks run in a fixed order, sign then add-sign then countersign, and the first
	 * true one wins; other modes are rejected.
	 */
	private void signByMode(SignableDocument doc, X509Certificate cert, PrivateKey key, UniXAdES unixades, ByteArrayOutputStream output) throws IOException, URISyntaxException, CertificateException, CodedException, CommandException2 {
		if (doc.getMode().isSign()) {
			signXades(doc, cert, key, unixades, output);
		} else if (doc.getMode().isAddSign()) {
			addSignXades(doc, cert, key, unixades, output);
		} else if (doc.getMode().isCounterSign()) {
			counterSign(doc, cert, key, unixades, output);
		} else {
			throwUnsupportedOperationException(doc);
		}
	}

	/**
	 * With exactly one SignatureInfo on the document, that signature's id is countersigned. With
	 * zero or several, the overload without an id is used and the engine chooses the target.
	 */
	private void counterSign(SignableDocument doc, X509Certificate cert, PrivateKey key, UniXAdES unixades, ByteArrayOutputStream output) throws CertificateException, CodedException, CommandException2 {
		String filename = doc.getFileName();
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(doc.getDecodedContent());
			List sigs = doc.getSignaturesInfo();
			if (CertificateValidator.isQualified(cert)) {

				if (sigs.size() == 1) {
					unixades.counterSignQualified(input, ((SignatureInfo) sigs.get(0)).getId(), cert, key, output);
				} else {
					unixades.counterSignQualified(input, cert, key, output);
				}

			} else {
				if (sigs.size() == 1) {
					unixades.counterSign(input, ((SignatureInfo) sigs.get(0)).getId(), cert, key, output);
				} else {
					unixades.counterSign(input, cert, key, output);
				}
			}
		} catch (LSException e) {
			// This is the standard XML parser text for input that does not start with XML markup,
			// so it is reported as a file that is not a XAdES signature.
			if (e.getMessage().contains("Content is not allowed in prolog")) {
				throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.counterSign.notXadesSignature", filename));
			} else {
				throw e;
			}
		} catch (UniXAdESException e) {
			// A missing Signature element is reported as a file without a signature; other engine
			// errors are rethrown unchanged.
			if (ErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND.equals(e.getErrorCode())) {
				throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.counterSign.fileWithNoSignature", filename));
			}
			throw e;
		}
	}

	/**
	 * Creates a new signature over the document's decoded content. Document properties are set on
	 * the engine first, and the call is chosen by certificate qualification and by isXmlDocument.
	 */
	public void signXades(SignableDocument doc, X509Certificate cert, PrivateKey key, UniXAdES unixades, ByteArrayOutputStream output) throws IOException, URISyntaxException, CertificateException, CodedException {
		// Pozyskaj strumien do podpisywania
		ByteArrayInputStream input = new ByteArrayInputStream(doc.getDecodedContent());
		SignatureType signType = toSignatureType(doc.getType());

		// Dodaj podstawowe informacje o dokumencie
		applyDocumentProperties(doc, unixades);

		// Wykonaj podpis
		if (CertificateValidator.isQualified(cert)) {
			if (isXmlDocument(doc)) {
				unixades.signXMLQualified(input, encodeFileNameUri(doc), cert, key, signType, output);
			} else {
				unixades.signBinaryQualified(input, encodeFileNameUri(doc), cert, key, signType, output);
			}
		} else {
			if (isXmlDocument(doc)) {
				unixades.signXML(input, encodeFileNameUri(doc), cert, key, signType, output);
			} else {
				unixades.signBinary(input, encodeFileNameUri(doc), cert, key, signType, output);
			}
		}
	}

	/**
	 * Digest and signature algorithm names come from the document's signature algorithm and are
	 * set only for signing. File name and content type go into both sign and verify properties.
	 */
	private void applyDocumentProperties(SignableDocument doc, UniXAdES unixades) {
		unixades.getSignProperties().setProperty("pl.pelritec.procertum.xades.defaultDigestAlg", doc.getSignatureAlgorithm().getXADESDigestAlgorithmName());
		unixades.getSignProperties().setProperty("pl.pelritec.procertum.xades.defaultSignatureAlg", doc.getSignatureAlgorithm().getXADESSignatureAlgorithmName());
		unixades.getSignProperties().setProperty("content.filename", doc.getFileName());
		unixades.getSignProperties().setProperty("content.type", doc.getContentType());

		unixades.getVerifyProperties().setProperty("content.filename", doc.getFileName());
		unixades.getVerifyProperties().setProperty("content.type", doc.getContentType());

	}

	/**
	 * URLEncoder applies form encoding, so "a b.pdf" becomes "a+b.pdf", and non-ASCII characters
	 * become percent-encoded UTF-8 bytes, for example "ł" becomes "%C5%82". The result is a
	 * relative URI.
	 */
	private URI encodeFileNameUri(SignableDocument doc) throws UnsupportedEncodingException, URISyntaxException {
		String encodedFileName = URLEncoder.encode(doc.getFileName(), "UTF8");
		return new URI(encodedFileName);
	}

	/**
	 * IMPLICIT and ENVELOPING both map to ENVELOPING, and EXPLICIT and DETACHED both map to
	 * DETACHED. Any other value, including null, goes to throwIllegalArgumentException.
	 */
	private SignatureType toSignatureType(SignatureType2 signatureType) {
		SignatureType signType = null;
		if (signatureType == SignatureType2.IMPLICIT || signatureType == SignatureType2.ENVELOPING) {
			signType = SignatureType.ENVELOPING;
		} else if (signatureType == SignatureType2.ENVELOPED) {
			signType = SignatureType.ENVELOPED;
		} else if (signatureType == SignatureType2.EXPLICIT || signatureType == SignatureType2.DETACHED) {
			signType = SignatureType.DETACHED;
		} else {
			throwIllegalArgumentException(signatureType);
		}
		return signType;
	}

	private boolean isXmlDocument(SignableDocument doc) {
		// The extension test ignores case, so "Data.XML" qualifies.
		boolean isXmlFileName = doc.getFileName().toLowerCase().endsWith(".xml");

		// All three tests must pass: ".xml" name, XML content type and XmlDetector accepting the
		// bytes. For example, "data.txt" holding valid XML is still signed as binary.
		return (isXmlFileName && MimeTypes.isXmlContentType(doc.getContentType()) && XmlDetector.canSignAsXML(new ByteArrayInputStream(doc.getDecodedContent())));
	}

	/**
	 * input is the existing signature: the separate signature bytes when present, otherwise the
	 * content. content is a second, independent stream over the decoded content, since each stream
	 * is consumed once by the engine.
	 */
	public void addSignXades(SignableDocument doc, X509Certificate cert, PrivateKey key, UniXAdES unixades, ByteArrayOutputStream output) throws IOException, CertificateException, CodedException, CommandException2 {
		ByteArrayInputStream input;
		if (doc.isSignature()) {
			input = new ByteArrayInputStream(doc.getDecodedSignature());
		} else {
			input = new ByteArrayInputStream(doc.getDecodedContent());
		}

		String filename = doc.getFileName();
		SignatureType2 type = doc.getType();
		try {
			ByteArrayInputStream content = new ByteArrayInputStream(doc.getDecodedContent());

			if (CertificateValidator.isQualified(cert)) {
				addSignQualifiedByType(doc, cert, key, unixades, output, input, content);
			} else {
				addSignByType(doc, cert, key, unixades, output, input, content);
			}
		} catch (IllegalArgumentException e) {
			handleIllegalArgument(filename, type, e);
		} catch (LSException e) {
			handleDomError(filename, e);
		} catch (IndexOutOfBoundsException e) {
			handleIndexOutOfBounds(filename, e);
		} catch (UniXAdESException e) {
			handleXadesException(e);
		}

	}

	/**
	 * For ENVELOPED the content already embeds the signature, so it alone is passed. For
	 * ENVELOPING the signed data is first extracted from the content. For other types the existing
	 * signature and the raw content are passed side by side.
	 */
	private void addSignQualifiedByType(SignableDocument doc, X509Certificate cert, PrivateKey key, UniXAdES unixades, ByteArrayOutputStream output, InputStream input, InputStream content) throws IOException, CodedException {
		if (!isXmlDocument(doc)) {
			if (doc.getType() == SignatureType2.ENVELOPED) {
				unixades.addSignBinaryQualified(content, cert, key, output);
			} else if (doc.getType() == SignatureType2.ENVELOPING) {
				// readContent pulls the enveloped data out of the XML so the engine receives the
				// data itself rather than its container.
				unixades.addSignBinaryQualified(input, readContent(unixades, content), cert, key, output);
			} else {
				unixades.addSignBinaryQualified(input, content, cert, key, output);
			}
		} else {
			if (doc.getType() == SignatureType2.ENVELOPED) {
				unixades.addSignXMLQualified(content, cert, key, output);
			} else if (doc.getType() == SignatureType2.ENVELOPING) {
				unixades.addSignXMLQualified(input, readContent(unixades, content), cert, key, output);
			} else {
				unixades.addSignXMLQualified(input, content, cert, key, output);
			}
		}
	}

	/**
	 * Same branch structure as addSignQualifiedByType, but calling the non-qualified engine
	 * methods.
	 */
	private void addSignByType(SignableDocument doc, X509Certificate cert, PrivateKey key, UniXAdES unixades, ByteArrayOutputStream output, InputStream input, InputStream content) throws IOException, CodedException {
		if (!isXmlDocument(doc)) {
			if (doc.getType() == SignatureType2.ENVELOPED) {
				unixades.addSignBinary(content, cert, key, output);
			} else if (doc.getType() == SignatureType2.ENVELOPING) {
				unixades.addSignBinary(input, readContent(unixades, content), cert, key, output);
			} else {
				unixades.addSignBinary(input, content, cert, key, output);
			}
		} else {
			if (doc.getType() == SignatureType2.ENVELOPED) {
				unixades.addSignXML(content, cert, key, output);
			} else if (doc.getType() == SignatureType2.ENVELOPING) {
				unixades.addSignXML(input, readContent(unixades, content), cert, key, output);
			} else {
				unixades.addSignXML(input, content, cert, key, output);
			}
		}
	}

	/**
	 * Lets the engine extract the signed data from the XML without ids, and buffers it fully in
	 * memory as a new stream.
	 */
	private InputStream readContent(UniXAdES unixades, InputStream xmlInputStream) throws IOException, CodedException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		unixades.getContent(xmlInputStream, content);
		return new ByteArrayInputStream(content.toByteArray());
	}

	/**
	 * Like readContent, but targets the data of one reference inside one signature, identified by
	 * sigId and dataId.
	 */
	private InputStream readContentWithIds(UniXAdES unixades, InputStream xmlInputStream, String sigId, String dataId) throws IOException, CodedException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		unixades.getContent(xmlInputStream, sigId, dataId, content);
		return new ByteArrayInputStream(content.toByteArray());
	}

	/**
	 * Maps known engine message fragments to localized messages; the last argument names the
	 * signature type the existing file actually needs. Both DETACHED fragments give the same
	 * message, and an unmatched message rethrows the original exception.
	 */
	private void handleIllegalArgument(String filename, SignatureType2 type, IllegalArgumentException e) throws CommandException2 {
		if (e.getMessage().contains("Signature must not contain reference to DETACHED data")) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.addSignForOtherType", type, filename, SignatureType2.DETACHED));
		} else if (e.getMessage().contains("Signature must not contain reference of type: ENVELOPED")) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.addSignForOtherType", type, filename, SignatureType2.ENVELOPED));
		} else if (e.getMessage().contains("Signature does not contain any Signature element")) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.addSign.fileWithNoSignature", filename));
		} else if (e.getMessage().contains("There is no datasource for reference Id")) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.addSignForOtherType", type, filename, SignatureType2.ENVELOPING));
		} else if (e.getMessage().contains("There is no datasource for DETACHED reference with Id")) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.addSignForOtherType", type, filename, SignatureType2.DETACHED));
		} else if (e.getMessage().contains("Datasource must not be specified for ENVELOPED reference")) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
		} else {
			throw e;
		}
	}

	/**
	 * A parser prolog error means the supplied file is not XML, so it is reported as not being a
	 * XAdES signature; other DOM errors are rethrown.
	 */
	private void handleDomError(String filename, LSException e) throws CommandException2 {
		if (e.getMessage().contains("Content is not allowed in prolog")) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.addSign.notXadesSignature", filename));
		} else {
			throw e;
		}
	}

	/**
	 * Any index error raised during an add-sign call is reported as a file that contains no
	 * signature.
	 */
	private void handleIndexOutOfBounds(String filename, IndexOutOfBoundsException e) throws CommandException2 {
		throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.addSign.fileWithNoSignature", filename));
	}

	/**
	 * Only the incompatible-data error code is translated; other engine errors propagate
	 * unchanged.
	 */
	private void handleXadesException(UniXAdESException e) throws UniXAdESException, CommandException2 {
		if (ErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE.equals(e.getErrorCode())) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
		}
		throw e;
	}
}
