/*
 * Detects which kind of electronic signature a file or stream holds (XAdES, ETSI/CAdES, PDF, ASiC
 * or a time-stamp token), pairs data files with signature files by name, and extracts signed
 * content. Each probe tries to parse the input with that format's service and treats any failure
 * as "not this format", so a probe consumes the stream it is given and each File overload opens a
 * fresh stream. getSignatureFormat and getSignatureType are built on these probes, and
 * exportSignatureContent runs both before choosing a service. The conversion methods map the
 * shared ValidationLevel onto each format's own level enum.
 */
package pl.pelritec.procertum.util;

import iaik.tsp.TimeStampToken;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.asic.AsicProcessor;
import pl.pelritec.procertum.asic.AsicProcessorFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.pdf.PdfEngineFactory;
import pl.pelritec.procertum.pdf.PdfSigner;
import pl.pelritec.procertum.pdf.SignatureLevel;
import pl.pelritec.procertum.signing.SignatureService;
import pl.pelritec.procertum.signing.SignatureServiceFactory;
import pl.pelritec.procertum.signing.TaggingMode;
import pl.pelritec.xml.XmlDetector;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;

public class SignatureUtils {

	private final static Logger logger = LoggerFactory.getLogger(SignatureUtils.class);
	
	/**
	 * Extensions are stored without a leading dot; the find methods add it before appending one to
	 * a data file path.
	 */
	public final static String[] XADES_SIG_EXTS = { "xades", "xad", "sign" };
	public final static String[] ETSI_SIG_EXTS = { "sig", "p7s" };
	public final static String[] 	ETSI_POLICY_SIG_EXT = { "spol" };
	public final static String[]	XADES_POLICY_SIG_EXT = { "xml" };

	public static enum ContentEncoding {	
		XML,
		BINARY
	}
	
	public static enum SignatureFormat {
		ETSI,
		PDF,
		XADES,
		ASIC,
		UNKNOWN;
		
		public boolean isEtsi() { return this.equals(ETSI); }
		public boolean isPdf() { return this.equals(PDF); }
		public boolean isXades() { return this.equals(XADES); }
		public boolean isAsic() { return this.equals(ASIC); }
		public boolean isUnknown() { return this.equals(UNKNOWN); }
	}
	
	public static enum SignaturePackaging {
		IMPLICIT,
		ENVELOPED,
		ENVELOPING,
		EXPLICIT,
		DETACHED,
		UNKNOWN,
		MIXED;
		
		/**
		 * EXPLICIT and DETACHED keep the data outside the signature, while IMPLICIT, ENVELOPED and
		 * ENVELOPING hold it inside. MIXED and UNKNOWN fall into neither group, so callers must
		 * test for them separately.
		 */
		public boolean isExternal() { return this.equals(EXPLICIT) || this.equals(DETACHED); }
		public boolean isInternal() { return this.equals(IMPLICIT) || this.equals(ENVELOPED) || this.equals(ENVELOPING); }
		public boolean isMixed() { return this.equals(MIXED); }
		public boolean isUnknown() { return this.equals(UNKNOWN); }
		
		/**
		 * Classifies one XML signature reference. A blank URI means the signature sits inside the
		 * signed document, a same-document fragment such as "#obj1" means the data sits inside the
		 * signature, and anything else, such as "data.txt", points outside. The uri must be
		 * non-null, because toString is called on it.
		 */
		public static SignaturePackaging fromURI(URI uri) {
			if (StringUtils.isBlank(uri.toString())) {
				return ENVELOPED;
			} else if (uri.toString().startsWith("#")) {
				return ENVELOPING;
			} else {
				return DETACHED;
			} 
		}
	}
	
	/**
	 * Format-neutral levels; each convert method below maps them onto its own format's enum.
	 */
	public static enum ValidationLevel {
		/** Podstawowy podpis elektroniczny */
		BES,
		A,
		X_Type_1,
		X_Type_2,
		T,
		C,
		XL,
		XL_Type_1,
		XL_Type_2
	};
	
