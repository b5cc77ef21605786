/*
 * Declares one contract for creating XAdES signatures over references, XML, binary streams and
 * URIs, for adding further signatures and counter-signatures to an existing signature, and for
 * validating, verifying and reading back signatures, their content and OCSP values. Inputs arrive
 * as InputStreams, URIs or SignableDataSource arrays, and each produced signature or verification
 * report is written to an OutputStream the caller supplies rather than returned. Most operations
 * come as a plain and a Qualified method with identical parameter lists, and many have overloads
 * that differ only by an optional id String or a detached-signature stream. Signing properties,
 * verification properties and the signature policy are passed through setters, since no signing or
 * verifying method takes them as arguments.
 */
package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.XMLObject;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.util.SignableDataSource;

/**
 * Core functionality of UniXades library.
 */
public interface UniXAdES {
	/**
	 * The Reference varargs may be empty, so sign(cert, key, out) compiles and passes a
	 * zero-length array, leaving the meaning of an empty set to the implementing class.
	 */
	public void sign(X509Certificate signerCert, PrivateKey key, OutputStream result, Reference... references) throws IOException, CodedException;
	/**
	 * Takes exactly the parameters of sign; the same plain and Qualified pairing with matching
	 * parameter lists repeats for the XML, binary, add, counter-sign and verify families, so a
	 * change to one signature normally needs the same change to its twin.
	 */
	public void signQualified(X509Certificate signerCert, PrivateKey key, OutputStream result, Reference... references) throws IOException, CodedException;
	/**
	 * Unlike addSignXML and addSignBinary, this method has no overload without the id, so a caller
	 * must supply an id String to reach it.
	 */
	public void addSign(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	public void addSignQualified(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	/**
	 * The return type is void, so the result reaches the caller only as a normal return or as a
	 * thrown IOException or CodedException.
	 */
	public void validate(InputStream xadesSignature, SignableDataSource... docs) throws IOException, CodedException;
	/**
	 * This overload and the next differ only in whether the id comes before or after the signature
	 * stream, so the position of the id String is what selects between them.
	 */
	public void validate(String id, InputStream xadesSignature, SignableDataSource... docs) throws IOException, CodedException;
	public void validate(InputStream xadesSignature, String id, SignableDataSource... docs) throws IOException, CodedException;
	/**
	 * id and id2 are both Strings, so a call with the two swapped still compiles and the compiler
	 * cannot catch the mistake.
	 */
	public void validate(String id, InputStream xadesSignature, String id2, SignableDataSource... docs) throws IOException, CodedException;
	/**
	 * The parameter is named result here and responseStream in the next two overloads, but in each
	 * one the OutputStream sits directly after the format and before the sources.
	 */
	public void verify(InputStream xadesSignature, ValidationDataFormat format, OutputStream result, SignableDataSource... docs) throws IOException, CodedException;
	public void verify(String id, InputStream xadesSignature, ValidationDataFormat format, OutputStream responseStream, SignableDataSource... sources) throws IOException, CodedException;
	public void verify(InputStream xadesSignature, String id, ValidationDataFormat format, OutputStream responseStream, SignableDataSource... sources) throws IOException, CodedException;
	/**
	 * Mirrors the three varargs verify overloads parameter for parameter.
	 */
	public void verifyQualified(InputStream xadesSignature, ValidationDataFormat format, OutputStream result, SignableDataSource... docs) throws IOException, CodedException;
	public void verifyQualified(String id, InputStream xadesSignature, ValidationDataFormat format, OutputStream responseStream, SignableDataSource... sources) throws IOException, CodedException;
	public void verifyQualified(InputStream xadesSignature, String id, ValidationDataFormat format, OutputStream responseStream, SignableDataSource... sources) throws IOException, CodedException;
	/**
	 * Every signXML and signBinary overload requires a SignatureType, which sign and addSign do
	 * not take.
	 */
	public void signXML(InputStream xmlDocument, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	/**
	 * A literal null as the first argument matches both this URI overload and the InputStream one,
	 * so such a call does not compile unless the null is cast to one of the two types.
	 */
	public void signXML(URI xmlDocumentUri, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXML(InputStream xmlDocument, String id, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXML(URI xmlDocumentUri, String id, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXML(InputStream xmlDocument, URI xmlHeaderUri, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	/**
	 * The order is stream, URI, id; reordering the URI and id does not compile, because no
	 * overload has a String in the second position followed by a URI.
	 */
	public void signXML(InputStream xmlDocument, URI xmlHeaderUri, String id, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	/**
	 * URIs come last as varargs, so this form takes any number of documents, including none; it is
	 * the only signXML overload whose first parameter is the certificate.
	 */
	public void signXML(X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result, URI... xmlDocumentsUri) throws IOException, CodedException;
	/**
	 * signBinary offers stream, URI, stream-plus-header-URI and varargs-URI forms but, unlike
	 * signXML, no form that takes an id String.
	 */
	public void signBinary(InputStream binaryDocument, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signBinary(URI binaryDocumentUri, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signBinary(InputStream binaryDocument, URI xmlHeaderUri, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signBinary(X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result, URI... binaryDocumentsUri) throws IOException, CodedException;
	public void signXMLQualified(InputStream xmlDocument, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXMLQualified(URI xmlDocumentUri, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXMLQualified(InputStream xmlDocument, String id, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXMLQualified(URI xmlDocumentUri, String id, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXMLQualified(InputStream xmlDocument, URI xmlHeaderUri, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXMLQualified(InputStream xmlDocument, URI xmlHeaderUri, String id, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signXMLQualified(X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result, URI... xmlDocumentsUri) throws IOException, CodedException;
	public void signBinaryQualified(InputStream binaryDocument, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signBinaryQualified(URI binaryDocumentUri, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signBinaryQualified(InputStream binaryDocument, URI xmlHeaderUri, X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result) throws IOException, CodedException;
	public void signBinaryQualified(X509Certificate signerCert, PrivateKey key, SignatureType type, OutputStream result, URI... binaryDocumentsUri) throws IOException, CodedException;
	/**
	 * The counterSign family declares only CodedException, not IOException, so callers need no
	 * IOException handler; adding it here would break every existing caller.
	 */
	public void counterSign(InputStream xadesSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws CodedException;
	public void counterSign(InputStream xadesSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result) throws CodedException;
	public void counterSignQualified(InputStream xadesSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws CodedException;
	public void counterSignQualified(InputStream xadesSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result) throws CodedException;

	/**
	 * Without DocumentSource arguments the call binds to this fixed-arity overload; Java tries the
	 * SignableDataSource... variant only when no fixed-arity method matches.
	 */
	public void addSignXML(InputStream xmlSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignXML(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	/**
	 * Both parameters are InputStreams, so passing the detached signature first still compiles;
	 * the compiler cannot check the order of existing signature then detached signature.
	 */
	public void addSignXML(InputStream xmlSignature, InputStream dtachedSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignXML(InputStream xmlSignature, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	public void addSignXML(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	/**
	 * addSignBinary repeats the five parameter shapes of addSignXML, including the fixed-arity and
	 * varargs pairs that the overload-resolution rule above depends on.
	 */
	public void addSignBinary(InputStream xmlSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignBinary(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignBinary(InputStream xmlSignature, InputStream dtachedSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignBinary(InputStream xmlSignature, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	public void addSignBinary(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	public void addSignXMLQualified(InputStream xmlSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignXMLQualified(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignXMLQualified(InputStream xmlSignature, InputStream dtachedSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignXMLQualified(InputStream xmlSignature, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	public void addSignXMLQualified(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	public void addSignBinaryQualified(InputStream xmlSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignBinaryQualified(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignBinaryQualified(InputStream xmlSignature, InputStream dtachedSignature, X509Certificate signerCert, PrivateKey key, OutputStream result) throws IOException, CodedException;
	public void addSignBinaryQualified(InputStream xmlSignature, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;
	public void addSignBinaryQualified(InputStream xmlSignature, String id, X509Certificate signerCert, PrivateKey key, OutputStream result, SignableDataSource... sources) throws IOException, CodedException;

	/**
	 * validate(stream) resolves here, not to validate(InputStream, SignableDataSource...), because
	 * fixed-arity overloads are chosen before varargs ones.
	 */
	public void validate(InputStream xadesSignature) throws IOException, CodedException;
	public void validate(String id, InputStream xadesSignature) throws IOException, CodedException;
	/**
	 * validate(stream, null) is ambiguous between this String overload and the InputStream
	 * detached-signature overload below, so a null second argument needs a cast to compile.
	 */
	public void validate(InputStream xadesSignature, String id) throws IOException, CodedException;
	/**
	 * As with the addSign detached forms, the signature stream comes first and the detached one
	 * second, and the types do not check this order.
	 */
	public void validate(InputStream xadesSignature, InputStream detachedSignature) throws IOException, CodedException;
	public void validate(InputStream xadesSignature, InputStream detachedSignature, String id) throws IOException, CodedException;
	/**
	 * The id before the stream and the id2 after it are both Strings, so a call with the two
	 * swapped compiles just as well.
	 */
	public void validate(String id, InputStream xadesSignature, String id2) throws IOException, CodedException;
	public void validate(String id, InputStream xadesSignature, InputStream detachedSignature) throws IOException, CodedException;
	/**
	 * Takes both ids and both streams; among the fixed-arity validate overloads, this alternating
	 * String, InputStream, InputStream, String order is the only one with all four.
	 */
	public void validate(String id, InputStream xadesSignature, InputStream detachedSignature, String id2) throws IOException, CodedException;
	/**
	 * Each verify overload here matches a validate overload with a ValidationDataFormat and an
	 * output stream added at the end; the form with two ids and a detached stream has no verify
	 * counterpart.
	 */
	public void verify(InputStream xadesSignature, ValidationDataFormat format, OutputStream result) throws IOException, CodedException;
	public void verify(String id, InputStream xadesSignature, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verify(InputStream xadesSignature, String id, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verify(String id1, InputStream xadesSignature, String id2, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verify(InputStream xadesSignature, InputStream detachedSignature, ValidationDataFormat format, OutputStream result) throws IOException, CodedException;
	public void verify(String id, InputStream xadesSignature, InputStream detachedSignature, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verify(InputStream xadesSignature, InputStream detachedSignature, String id, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verifyQualified(InputStream xadesSignature, ValidationDataFormat format, OutputStream result) throws IOException, CodedException;
	public void verifyQualified(String id, InputStream xadesSignature, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verifyQualified(InputStream xadesSignature, String id, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verifyQualified(String id1, InputStream xadesSignature, String id2, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verifyQualified(InputStream xadesSignature, InputStream detachedSignature, ValidationDataFormat format, OutputStream result) throws IOException, CodedException;
	public void verifyQualified(String id, InputStream xadesSignature, InputStream detachedSignature, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	public void verifyQualified(InputStream xadesSignature, InputStream detachedSignature, String id, ValidationDataFormat format, OutputStream responseStream) throws IOException, CodedException;
	
	/**
	 * The policy is exchanged as raw bytes; both setters declare UniXAdESException, which extends
	 * CodedException, so a CodedException handler covers them.
	 */
	public byte[] getSignaturePolicy();
	/**
	 * A literal null argument is ambiguous between the byte[] setter and the InputStream setter
	 * and does not compile without a cast.
	 */
	public void setSignaturePolicy(byte[] sigPolicy) throws UniXAdESException;
	public void setSignaturePolicy(InputStream sigPolicy) throws UniXAdESException;

	/**
	 * No IOException is declared, so any checked failure that reaches the caller is a
	 * CodedException; the same holds for getXMLObjectById and getOCSPValues.
	 */
	public List<SignatureInfo> getSignatures(InputStream xadesSignature) throws CodedException;
	/**
	 * XMLObject is the javax.xml.crypto.dsig type, so the returned object can be handled with the
	 * standard Java XML digital signature API.
	 */
	public XMLObject getXMLObjectById(InputStream xadesSignature, String id) throws CodedException;
	/**
	 * This form takes no id or mimetype; the four-argument form below adds both as adjacent
	 * Strings, whose order the compiler cannot check.
	 */
	public void getContent(InputStream xadesSignature, OutputStream contentStream) throws IOException, CodedException;
	public void getContent(InputStream xadesSignature, String id, String mimetype, OutputStream contentStream) throws IOException, CodedException;
	/**
	 * The return type is void, as with validate, so the result of the check can only surface as a
	 * normal return or a thrown exception.
	 */
	public void checkDataAndSignature(InputStream xadesSignature, InputStream data) throws IOException, CodedException;
	/**
	 * Each entry is a raw byte array with no wrapper type, so the caller must decode each entry
	 * itself.
	 */
	public List<byte[]> getOCSPValues(InputStream xadesSignature) throws CodedException;
	
	/**
	 * These property setters and getters declare no exceptions, unlike setSignaturePolicy, so a
	 * properties object cannot be rejected here with a checked exception.
	 */
	public void setSignProperties(SigningProperties signProperties);
	public SigningProperties getSignProperties();
	public void setVerifyProperties(VerificationProperties verifyProperties);
	public VerificationProperties getVerifyProperties();
}
