/*
 * Produces CMS SignedData by streaming. Each entry point builds or parses a SignedDataStream,
 * attaches an encode listener that does the actual signing, wraps the stream in a
 * ContentInfoStream and writes it to the caller's stream. There are three entry points: one
 * creates a new signature, one adds a parallel signer to existing signed data, and one
 * countersigns existing signed data. Each first checks the signer certificate's critical
 * extensions and re-encodes it as an IAIK certificate. During writeTo the listener may record its
 * own failure, and the catch blocks rethrow that in preference to the stream's exception.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.certificatestore.CertificateStoreException;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.timestamp.TimeStampException;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;

class Signer {
	private static final Logger logger = LoggerFactory.getLogger(Signer.class);
	
	/**
	 * Read and written only through getSigned and setSigned; none of the signing methods here
	 * consult it.
	 */
	private boolean signed = true;
	
	/**
	 * Applied to every SignedDataStream before writeTo, so content is encoded in blocks of 2048
	 * bytes.
	 */
	private final int blockSize = 2048;
	
	/**
	 * signatureMode sets the stream's content mode and is also handed to the builder, so both
	 * agree on whether the content is carried.
	 */
	void createSignature(InputStream content,
			X509Certificate signerCertificate,
			PrivateKey signatureKey, int signatureMode,
			SignPolicyHash signaturePolicy, boolean qualified,
			SigningProperties properties, OutputStream outputStream)
			throws IOException, NoSuchAlgorithmException,
			CertificateEncodingException, CodedException, iaik.cms.CMSException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.KeyStoreException {

		if (null == signaturePolicy) {
			throw new IllegalArgumentException("signaturePolicy");
		}

		// A signer certificate with unsupported critical extensions is rejected before any stream
		// is built, so nothing reaches outputStream.
		CriticalExtensionChecker.checkUnsupportedCriticalExceptions(signerCertificate);
		
		iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(
				signerCertificate.getEncoded());

		// Create SignedDataStream object
		SignedDataStream sds = new SignedDataStream(content, signatureMode);

		// Taken from the property, with SHA256 as the default; the same AlgorithmID goes to the
		// builder and is declared as the only digest algorithm.
		AlgorithmID digestAlg = AlgorithmID.getAlgorithmID(
				properties.getProperty("pl.pelritec.procertum.etsi.digestAlg", 
						"SHA256"));
		
		// Create the SignatureBuilder
		SignatureEncodeListener builder = new SignatureBuilder(certificate,
				signatureKey, signatureMode, signaturePolicy, qualified,
				digestAlg);
		// set the digest algorithm
		builder.setDigestAlgorithms(new AlgorithmID[]{digestAlg});
		builder.setProperties(properties);
		// Set the builder as SDS listener
		sds.setSDSEncodeListener(builder);
		
		// in EXPLICIT mode the content is read through before encoding
		if (signatureMode == SignedDataStream.EXPLICIT) {
			// In explicit mode the content is pulled through the stream up front, so its digest is
			// computed while the bytes are discarded; in implicit mode that read happens during
			// writeTo.
			IOUtils.copy(sds.getInputStream(), new NullOutputStream());
		}
		sds.setBlockSize(blockSize);
		// create ContentInfoStream object wrapping SDS
		ContentInfoStream cis = new ContentInfoStream(sds);
		try {
			logger.info("Rozpocz\u0119cie procesu podpisu");
			// Signing happens inside this call, because the stream invokes the listener while
			// encoding; errors from signing, time stamping or certificate lookup surface here.
			cis.writeTo(outputStream);
			logger.info("Zako\u0144czenie procesu podpisu");
		} catch (Exception e) {
			// The listener's recorded exception is the root cause, so it is rethrown instead of e
			// when it is one of these five types, checked in this order; any other type falls
			// through to handling e.
			if (builder.getException() != null) {
				logger.error("B\u0142\u0105d podczas generowania podpisu", builder.getException());
				if (builder.getException() instanceof TimeStampException) {
					throw (TimeStampException)builder.getException();
				}
				if (builder.getException() instanceof SignatureException2) {
					throw (SignatureException2)builder.getException();
				}
				if (builder.getException() instanceof CertificateStoreException) {
					throw (CertificateStoreException)builder.getException();
				}
				
				if (builder.getException() instanceof CodedException) {
					throw (CodedException)builder.getException();
				}
				
				if (builder.getException() instanceof IOException) {
					throw (IOException)builder.getException();
				}
			}
			
			logger.error("B\u0142\u0105d podczas generowania podpisu", e);
			
			// A CodedException is passed on as is; anything else becomes UNEXPECTED_EXCEPTION with
			// its simple class name and message, e.g. NullPointerException and null.
			if (e instanceof CodedException) {
				throw (CodedException)e;
			}
			throw new CodedException(e, ErrorCode.UNEXPECTED_EXCEPTION,
					e.getClass().getSimpleName(), e.getMessage());
		}
	}
	
	/**
	 * Adds another signer to existing SignedData; in both modes content must be the original data,
	 * because the new signature needs its digest.
	 */
	void addSignature(InputStream signedData, InputStream content,
			X509Certificate signerCertificate, PrivateKey signatureKey,
			SignPolicyHash signaturePolicy, boolean qualified,
			SigningProperties properties, OutputStream outputStream)
			throws IOException, NoSuchAlgorithmException,
			CertificateEncodingException, CodedException, iaik.cms.CMSException {

		if (null == signaturePolicy) {
			throw new IllegalArgumentException("signaturePolicy");
		}
		
		CriticalExtensionChecker.checkUnsupportedCriticalExceptions(signerCertificate);

		iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(
				signerCertificate.getEncoded());

		// Create SignedDataStream object
		SignedDataStream sds = null;
		try {
			// Input that cannot be parsed as SignedData is reported as
			// UNI_ETSI_SIGNATURE_NOT_SIGNED.
			sds = new SignedDataStream(new ASN1InputStream(signedData));
		} catch (CMSParsingException e) {
			throw new SignatureException2(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		} catch (DerInputException e) {
			throw new SignatureException2(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		
		// Reuses the first digest algorithm already declared in the data, not the configured one;
		// an empty list throws ArrayIndexOutOfBoundsException here.
		AlgorithmID digestAlgorithm = sds.getDigestAlgorithms()[0];

		// The mode comes from the parsed data, so the added signature matches how the content is
		// carried.
		SignatureEncodeListener signatureBuilder = new SignatureCreator(
				certificate, signatureKey, sds.getMode(),
				signaturePolicy, qualified, digestAlgorithm);
		// Set signatureBuilder as SDS listener
		sds.setSDSEncodeListener(signatureBuilder);
		signatureBuilder.setProperties(properties);

		byte[] digest = null;
		MessageDigest md = null;
		// in EXPLICIT mode the message hash is calculated while reading
		// the supplied content through the SDS
		if (SignedDataStream.EXPLICIT == sds.getMode()) {
			if (null == content) {
				throw new IllegalArgumentException(
						"explicitData can't be null in explicit signature");
			}
			// The supplied stream is attached and read through into a discarding
			// DigestOutputStream, so md.digest() yields the hash of exactly the bytes read.
			sds.setInputStream(content);
			md = MessageDigest.getInstance(digestAlgorithm.getName());
			DigestOutputStream dos = new DigestOutputStream(
					new NullOutputStream(), md);
			IOUtils.copy(sds.getInputStream(), dos);
			digest = md.digest();
		}

		else {
			if (null == content) {
				throw new IllegalArgumentException(
						"explicitData can't be null when adding another signature");
			}
			// The digest is taken from the separately supplied stream, so it must hold the same
			// bytes as the carried content.
			digest = DigestUtils.digest(content, digestAlgorithm);
		}

		// The listener gets only the precomputed digest, not the content, and must have it before
		// writeTo triggers signing.
		signatureBuilder.setContent(digest);
		sds.setBlockSize(blockSize);
		// create ContentInfoStream object wraping SDS
		ContentInfoStream cis = new ContentInfoStream(sds);
		try {
			logger.info("Rozpocz\u0119cie procesu podpisu");
			cis.writeTo(outputStream);
			logger.info("Zako\u0144czenie procesu podpisu");
		} catch (Exception e) {
			if (signatureBuilder.getException() != null) {
				logger.error("B\u0142\u0105d podczas dodawania podpisu", signatureBuilder.getException());
				if (signatureBuilder.getException() instanceof TimeStampException) {
					throw (TimeStampException)signatureBuilder.getException();
				}
				if (signatureBuilder.getException() instanceof SignatureException2) {
					throw (SignatureException2)signatureBuilder.getException();
				}
				if (signatureBuilder.getException() instanceof CertificateStoreException) {
					throw (CertificateStoreException)signatureBuilder.getException();
				}
				
				if (signatureBuilder.getException() instanceof CodedException) {
					throw (CodedException)signatureBuilder.getException();
				}
				
				if (signatureBuilder.getException() instanceof IOException) {
					throw (IOException)signatureBuilder.getException();
				}
			}
			logger.error("B\u0142\u0105d podczas generowania podpisu", e);
			if (e instanceof CodedException) {
				throw (CodedException)e;
			}
			throw new CodedException(e, ErrorCode.UNEXPECTED_EXCEPTION,
					e.getClass().getSimpleName(), e.getMessage());
		}
	}
	
	/**
	 * Countersigns signatures in existing SignedData; unlike the other two methods it has no
	 * policy null check and needs no content stream.
	 */
	void addCountersignature(InputStream signedData,
			X509Certificate signerCertificate, PrivateKey signatureKey,
			SignPolicyHash signaturePolicy, boolean qualified,
			int signatureMode, SigningProperties properties,
			OutputStream outputStream) throws CMSParsingException,
			IOException, NoSuchAlgorithmException,
			CertificateEncodingException, CodedException {

		CriticalExtensionChecker.checkUnsupportedCriticalExceptions(signerCertificate);
		
		iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(
				signerCertificate.getEncoded());

		// Create SignedDataStream object
		SignedDataStream sds = null;
		try {
			// Only DER errors map to UNI_ETSI_SIGNATURE_NOT_SIGNED; a CMSParsingException reaches
			// the caller unchanged.
			sds = new SignedDataStream(new ASN1InputStream(signedData));
		} catch (DerInputException e) {
			throw new SignatureException2(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		
		// The countersignature's digest algorithm comes from properties (default SHA256),
		// independent of the algorithms in the parsed data.
		AlgorithmID digestAlg = AlgorithmID.getAlgorithmID(
				properties.getProperty("pl.pelritec.procertum.etsi.digestAlg", 
						"SHA256"));
		
		// Create the countersigner
		SignatureEncodeListener builder = new CounterSigner(certificate, 
				signatureKey, signaturePolicy, qualified, digestAlg, signatureMode);
		builder.setProperties(properties);
		// Set the builder as SDS listener
		sds.setSDSEncodeListener(builder);
		// create ContentInfoStream object wraping SDS
		sds.setBlockSize(blockSize);
		ContentInfoStream cis = new ContentInfoStream(sds);
		try {
			logger.info("Rozpocz\u0119cie procesu podpisu");
			cis.writeTo(outputStream);
			logger.info("Zako\u0144czenie procesu podpisu");
		} catch (Exception e) {
			if (builder.getException() != null) {
				logger.error("B\u0142\u0105d podczas generowania kontrasygnaty", builder.getException());
				if (builder.getException() instanceof TimeStampException) {
					throw (TimeStampException)builder.getException();
				}
				if (builder.getException() instanceof SignatureException2) {
					throw (SignatureException2)builder.getException();
				}
				if (builder.getException() instanceof CertificateStoreException) {
					throw (CertificateStoreException)builder.getException();
				}
				
				if (builder.getException() instanceof CodedException) {
					throw (CodedException)builder.getException();
				}
				
				if (builder.getException() instanceof IOException) {
					throw (IOException)builder.getException();
				}
			}
			logger.error("B\u0142\u0105d podczas generowania kontrasygnaty", e);
			if (e instanceof CodedException) {
				throw (CodedException)e;
			}
			throw new CodedException(e, ErrorCode.UNEXPECTED_EXCEPTION,
					e.getClass().getSimpleName(), e.getMessage());
		}
	}

	public boolean getSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}
}
