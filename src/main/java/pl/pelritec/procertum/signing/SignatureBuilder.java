/*
 * Builds a CMS signature by hooking into the two stages of SignatureEncodeListener. Before the
 * signature value is computed, beforeComputeSignature adds the certificates the signature policy
 * mandates and one SignerInfo with its signed attributes. Afterwards, afterComputeSignature checks
 * the result against the policy unless a property disables that check, adds the unsigned
 * attributes and verifies the finished signature. The constructors set the fields that both hooks
 * read. A failure in either hook is stored in the inherited exception field and rethrown as
 * CMSException.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;

class SignatureBuilder extends SignatureEncodeListener {
	private static final Logger logger = LoggerFactory.getLogger(SignatureBuilder.class);

	X509Certificate signingCertificate;
	PrivateKey privateKey;
	SignPolicyHash signaturePolicy;
	/**
	 * Handed to SignerAttributes.addUnsignedAttributes, which decides from it whether time stamps
	 * are added.
	 */
	private boolean signTimestamps = false;

	AlgorithmID digestAlgorithm;
	AlgorithmID signatureAlgorithm;

	/**
	 * Level passed to the policy compliance check; only the no-argument constructor leaves it at
	 * 1.
	 */
	int level = 1;

	/**
	 * Defaults to RSA with SHA-1 and registers SHA-1 with the parent; the public constructors
	 * start here.
	 */
	SignatureBuilder() {
		this.signatureAlgorithm = AlgorithmID.rsaEncryption;
		this.digestAlgorithm = AlgorithmID.sha1;
		setDigestAlgorithms(new AlgorithmID[] { digestAlgorithm });
	}

	public SignatureBuilder(X509Certificate signingCertificate, PrivateKey privateKey, int level, SignPolicyHash signaturePolicy,
			boolean signTimestamps, AlgorithmID digestAlgorithm) {
		this();
		this.signaturePolicy = signaturePolicy;
		this.signTimestamps = signTimestamps;
		this.signingCertificate = signingCertificate;
		this.digestAlgorithm = digestAlgorithm;
		this.privateKey = privateKey;
		this.level = level;
		// Registration is repeated because this() registered SHA-1 before the digest algorithm
		// given here replaced it.
		setDigestAlgorithms(new AlgorithmID[] { digestAlgorithm });
	}
	
	public SignatureBuilder(X509Certificate signingCertificate, PrivateKey privateKey, int level, SignPolicyHash signaturePolicy,
			boolean signTimestamps, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm) {
		this(signingCertificate, privateKey, level, signaturePolicy, signTimestamps, digestAlgorithm);
		// A null argument keeps the RSA default set by the no-argument constructor.
		if (signatureAlgorithm != null) {
			this.signatureAlgorithm = signatureAlgorithm;
		}
		setDigestAlgorithms(new AlgorithmID[] { digestAlgorithm });

	}

	@Override
	protected void beforeComputeSignature(SignedDataStream signature) throws CMSException {
		try {
			logger.debug("Dodawanie certyfikatów do podpisu");
			SigningCertificateHelper.addMandatedCertificates(signature, signingCertificate, signaturePolicy);
			// The signer is identified by the issuer and serial number of the signing certificate.
			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(signingCertificate), digestAlgorithm, privateKey);
			logger.debug("Dodawanie atrybutów podpisanych");
			// Signed attributes must be added before the SignerInfo joins the signature, because
			// the signature value is computed over them.
			SignerAttributes.addSignedAttributes(signerInfo, signaturePolicy, signingCertificate, properties);

			signature.addSignerInfo(signerInfo);
		}
		catch (Exception e) {
			// The cause is kept here because CMSException carries only its message.
			this.exception = e;
			throw new CMSException(e.getMessage());
		}

	}

	@Override
	protected void afterComputeSignature(SignedDataStream signature) throws CMSException {

		// Assumes the SignerInfo added in beforeComputeSignature is at index 0.
		SignerInfo signerInfo = signature.getSignerInfos()[0];

		try {
			logger.debug("Sprawdzanie zgodności parametrów podpisu z polityką podpisu");
			// The check runs unless the property is set to a true value such as "true"; it
			// defaults to "false".
			boolean disableSignaturePolicyCheck = BooleanUtils.toBoolean(properties.getProperty("pl.pelritec.procertum.etsi.disableSignaturePolicyCheck",
					"false"));
			if (!disableSignaturePolicyCheck) {
				SignaturePolicyValidator.verifyPolicyCompliance(signaturePolicy, signature, signerInfo, signingCertificate, level, properties, null, null);
			}
			logger.debug("Dodawanie atrybutów niepodpisanych");
			SignerAttributes.addUnsignedAttributes(signature, signerInfo, signaturePolicy, signTimestamps, signingCertificate, properties);

			// Checks the completed signature of signer 0 against the certificate's public key; a
			// failure becomes a CMSException.
			signature.verify(signingCertificate.getPublicKey(), 0);

		}
		catch (Exception e) {
			this.exception = e;
			throw new CMSException(e.getMessage());
		}
	}

}