	/**
	 * Null maps to null. Every listed level has a XAdES counterpart, so the default branch is
	 * reached only for a constant not listed here.
	 */
	public static ValidationDataFormat convertToXAdESValidationDataFormat(ValidationLevel vl) {
		if(vl == null) {
			return null;
		}
		
		switch (vl) {
			case BES: return ValidationDataFormat.XADES;
			case T: return ValidationDataFormat.XADES_T;
			case C: return ValidationDataFormat.XADES_C;
			case A: return ValidationDataFormat.XADES_A;
			case X_Type_1: return ValidationDataFormat.XADES_X_TYPE_1;
			case X_Type_2: return ValidationDataFormat.XADES_X_TYPE_2;
			case XL: return ValidationDataFormat.XADES_X_LONG;
			case XL_Type_1: return ValidationDataFormat.XADES_X_LONG_TYPE_1;
			case XL_Type_2: return ValidationDataFormat.XADES_X_LONG_TYPE_2;
			default:
				throw new IllegalArgumentException("Unknown VerifyType: " + vl);
		}
	}
	
	/**
	 * PAdES accepts only BES, T and XL, with XL mapped to LTV. A, C and every X or XL type variant
	 * throw IllegalArgumentException.
	 */
	public static SignatureLevel convertToPAdESValidationDataFormat(ValidationLevel vl) {
		if(vl == null) {
			return null;
		}
		
		switch (vl) {
			case BES: return SignatureLevel.PADES;
			case T: return SignatureLevel.PADES_T;
			case XL: return SignatureLevel.PADES_LTV;

			default:
				throw new IllegalArgumentException("Unknown VerifyType: " + vl);
		}
	}
	
	/**
	 * Mirrors the XAdES mapping onto the ETSI signing enum; null gives null.
	 */
	public static pl.pelritec.procertum.signing.SignatureFormat convertToETSIValidationDataFormat(ValidationLevel vl) {
		if(vl == null) {
			return null;
		}
		
		switch (vl) {
			case BES: return pl.pelritec.procertum.signing.SignatureFormat.ES;
			case T: return pl.pelritec.procertum.signing.SignatureFormat.ES_T;
			case C: return pl.pelritec.procertum.signing.SignatureFormat.ES_C;
			case A: return pl.pelritec.procertum.signing.SignatureFormat.ES_A;
			case X_Type_1: return pl.pelritec.procertum.signing.SignatureFormat.ES_X_TYPE_1;
			case X_Type_2: return pl.pelritec.procertum.signing.SignatureFormat.ES_X_TYPE_2;
			case XL: return pl.pelritec.procertum.signing.SignatureFormat.ES_X_LONG;
			case XL_Type_1: return pl.pelritec.procertum.signing.SignatureFormat.ES_X_LONG_TYPE_1;
			case XL_Type_2: return pl.pelritec.procertum.signing.SignatureFormat.ES_X_LONG_TYPE_2;

			default:
				throw new IllegalArgumentException("Unknown VerifyType: " + vl);
		}
	}
	
	/**
	 * The probes run in a fixed order and the first success wins, so a file that parses as XAdES
	 * is never tested for the other formats. Each probe reopens and parses the file, so detection
	 * can read it up to four times.
	 */
	public static SignatureFormat getSignatureFormat(File sigFile) {
		if (isXAdESSignature(sigFile)) {
			return SignatureFormat.XADES;
		} else if (isETSISignature(sigFile)) {
			return SignatureFormat.ETSI;
		} else if (isPDFSignature(sigFile)) {
			return SignatureFormat.PDF;
		} else if (isASiCSignature(sigFile)) {
			return SignatureFormat.ASIC;
		} else {
			return SignatureFormat.UNKNOWN;
		} 
	}
	
	public static SignaturePackaging getSignatureType(File sigFile) {
		return getSignatureType(sigFile, null);
	}
	
