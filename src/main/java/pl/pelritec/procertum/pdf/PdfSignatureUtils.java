/*
 * Reads signatures from a PDF by signed field name through AcroFields. The stream-based methods
 * open a new PdfReader on every call. Each lookup by name follows one pattern: a document with no
 * signatures and an absent name both raise IllegalArgumentException, and any other failure is
 * wrapped in PdfException. The document time stamp helpers scan the fields listed after a given
 * signature for the first whose dictionary has the DocTimeStamp type, then parse its Contents as a
 * TimeStampToken.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import iaik.asn1.CodingException;
import iaik.cms.CMSParsingException;
import iaik.tsp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PdfSignatureUtils {
	
	public static List<String> getSignatureNames(InputStream pdfStream)
	throws IOException {
		try {
			PdfReader reader = new PdfReader(pdfStream);
			AcroFields acroFields = reader.getAcroFields();
			// Only InvalidPdfException is turned into IllegalArgumentException; other IOExceptions
			// propagate unchanged.
			return new ArrayList<>(acroFields.getSignedFieldNames());
			
		} catch (com.lowagie.text.exceptions.InvalidPdfException ex) {
			throw new IllegalArgumentException("Unsupported PDF file", ex);
		}
	}
	
	public static String getLocation(InputStream pdfStream, String signatureId) throws PdfException {
		try {
			PdfReader reader = new PdfReader(pdfStream);
			AcroFields acroFields = reader.getAcroFields();
			
			ArrayList<String> signatureNames = new ArrayList<>(acroFields.getSignedFieldNames());
			if (signatureNames.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}
			
			// The first name equal to signatureId is used; names are compared exactly, with case
			// significant.
			for (String sigName : signatureNames) {
				if (!sigName.equals(signatureId)) {
					continue;
				}
				
				PdfString location = acroFields.getSignatureDictionary(sigName).getAsString(PdfName.LOCATION);
				// Null when the signature dictionary has no Location entry.
				return location == null ? null : location.toString();
			}
		} catch (IllegalArgumentException iae) {
			// Rethrown before the generic catch so the "no signatures" error is not wrapped into
			// PdfException.
			throw iae;
		} catch (Exception ex) {
			throw new PdfException(ex);
		}
		// Reached only when the document has signatures but none with this name.
		throw new IllegalArgumentException("No signatures with id '" + signatureId + "' found in document");
	}
	
	public static String getReason(InputStream pdfStream, String signatureId) throws PdfException {
		try {
			PdfReader reader = new PdfReader(pdfStream);
			AcroFields acroFields = reader.getAcroFields();
			
			ArrayList<String> signatureNames = new ArrayList<>(acroFields.getSignedFieldNames());
			if (signatureNames.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}
			
			for (String sigName : signatureNames) {
				if (!sigName.equals(signatureId)) {
					continue;
				}
				
				PdfString reason = acroFields.getSignatureDictionary(sigName).getAsString(PdfName.REASON);
				// Null when the signature dictionary has no Reason entry.
				return reason == null ? null : reason.toString();
			}
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Exception ex) {
			throw new PdfException(ex);
		}
		throw new IllegalArgumentException("No signatures with id '" + signatureId + "' found in document");
	}
	
	public static byte[] getSignature(InputStream pdfStream, String signatureId)
	throws IOException, PdfException {
		try {
			PdfReader reader = new PdfReader(pdfStream);
			return getSignature(reader, signatureId);
		} catch (com.lowagie.text.exceptions.InvalidPdfException ex) {
			throw new IllegalArgumentException("Unsupported PDF file", ex);
		}
	}
	
	public static byte[] getSignature(PdfReader reader,
			String signatureId) throws PdfException {
		try {
			AcroFields acroFields = reader.getAcroFields();
			
			ArrayList<String> signatureNames = new ArrayList<>(acroFields.getSignedFieldNames());
			if (signatureNames.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}
			
			for (String sigName : signatureNames) {
				if (!sigName.equals(signatureId)) {
					continue;
				}
				
				PdfString signatureValue = acroFields.getSignatureDictionary(sigName).getAsString(PdfName.CONTENTS);
				// Bytes of the Contents string; if the entry is missing, the resulting
				// NullPointerException is wrapped as PdfException below.
				return signatureValue.getOriginalBytes();
			}
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Exception ex) {
			throw new PdfException(ex);
		}
		throw new IllegalArgumentException("No signatures with id '" + signatureId + "' found in document");
	}
	
	public static TimeStampToken getFirstDocumentTimestampToken(PdfReader reader, String signatureName) 
	throws CodingException, CMSParsingException {
		
		String documentTimeStampName = PdfSignatureUtils.getFirstDocumentTimeStampName(reader, signatureName);
		if (documentTimeStampName != null) {
			AcroFields acroFields = reader.getAcroFields();
			PdfString content = acroFields.getSignatureDictionary(documentTimeStampName).getAsString(PdfName.CONTENTS);	
			// Parsing errors of the token propagate as CodingException or CMSParsingException.
			return new TimeStampToken(content.getOriginalBytes());
		} else {
			// No document time stamp follows the signature.
			return null;
		}
	}
	                                     
	public static String getFirstDocumentTimeStampName(PdfReader reader, String signatureName) {
		String documentTimeStampName = null;
		
		AcroFields acroFields = reader.getAcroFields();
		ArrayList<String> signatureNames = new ArrayList<>(acroFields.getSignedFieldNames());
		
		// Example: fields [A, B, T] where only T has type DocTimeStamp; for A the scan starts at
		// index 1, skips B and returns "T". For T, being last, or an unknown name, null is
		// returned at once.
		int signatureIndex = signatureNames.indexOf(signatureName);
		if (signatureIndex == -1 || signatureIndex == (signatureNames.size() - 1)) {
			return documentTimeStampName;
		}
		
		ListIterator<String> iter = signatureNames.listIterator(signatureIndex+1);
		
		while (iter.hasNext()) {
			String name = iter.next();
			// A dictionary without a Type entry yields null, which never equals
			// DOCUMENT_TIMESTAMP, so that field is skipped.
			PdfName subFilter = (PdfName)acroFields.getSignatureDictionary(name).get(PdfName.TYPE);
			if (PdfSignatureTypes.DOCUMENT_TIMESTAMP.equals(subFilter)) {
				documentTimeStampName = name;
				break;
			}
		}
		
		return documentTimeStampName;
	}
	
}
