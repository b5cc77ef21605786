/*
 * Declares the operations obtained through SignatureServiceFactory: creating, extending and
 * counter-signing CMS signatures, validating or verifying them against a required SignatureFormat,
 * extracting content, and holding a signature policy plus signing and verification properties.
 * Every operation takes its input as streams and writes any result to a caller-supplied
 * OutputStream. Failures surface as IOException, CodedException or its subclass
 * SignatureException2.
 */
package pl.pelritec.procertum.signing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;

public interface SignatureService {
    void sign(InputStream documentStream, X509Certificate certificate, PrivateKey privateKey, TaggingMode taggingMode, OutputStream outputStream) throws IOException, CodedException;

    void signQualified(InputStream documentStream, X509Certificate certificate, PrivateKey privateKey, TaggingMode taggingMode, OutputStream outputStream) throws IOException, CodedException;

    /**
     * Takes an existing signature together with its document. counterSign, by contrast, names its
     * target signature by a String id and takes no document.
     */
    void addSign(InputStream signatureStream, InputStream documentStream, X509Certificate certificate, PrivateKey privateKey, OutputStream outputStream) throws IOException, CodedException;

    void addSignQualified(InputStream signatureStream, InputStream documentStream, X509Certificate certificate, PrivateKey privateKey, OutputStream outputStream) throws IOException, CodedException;

    void counterSign(InputStream signatureStream, String signatureId, X509Certificate certificate, PrivateKey privateKey, OutputStream outputStream) throws IOException, CodedException;

    void counterSignQualified(InputStream signatureStream, String signatureId, X509Certificate certificate, PrivateKey privateKey, OutputStream outputStream) throws IOException, CodedException;

    /**
     * The validate overloads differ by an optional output stream and an optional signature id, and
     * SignatureException2 is the only coded error they declare.
     */
    void validate(InputStream signatureStream, InputStream documentStream) throws IOException, SignatureException2;

    void validate(InputStream signatureStream, InputStream documentStream, OutputStream outputStream) throws IOException, SignatureException2;

    void validate(InputStream signatureStream, String signatureId, InputStream documentStream) throws IOException, SignatureException2;

    /**
     * Every verify and verifyQualified overload requires a SignatureFormat; the extra variants add
     * a signature id and a second output stream.
     */
    void verify(InputStream signatureStream, InputStream documentStream, SignatureFormat signatureFormat, OutputStream outputStream) throws IOException, CodedException;

    void verify(InputStream signatureStream, String signatureId, InputStream documentStream, SignatureFormat signatureFormat, OutputStream outputStream) throws IOException, CodedException;

    void verify(InputStream signatureStream, InputStream documentStream, SignatureFormat signatureFormat, OutputStream outputStream, OutputStream additionalOutputStream) throws IOException, CodedException;

    void verifyQualified(InputStream signatureStream, InputStream documentStream, SignatureFormat signatureFormat, OutputStream outputStream) throws IOException, CodedException;

    void verifyQualified(InputStream signatureStream, String signatureId, InputStream documentStream, SignatureFormat signatureFormat, OutputStream outputStream) throws IOException, CodedException;

    void verifyQualified(InputStream signatureStream, String signatureId, InputStream documentStream, SignatureFormat signatureFormat, OutputStream outputStream, OutputStream additionalOutputStream) throws IOException, CodedException;

    void verifyQualified(InputStream signatureStream, InputStream documentStream, SignatureFormat signatureFormat, OutputStream outputStream, OutputStream additionalOutputStream) throws IOException, CodedException;

    void getContent(InputStream signatureStream, OutputStream contentStream) throws IOException, SignatureException2;

    void checkDataAndSignature(InputStream signatureStream, InputStream documentStream) throws IOException, CodedException;

    TaggingMode getSignatureType(InputStream signatureStream) throws IOException, SignatureException2;

    /**
     * The policy can be set from bytes or from a stream but is read back only as bytes.
     */
    byte[] getSignaturePolicy();

    void setSignaturePolicy(byte[] policy) throws SignatureException2;

    void setSignaturePolicy(InputStream policyStream) throws SignatureException2;

    List<SignatureInfo> getSignatures(InputStream signatureStream) throws IOException, CodedException;

    /**
     * Signing and verification properties are kept separately, each with its own setter and
     * getter.
     */
    void setSignProperties(SigningProperties signingProperties);

    SigningProperties getSignProperties();

    void setVerifyProperties(VerificationProperties verificationProperties);

    VerificationProperties getVerifyProperties();
}