	/**
	 * Passing a known format skips detection; with null the format is detected first. Any parse or
	 * I/O error is logged and the result falls back to UNKNOWN, which is also the answer for ASIC
	 * and UNKNOWN formats.
	 */
	public static SignaturePackaging getSignatureType(File sigFile, SignatureFormat sigType) {
		SignatureFormat realSigType = sigType != null ? sigType : getSignatureFormat(sigFile);
		
		switch (realSigType) {
			case ETSI:
				FileInputStream is = null;
				
				try {
					is = new FileInputStream(sigFile);
					
					// The service reports the CMS tagging mode. Only EXPLICIT and IMPLICIT map to
					// a packaging; any other mode gives UNKNOWN.
					TaggingMode mode = SignatureServiceFactory.getInstance().getSignatureType(is);
					
					switch (mode) {
						case EXPLICIT:
							return SignaturePackaging.EXPLICIT;
						case IMPLICIT:
							return SignaturePackaging.IMPLICIT;
						default:
							return SignaturePackaging.UNKNOWN;
					}
				} catch (Exception e) {
					logger.error("Bład podczas sprawdzania typu podpisu", e);
				} finally {
					IOUtils.closeQuietly(is);
				}
				break;
					
			case XADES:
				FileInputStream in = null;
				
				try {
					in = new FileInputStream(sigFile);
					
					UniXAdES service = UniXAdESFactory.getInstance();
					// Only the first signature in the document is examined. If the list is empty,
					// get(0) throws and the catch below turns that into UNKNOWN.
					SignatureInfo sig2 = (SignatureInfo)service.getSignatures(in).get(0);
					// More than one signed reference gives MIXED, whatever each reference points
					// at. With exactly one reference, its URI decides the packaging through
					// fromURI.
					if (sig2.getSignedDataReferences().size() > 1) {
						return SignaturePackaging.MIXED;
					} else {
						return SignaturePackaging.fromURI(((SignedDataReference) sig2.getSignedDataReferences().get(0)).getURI());
					}
				} catch (Exception e) {
					logger.error("Bład podczas sprawdzania typu podpisu", e);
				} finally {
					IOUtils.closeQuietly(in);
				}
				break;
				
			// PDF is always reported as IMPLICIT without opening the file.
			case PDF:
				return SignaturePackaging.IMPLICIT;
				
			default:
				break;
		}
		
		return SignaturePackaging.UNKNOWN;
	}
	
	public static boolean isCAdESSignature(InputStream is) {
		return isETSISignature(is);
	}
	
	public static boolean isCAdESSignature(File sigFile) {
		return isETSISignature(sigFile);
	}
	
	/**
	 * A stream counts as ETSI/CAdES when the signing service can read its tagging mode; any
	 * exception means false. The stream is consumed here and left open for the caller to close.
	 */
	public static boolean isETSISignature(InputStream sigFile) {
		SignatureService service = SignatureServiceFactory.getInstance();
		
		try {
			service.getSignatureType(sigFile);
			return true;
		} catch (Exception e) {
			logger.debug("Błąd podczas parsowania podpisu ETSI", e);
			return false;
		}
	}
	
