/*
 * Wraps a signature file on disk and, during construction, detects its format, reads its
 * signatures and works out where the signed document lives: inside this file, beside it, at a file
 * URI or on the network. loadSignature dispatches to one of three process methods. Each refills
 * signatureInfos and sets the packaging, the signed document's name, type and file, and readiness.
 * setSignedDocumentFile recomputes readiness from whether the file exists, so process methods that
 * call setReadyToProcess after it override that result. getStatus shows a not-ready text until
 * readiness is set. The exportSignatureContent methods later write embedded content to a chosen
 * file.
 */
package pl.pelritec.swing.signature;

import iaik.xml.crypto.utils.URIException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.pdf.PdfEngineFactory;
import pl.pelritec.procertum.pdf.PdfException;
import pl.pelritec.procertum.pdf.PdfSigner;
import pl.pelritec.procertum.signing.SignatureService;
import pl.pelritec.procertum.signing.SignatureServiceFactory;
import pl.pelritec.procertum.signing.TaggingMode;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.SignatureUtils.SignatureFormat;
import pl.pelritec.procertum.util.SignatureUtils.SignaturePackaging;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;

public class SignatureFile extends FileWithStatus {
	private static final Logger log = LoggerFactory.getLogger(SignatureFile.class);

	private boolean verified;

	private SignaturePackaging signatureContentType;
	private SignatureFormat signatureType;

	private File signedDocumentFile = null;
	private String signedDocumentFileName = null;
	/**
	 * Starts true and enveloped XAdES leaves it so. The process methods set it true only when the
	 * document name had to be guessed for explicit ETSI or detached XAdES, and false in their
	 * other branches.
	 */
	private boolean allowChangeSignedDocumentType = true;
	private String signedDocumentType = "";
	private VerificationResult verificationStatus = null;

	private final List<SignatureInfo> signatureInfos = new ArrayList<SignatureInfo>();
	/**
	 * A read-only view over the same list, so callers see each clear-and-refill but cannot change
	 * the list themselves.
	 */
	private final List<SignatureInfo> signatureInfosReadOnly = Collections.unmodifiableList(signatureInfos);

	public boolean isAllowChangeSignedDocumentType() {
		return allowChangeSignedDocumentType;
	}

	public void setAllowChangeSignedDocumentType(boolean allowChangeTargetDocType) {
		this.allowChangeSignedDocumentType = allowChangeTargetDocType;
	}

