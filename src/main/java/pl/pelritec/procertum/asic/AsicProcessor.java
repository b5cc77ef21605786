/*
 * Declares operations on an ASiC container read from a stream: listing its signatures, extracting
 * the signature XML or the signed content, validating it, and verifying it. Verification writes
 * the container plus validation data to an output stream.
 */
package pl.pelritec.procertum.asic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.xades.ValidationDataFormat;

public interface AsicProcessor {

	List<SignatureInfo> getSignatures(InputStream signature) throws CodedException;

	byte[] getXAdESSignature(InputStream signature);

	void validate(InputStream signature) throws IOException, CodedException;

	void verify(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream signatureAndValidationData) throws IOException, CodedException;

	void verifyQualified(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream signatureAndValidationData) throws IOException, CodedException;

	void getContent(InputStream signature, OutputStream content) throws IOException, CodedException;
}