	/**
	 * The stream is closed in finally, so it is released whichever result the probe returns.
	 */
	public static boolean isETSISignature(File sigFile) {
		FileInputStream is = null;
		
		try {
			is = FileUtils.openInputStream(sigFile);
			
			return isETSISignature(is);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku podpisu ETSI/CAdES", e);
			return false;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * ASiC requires only that the container processor lists signatures without error. An empty
	 * list still counts as ASiC, unlike the PDF check.
	 */
	public static boolean isASiCSignature(InputStream sigFile) {
		AsicProcessor instance = AsicProcessorFactory.getInstance();
		
		try {
			instance.getSignatures(sigFile);
			return true;
		} catch (Exception e) {
			logger.debug("Błąd podczas parsowania podpisu ASiC", e);
			return false;
		}
	}
	
	public static boolean isASiCSignature(File sigFile) {
		FileInputStream is = null;
		
		try {
			is = FileUtils.openInputStream(sigFile);
			
			return isASiCSignature(is);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku podpisu ASiC", e);
			return false;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * A PDF counts as signed only if the engine returns a non-null, non-empty signature list, so
	 * an unsigned PDF gives false.
	 */
	public static boolean isPDFSignature(InputStream sigFile) {
		PdfSigner instance = PdfEngineFactory.getInstance();
		
		try {
			List signatures = instance.getSignatures(sigFile);
			
			return signatures != null && !signatures.isEmpty();
		} catch (Exception e) {
			logger.debug("Błąd podczas parsowania podpisu ETSI", e);
			return false;
		}
	}
	
	public static boolean isPDFSignature(File sigFile) {
		// The name is lowercased, so "A.PDF" passes. Files not named *.pdf are rejected without
		// being read.
		if (FilenameUtils.isExtension(sigFile.getName().toLowerCase(), "pdf") == false) {
			return false;
		}
		
		FileInputStream is = null;
		
		try {
			is = FileUtils.openInputStream(sigFile);
			
			return isPDFSignature(is);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku podpisu PDF", e);
			return false;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * The whole stream is buffered in memory, then parsed as a TimeStampToken. Successful
	 * construction is the test, and any exception gives false.
	 */
	public static boolean isTimeStampToken(InputStream is) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copy(is, baos);
			
			new TimeStampToken(baos.toByteArray());
			
			return true;
		} catch (Exception e) {
			logger.debug("Błąd podczas parsowania znacznika czasu", e);
			return false;
		}
	}
	
	public static boolean isTimeStampToken(File file) {
		FileInputStream is = null;
		
		try {
			is = FileUtils.openInputStream(file);
			
			return isTimeStampToken(is);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku znacznika czasu", e);
			return false;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Parses the whole document with SAX. The handler only records whether a Signature element in
	 * the XML-DSig namespace both opened and closed, and that becomes the result.
	 */
	public static boolean isXAdESSignature(InputStream sigFile) {
		XMLReader xr = XmlDetector.getXMLReader();
	
		try {
			XmlSignatureHandler xsh = new XmlSignatureHandler();
			xr.setContentHandler(xsh);
			xr.setErrorHandler(new DefaultHandler());
			
			// External DTD loading and external entities are switched off, so the probe reads only
			// the given stream.
			xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			xr.parse(new InputSource(sigFile));
			
			return xsh.isSignatureComplete();
		} catch (SAXException e) {
			logger.debug("", e);
			return false;
		} catch (CharConversionException e) {
			logger.debug("", e);
			return false;
		} catch (IOException e) {
			logger.debug("", e);
			return false;
		} catch (LSException e) {
			logger.debug("", e);
			return false;
		}
	}
	
	public static boolean isXAdESSignature(File sigFile) {
		FileInputStream is = null;
		
		try {
			is = FileUtils.openInputStream(sigFile);
			
			return isXAdESSignature(is);
		} catch (Exception e) {
			logger.debug("Błąd podczas otwierania strumienia danych pliku podpisu XAdES", e);
			return false;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Looks for a signature stored under the data file's full name plus an extension. For
	 * /doc/a.pdf it tries /doc/a.pdf.xades, then .xad, then .sign, and returns the first that
	 * exists and parses as XAdES. A null input, a directory or no match gives null.
	 */
	public static File findXAdESSignatureForFile(File input) {
		if (input == null || !input.isFile()) {
			return null;
		}
		
		String basePath = input.getAbsolutePath();
		
		for (String ext : XADES_SIG_EXTS) {
			// The dot check lets the list hold extensions with or without a leading dot.
			if (!ext.startsWith(".")) {
				ext = "." + ext;
			}
			
			File sigFH = new File(basePath + ext);
			if (sigFH.exists() && SignatureUtils.isXAdESSignature(sigFH)) {
				return sigFH;
			}
		}
		
		return null;
	}
	
	/**
	 * Same search as the XAdES one, trying .sig and then .p7s and requiring the candidate to parse
	 * as ETSI.
	 */
	public static File findETSISignatureForFile(File input) {
		if (input == null || !input.isFile()) {
			return null;
		}
		
		String basePath = input.getAbsolutePath();
		
		for (String ext : ETSI_SIG_EXTS) {
			if (!ext.startsWith(".")) {
				ext = "." + ext;
			}
			
			File sigFH = new File(basePath + ext);
			if (sigFH.exists() && SignatureUtils.isETSISignature(sigFH)) {
				return sigFH;
			}
		}
		
		return null;
	}
	
	/**
	 * XAdES candidates are tried first, so if both a.pdf.xades and a.pdf.sig are valid, the XAdES
	 * file is returned.
	 */
	public static File findSignatureForFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		
		File possibleSignature = findXAdESSignatureForFile(file);
		if (possibleSignature != null) {
			return possibleSignature;
		}
		
		possibleSignature = findETSISignatureForFile(file);
		if (possibleSignature != null) {
			return possibleSignature;
		}
		
		return null;
	}
	
	/**
	 * Reverses the find methods by dropping the last extension from a XAdES or ETSI signature
	 * path, so /doc/a.pdf.sig gives /doc/a.pdf, returned only if that file exists. A signature
	 * path with no extension maps to itself.
	 */
	public static File findSignedFileForSignature(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		
		if (SignatureUtils.isXAdESSignature(file) == false && SignatureUtils.isETSISignature(file) == false) {
			return null;
		}
		
		String basePath = FilenameUtils.removeExtension(file.getAbsolutePath());
		File dataFile = new File(basePath);
		
		if (dataFile.exists()) {
			return dataFile;
		}

		return null;
	}
	
	/**
	 * Writes the data embedded in an internal or mixed signature to outputFile. The checks run in
	 * order: the packaging must be known and internal or mixed, the format must be known, a
	 * resource id is refused for ETSI, and mixed XAdES requires one. Because getSignatureType and
	 * getSignatureFormat each run detection, the file is probed twice.
	 */
	public static void exportSignatureContent(File signatureFile, File outputFile, String idResourceValue, boolean deleteOnExit) 
			throws IOException, CodedException {
		SignaturePackaging signatureType = getSignatureType(signatureFile);
		
		// ASiC input stops here, because getSignatureType reports UNKNOWN for it.
		if (signatureType.isUnknown()) {
			throw new IOException("Unknown signature type");
		}
		
		if (signatureType.isInternal() == false && signatureType.isMixed() == false) {
			throw new IOException("Could export data only from internal signature");
		}
		
		SignatureFormat signatureFormat = getSignatureFormat(signatureFile);
		
		if (signatureFormat.isUnknown()) {
			throw new IOException("Unknown signature format");
		}
		
		if (signatureFormat.isEtsi() && StringUtils.isNotBlank(idResourceValue)) {
			throw new IOException("Couldn't refer to signed data in ETSI signature by resource id");
		}
		
		if (signatureFormat.isXades() && signatureType.isMixed() && StringUtils.isBlank(idResourceValue)) {
			throw new IOException("To export data from mixed XAdES signature resource id must be not-blank");
		}
		
		// With a blank id, PDF passes the checks above (its packaging is IMPLICIT) and ends in the
		// final else.
		if (StringUtils.isBlank(idResourceValue)) {
			if (signatureFormat.isXades()) {
				FileInputStream is = null;
				ByteArrayOutputStream baos = null;
				FileOutputStream fos = null;
				
				try {
					UniXAdES service = UniXAdESFactory.getInstance();
					
					// Save original file content
					is = new FileInputStream(signatureFile);
					baos = new ByteArrayOutputStream();
					// The content is collected in memory first, so outputFile is created only
					// after extraction succeeds. The finally block's repeated closeQuietly calls
					// on already closed streams do nothing.
					service.getContent(is, baos);
					
					IOUtils.closeQuietly(is);
					
					fos = new FileOutputStream(outputFile);
					IOUtils.write(baos.toByteArray(), fos);
					
					IOUtils.closeQuietly(fos);
					
					if (deleteOnExit) {
						// The output is registered for deletion when the JVM exits.
						FileUtils.forceDeleteOnExit(outputFile);
					}
				} finally {
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(baos);
					IOUtils.closeQuietly(fos);
				}
			} else if (signatureFormat.isEtsi()) {
				FileInputStream is = null;
				ByteArrayOutputStream baos = null;
				FileOutputStream fos = null;
				
				try {
					SignatureService service = SignatureServiceFactory.getInstance();
					
					// Save original file content
					is = new FileInputStream(signatureFile);
					baos = new ByteArrayOutputStream();
					service.getContent(is, baos);
					
					IOUtils.closeQuietly(is);
					
					fos = new FileOutputStream(outputFile);
					IOUtils.write(baos.toByteArray(), fos);
					
					IOUtils.closeQuietly(fos);
					
					if (deleteOnExit) {
						FileUtils.forceDeleteOnExit(outputFile);
					}
				} finally {
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(baos);
					IOUtils.closeQuietly(fos);
				}
			} else {
				throw new IOException("Could not export data from signature format: " + signatureFormat);
			}
		} else {
			FileInputStream is = null;
			ByteArrayOutputStream baos = null;
			FileOutputStream fos = null;
			
			try {
				// With a resource id, the XAdES service is used whatever the detected format.
				UniXAdES service = UniXAdESFactory.getInstance();
				
				is = new FileInputStream(signatureFile);
				// This first pass only lists the signatures to get the first one's id. It consumes
				// the stream, so the file is opened again for the extraction.
				List<SignatureInfo> signatures = service.getSignatures(is);
				
				if (signatures.size() < 1) {
					throw new IllegalStateException("There are no signatures in file: " + signatureFile.getAbsolutePath());
				}
				
				IOUtils.closeQuietly(is);
				
				// Save original file content
				is = new FileInputStream(signatureFile);
				baos = new ByteArrayOutputStream();
				// Extracts only the resource whose id matches idResourceValue, taken from the
				// first signature; other signatures are not consulted.
				service.getContent(is, signatures.get(0).getId(), idResourceValue, baos);
				
				IOUtils.closeQuietly(is);
				
				fos = new FileOutputStream(outputFile);
				IOUtils.write(baos.toByteArray(), fos);
				
				IOUtils.closeQuietly(fos);
				
				if (deleteOnExit) {
					FileUtils.forceDeleteOnExit(outputFile);
				}
				
				
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(baos);
				IOUtils.closeQuietly(fos);
			}
		}
	}
	
	/**
	 * SAX handler that flags the opening and closing of a Signature element in the XML-DSig
	 * namespace. The flags only ever turn true and are never reset, so each parse needs a new
	 * handler.
	 */
	static class XmlSignatureHandler extends DefaultHandler {
		private boolean signatureStarted = false;
		private boolean signatureEnded = false;
		
		public boolean isSignatureComplete() {
			// Both tags must have been seen. With nested signatures, any matching end tag sets the
			// second flag.
			return signatureStarted && signatureEnded;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			// Matches on local name plus namespace rather than qName, so the prefix used
			// (ds:Signature or an unprefixed Signature) does not matter.
			if ("Signature".equals(localName) && uri != null) {
				if ("http://www.w3.org/2000/09/xmldsig#".equals(uri)) {
					signatureStarted = true;
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("Signature".equals(localName) && uri != null) {
				if ("http://www.w3.org/2000/09/xmldsig#".equals(uri)) {
					signatureEnded = true;
				}
			}
		}
	}
}