	/**
	 * Opens the file, asks SignatureUtils.isCAdESSignature and closes the stream in finally. If
	 * the file cannot be opened, FileNotFoundException propagates instead of a false result.
	 */
	public static boolean isEtsiSignature(File file) throws FileNotFoundException {
		log.debug("Sprawdzanie czy plik jest podpisem ETSI");
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			if (SignatureUtils.isCAdESSignature(is)) {
				log.debug("Sprawdzany plik jest podpisem ETSI");
				return true;
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
		log.debug("Sprawdzany plik nie jest podpisem ETSI");
		return false;
	}

	public static boolean isXAdESSignature(File file) throws FileNotFoundException {
		log.debug("Sprawdzanie czy plik jest podpisem XAdES");
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			if (SignatureUtils.isXAdESSignature(is)) {
				log.debug("Sprawdzany plik jest podpisem XAdES");
				return true;
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
		log.debug("Sprawdzany plik nie jest podpisem XAdES");
		return false;
	}

	public SignatureFile(File dir) throws IOException, CodedException {
		this(dir.getPath());
	}

	public SignatureFile(String pathname) throws IOException, CodedException {
		super(pathname);
		// Status and UNKNOWN types are set first; loadSignature then overwrites the signature
		// type, and any exception it throws means no object is produced.
		setStatus(rb.getString("FileToVerify.toVerify"));
		setSignatureContentType(SignaturePackaging.UNKNOWN);
		setSignatureType(SignatureFormat.UNKNOWN);
		
		loadSignature();
	}

	public List<SignatureInfo> getSignatureInfos() {
		return signatureInfosReadOnly;
	}
	
	/**
	 * Extracts one referenced resource of the first signature by its URI. It needs XAdES and
	 * internal or MIXED packaging. Unlike the two-argument form, it does not record the output as
	 * the signed document file.
	 */
	public void exportSignatureContent(File file, String uri, boolean deleteOnExit) throws IOException, CodedException {
		if (!getSignatureType().equals(SignatureFormat.XADES)) {
			throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów XAdES");
		}

		if (!getSignatureContentType().isInternal() && !getSignatureContentType().equals(SignaturePackaging.MIXED)) {
			throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów wewnętrznych");
		}
		
		if (uri == null) {
			throw new IllegalArgumentException("Resource ID nie może być null");
		}

		InputStream is = null;
		OutputStream baos = null;
		OutputStream os = null;
		try {
			// Checked before get(0) so an empty signature list fails with a clear message.
			if (signatureInfos.size() < 1) {
				throw new IllegalStateException("Brak sygnatur w podpisie " + getName());
			}

			is = new FileInputStream(this);
			// Content is buffered in memory, so the output file is only created after getContent
			// returns without throwing.
			baos = new ByteArrayOutputStream();
			UniXAdESFactory.getInstance().getContent(is, signatureInfos.get(0).getId(), uri, baos);
			// Closed early so the input is released before writing; the repeat close in finally
			// has no effect on an already closed stream.
			IOUtils.closeQuietly(is);

			os = new FileOutputStream(file);
			IOUtils.write(((ByteArrayOutputStream) baos).toByteArray(), os);
			IOUtils.closeQuietly(os);

			if (deleteOnExit) {
				// Deletion happens when the JVM exits, not now; the file stays usable for the rest
				// of the session.
				FileUtils.forceDeleteOnExit(file);
			}

		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(baos);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Whole-content export for internal signatures. XAdES goes through UniXAdES and every other
	 * format, ETSI or PDF, through SignatureService. The output file is created before extraction
	 * starts. On success it becomes the signed document file, which marks this object ready
	 * because the file now exists.
	 */
	public void exportSignatureContent(File file, boolean deleteOnExit) throws IOException, CodedException {
		if (!getSignatureContentType().isInternal()) {
			throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów wewnętrznych");
		}

		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(this);
			os = new FileOutputStream(file);

			if (getSignatureType().equals(SignatureFormat.XADES)) {
				UniXAdESFactory.getInstance().getContent(is, os);
			} else {
				SignatureServiceFactory.getInstance().getContent(is, os);
			}

			if (deleteOnExit) {
				FileUtils.forceDeleteOnExit(file);
			}

			setSignedDocumentFile(file);

		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}

	public void exportSignatureContent(File file) throws IOException, CodedException {
		exportSignatureContent(file, false);
	}

	/**
	 * The file is opened twice because each library call consumes its stream: once for the tagging
	 * mode, once for the signature list. With no signatures, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private void processEtsiSignature() throws IOException, CodedException {
		InputStream is = null;
		try {
			SignatureService signatureService = SignatureServiceFactory.getInstance();

			is = new FileInputStream(getPath());
			TaggingMode taggingMode = signatureService.getSignatureType(is);

			IOUtils.closeQuietly(is);

			is = new FileInputStream(getPath());
			signatureInfos.clear();
			signatureInfos.addAll(signatureService.getSignatures(is));

			IOUtils.closeQuietly(is);

			String contentFileName = signatureInfos.get(0).getContentFileName();

			// TaggingMode values other than EXPLICIT and IMPLICIT change nothing here beyond the
			// refilled signature list.
			switch (taggingMode) {		
			case EXPLICIT:
				signatureContentType = SignaturePackaging.EXPLICIT;
				if (contentFileName != null) {
					setAllowChangeSignedDocumentType(false);
					setSignedDocumentFileName(contentFileName);
					setSignedDocumentType(FilenameUtils.getExtension(contentFileName));
				} else {
					setAllowChangeSignedDocumentType(true);
					// With no recorded name, the document is assumed to be this file minus its
					// last extension, e.g. report.pdf.p7s gives report.pdf with type pdf.
					setSignedDocumentFileName(FilenameUtils.removeExtension(getName()));
					setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));
				}

				// An explicit signature's document must sit in the same directory under the
				// derived name; readiness follows from whether it is found.
				File file = new File(getParent(), getSignedDocumentFileName());
				if (file.exists() && file.isFile()) {
					setSignedDocumentFile(file);
					setReadyToProcess(true);
				} else {
					setSignedDocumentFile(null);
					setReadyToProcess(false);
				}
				break;
			// Content is embedded, so readiness is true even with no document file;
			// setReadyToProcess(true) must follow setSignedDocumentFile(null), which clears it.
			case IMPLICIT:
				signatureContentType = SignaturePackaging.IMPLICIT;
				setAllowChangeSignedDocumentType(false);
				setSignedDocumentFile(null);
								
				if (contentFileName != null) {
					setSignedDocumentFileName(contentFileName);
					setSignedDocumentType(FilenameUtils.getExtension(contentFileName));
				} else {
					setSignedDocumentFileName(FilenameUtils.removeExtension(getName()));
					setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));
				}
				setReadyToProcess(true);
				break;
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Only the first signature's references decide packaging. More than one reference is treated
	 * as MIXED and marked ready without locating any file. With no references, get(0) throws.
	 */
	private void processXAdESSignature() throws FileNotFoundException, CodedException {
		InputStream is = null;
		try {
			UniXAdES xades = UniXAdESFactory.getInstance();

			is = new FileInputStream(this);
			signatureInfos.clear();
			signatureInfos.addAll(xades.getSignatures(is));

			IOUtils.closeQuietly(is);

			SignatureInfo firstSignature = signatureInfos.get(0);

			if (firstSignature.getSignedDataReferences().size() > 1) {
				signatureContentType = SignaturePackaging.MIXED;
				setReadyToProcess(true);
			} else {
				URI referenceURI = firstSignature.getSignedDataReferences().get(0).getURI();
				String contentFileName = firstSignature.getSignedDataReferences().get(0).getContentFileName();

				SignaturePackaging referenceType = SignaturePackaging.fromURI(referenceURI);

				switch (referenceType) {
				// The signed data lives inside this very file, so it is its own signed document.
				case ENVELOPED:
					signatureContentType = SignaturePackaging.ENVELOPED;
					setSignedDocumentFile(this);
					setSignedDocumentFileName(getName());
					setSignedDocumentType(FilenameUtils.getExtension(getName()));
					setReadyToProcess(true);
					break;
				case ENVELOPING:
					signatureContentType = SignaturePackaging.ENVELOPING;
					setAllowChangeSignedDocumentType(false);
					setSignedDocumentFile(null);

					if (contentFileName != null) {
						setSignedDocumentFileName(contentFileName);
						setSignedDocumentType(FilenameUtils.getExtension(contentFileName));
					} else {
						setSignedDocumentFileName(FilenameUtils.removeExtension(getName()));
						setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));
					}

					setReadyToProcess(true);
					break;
				case DETACHED:
					signatureContentType = SignaturePackaging.DETACHED;
					setAllowChangeSignedDocumentType(false);
					setSignedDocumentFile(null);

					if (contentFileName != null) {
						setAllowChangeSignedDocumentType(false);
						setSignedDocumentFileName(contentFileName);
						setSignedDocumentType(FilenameUtils.getExtension(contentFileName));
					} else {
						setAllowChangeSignedDocumentType(true);
						// The reference URI is unescaped to get a file name, e.g. a relative URI
						// doc%20a.xml becomes doc a.xml.
						String filename = resolveDocumentName(referenceURI);
						setSignedDocumentFileName(filename);
						setSignedDocumentType(FilenameUtils.getExtension(filename));
					}

					String filename = getSignedDocumentFileName();

					String scheme = referenceURI.getScheme();

					log.debug("Reference URI wskazuje na: " + filename);

					boolean ok = false;

					// No scheme means a relative reference, resolved against this file's
					// directory. If the name as given is absent, a URL-decoded form is tried, e.g.
					// my%20doc.xml becomes my doc.xml. Decoding errors are logged and the original
					// name kept.
					if (StringUtils.isBlank(scheme)) { // w tym samym katalogu
						File docFile = new File(getParent(), filename);
						if (!docFile.exists()) {
							URLCodec codec = new URLCodec();
							try {
								filename = codec.decode(filename, "UTF-8");
								File possibleDocFile = new File(FilenameUtils.concat(getParent(), filename));
								if (possibleDocFile.exists()) {
									docFile = new File(getParent(), filename);
								}
							} catch (Exception e) {
								log.warn("Błąd podczas dekodowania nazwy pliku", e);
							}
						}

						if (docFile.exists()) {
							ok = true;
							setSignedDocumentFile(docFile);
							setReadyToProcess(true);
							log.debug("Podpisany plik znajduje sie w tym samym katalogu co podpis");
						} else {
							log.warn("Podpisany dokument ({}) nie został odnaleziony", docFile);
						}
					} else if (scheme != null && (scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) { // URI plikowe
						if (scheme.equalsIgnoreCase("file")) {
							File referenceFile = new File(referenceURI);
							if (referenceFile.exists()) { // plik wskazywany przez referencje istnieje
								ok = true;
								setReadyToProcess(true);
								setSignedDocumentFile(referenceFile);
								log.debug("Podpisany plik, na który wskazuje referencja istnieje");
							} else {
								setSignedDocumentFile(null);
								log.warn("Podpisany plik, na który wskazuje referencja nieistnieje: " + referenceFile);
							}
						} else {
							log.debug("Podpisany plik znajduje się w sieci");
							ok = true;
							setSignedDocumentFile(null);
							setReadyToProcess(true);
						}
					}

					// Reached for a missing local file or an unsupported scheme; clearing the file
					// also clears readiness.
					if (false == ok) {
						log.info("Nie można odnaleźć podpisanego pliku w tym samym katalogu co podpis");
						setSignedDocumentFile(null);
					}
					break;
				// Other packaging kinds update only the signature list; readiness keeps its
				// earlier value.
				default:
					break;
				}
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Unescapes the whole URI string with the IAIK URI class. Parse errors are wrapped in
	 * CodedException. A null result falls back to this file's name without its last extension.
	 */
	private String resolveDocumentName(URI uri) throws CodedException {
		String filename = null;
		try {
			String rawUri = uri.toString();
			iaik.xml.crypto.utils.URI iaikUri = new iaik.xml.crypto.utils.URI(rawUri);
			filename = iaikUri.toUnescapedString();
		} catch (URIException e) {
			throw new CodedException(e);
		}
		
		if (filename == null) {
			filename = FilenameUtils.removeExtension(getName());
		}

		return filename;
	}

	public String getSignedDocumentType() {
		return signedDocumentType;
	}

	public void setSignedDocumentType(String signedDocumentType) {
		this.signedDocumentType = signedDocumentType;
	}

	public SignaturePackaging getSignatureContentType() {
		return signatureContentType;
	}

	private void loadSignature() throws IOException, CodedException {
		log.debug("Sprawdzanie formatu podpisu");
		SignatureFormat signatureType = SignatureUtils.getSignatureFormat(this);
		setSignatureType(signatureType);
		
		
		// There is no default branch, so a format value not listed here loads nothing and leaves
		// the fields as the constructor set them.
		switch (signatureType) {
		case XADES:
			processXAdESSignature();
			break;
		case ETSI:
			processEtsiSignature();
			break;
		case PDF:
			processPdfSignature();
			break;
		case UNKNOWN:
			throw new IllegalArgumentException(String.format("Plik '%s' nie jest poprawnym plikiem podpisu", getAbsoluteFile()));
		}
		
		
		
	}

	/**
	 * PDF signatures are embedded in the document, so the PDF itself is treated as the signed
	 * document and is always ready once parsing succeeds.
	 */
	private void processPdfSignature() throws FileNotFoundException,
			PdfException {

		InputStream is = null;
		try {

			PdfSigner pdfEngine = PdfEngineFactory.getInstance();

			is = new FileInputStream(getPath());
			signatureInfos.clear();
			signatureInfos.addAll(pdfEngine.getSignatures(is));

			signatureContentType = SignaturePackaging.IMPLICIT;
			setAllowChangeSignedDocumentType(false);
			setSignedDocumentFile(this);
			setSignedDocumentFileName(getName());
			setSignedDocumentType(FilenameUtils.getExtension(getName()));
			setReadyToProcess(true);

		} finally {
			IOUtils.closeQuietly(is);
		}

	}

	public SignatureFormat getSignatureType() {
		return signatureType;
	}

	public File getSignedDocumentFile() {
		return signedDocumentFile;
	}

	public void setSignatureContentType(SignaturePackaging signatureContentType) {
		this.signatureContentType = signatureContentType;
	}

	public void setSignatureType(SignatureFormat signatureType) {
		this.signatureType = signatureType;
	}

	/**
	 * Readiness is true only for a non-null file that exists, and false otherwise. This overwrites
	 * any earlier setReadyToProcess, so callers needing readiness without a file must set it
	 * afterwards.
	 */
	public void setSignedDocumentFile(File signedDocumentFile) {
		this.signedDocumentFile = signedDocumentFile;

		if (signedDocumentFile != null) {
			if (signedDocumentFile.exists()) {
				setReadyToProcess(true);
			} else {
				setReadyToProcess(false);
			}
		} else {
			setReadyToProcess(false);
		}
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * The stored status is hidden behind the localized not-ready text until readiness is set;
	 * setStatus still stores its value meanwhile.
	 */
	@Override
	public String getStatus() {
		if (isReadyToProcess()) {
			return super.getStatus();
		} else {
			return rb.getString("FileToVerify.notReadyToVerify");
		}
	}

	public void setSignedDocumentFileName(String signedDocumentFileName) {
		this.signedDocumentFileName = signedDocumentFileName;
	}

	public String getSignedDocumentFileName() {
		return signedDocumentFileName;
	}

	public VerificationResult getVerificationStatus() {
		return verificationStatus;
	}

	public void setVerificationStatus(VerificationResult verificationStatus) {
		this.verificationStatus = verificationStatus;
	}

}
