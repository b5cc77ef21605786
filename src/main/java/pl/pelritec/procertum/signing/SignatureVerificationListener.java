/*
 * Verifies the signers of a CMS SignedDataStream while it is being encoded, through callbacks that
 * run before and after the signature is computed. Every byte written to the listener's output goes
 * through a SHA-1 DigestOutputStream, and that digest is handed to the format-specific verifier
 * for each signer. Before computing, the listener checks digests across signers and compares the
 * first signer's signed digest with a hash set from outside. After computing, it verifies all
 * signers, or only the one with the given id, and recurses into counter-signatures. On any failure
 * the original exception is stored in the inherited exception field before a CMSException is
 * thrown, so callers can recover it with getException.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * Listener odpowiedzialny za weryfikację podpisu podczas parsowania.
 */
class SignatureVerificationListener extends SignatureEncodeListener {

	private static final Logger log = LoggerFactory.getLogger(SignatureVerificationListener.class);
	/**
	 * These three fields are passed unchanged to SignatureFormatFactory.create for every signer.
	 * SignedDataVerifier.verify passes false, null and null.
	 */
	protected boolean checkCountersignatures;
	protected VerificationProperties verificationPolicy;
	protected SignatureFormat validationData;
	/**
	 * A blank id means every top-level signer is verified. Any other value is read with
	 * Integer.parseInt, so a non-numeric id throws NumberFormatException.
	 */
	protected String signatureId = null;
	private DigestOutputStream digestStream = null;
	/**
	 * This single digest object is shared by digestStream and by every signatureVerifier.verify
	 * call, so it holds the hash of everything written so far.
	 */
	private MessageDigest digest = null;

	public SignatureVerificationListener(boolean checkCountersignatures, VerificationProperties verificationPolicy, SignatureFormat validationDataFormat, String signatureId) throws NoSuchAlgorithmException{
		super();

		this.checkCountersignatures = checkCountersignatures;
		this.verificationPolicy = verificationPolicy;
		this.validationData = validationDataFormat;
		this.signatureId = signatureId;
		// SHA-1 is used no matter which digest algorithm the signature declares.
		digest = MessageDigest.getInstance("SHA1");

		// Until setOutputStream is called, bytes are only hashed and then thrown away.
		digestStream = new DigestOutputStream(new NullOutputStream(), digest);
		super.setOutputStream(digestStream);
	}

	@Override
	protected void afterComputeSignature(SignedDataStream sds)
			throws CMSException {
		log.debug("Weryfikacja podpisów");

		if (StringUtils.isBlank(signatureId)) {
			log.info("Weryfikacja wszystkich podpisów");
			try {
				SignerInfo[] signerInfos = sds.getSignerInfos();

				// Top-level signers are verified with skipCounterSignaturesVerification set to
				// false, so their counter-signature trees are checked too.
				for (int i = 0; i < signerInfos.length; i++) {
					// weryfikacja wszyskich podpisów
					verifySigner(sds, signerInfos[i], null, false);
				}
			} catch (Exception e) {
				// The original exception is kept here so SignedDataVerifier can rethrow it through
				// getException instead of the wrapping CMSException.
				this.exception = e;

				throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
			}
		} else {
			log.info("Weryfikacja podpisu o id = " + signatureId);
			// jesli wybrano identyfikator podpisu - weryfikowany jest tylko
			// ten podpis

			log.debug("Wyszukiwanie podpisującego o id = " + signatureId);
			final Object signerInfo = CadesUtils.searchForSignById(sds, Integer.parseInt(signatureId));

			if (null == signerInfo) {
				this.exception = new SignatureException2(ErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND, signatureId);

				// This is a runtime exception, not a CMSException. The coded error is still
				// recorded in the exception field first.
				throw new IllegalArgumentException("Brak podpisu o id = " + signatureId);
			} else {
				try {
					// When one id is chosen, counter-signatures below that signer are not
					// verified.
					verifySigner(sds, signerInfo, null, true);
				} catch (Exception e) {
					this.exception = e;

					throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
				}
			}
		}

		// With two or more signers the digests are cross-checked again after verification, just as
		// in beforeComputeSignature.
		if (sds.getSignerInfos().length > 1) {
			try {
				CadesUtils.checkSignerInfoDigests(sds);
			} catch (SignatureException2 e) {
				this.exception = e;

				throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
			}
		}

		log.info("Weryfikacja zakończona");
	}

	/**
	 * Pomocnicza metoda, wykonująca weryfikację podpisu o wskazanym
	 * parametrami, formacie i polityce weryfikacji kwalifikowanej
	 * 
	 * @param sds
	 *            weryfikowany podpis
	 * @param signerInfo
	 *            podpisujący (SignerInfo lub CounterSignature)
	 * @param parentSignerInfo
	 *            podpisujący nadrzędny lub null
	 * @param skipCounterSignaturesVerification
	 *            czy pominąć weryfikację kontrasygnat
	 * @throws IOException
	 * @throws CertificateEncodingException
	 * @throws CodedException 
	 */
	private void verifySigner(SignedDataStream sds, Object signerInfo, Object parentSignerInfo, boolean skipCounterSignaturesVerification) throws IOException, CertificateEncodingException, CodedException {
		X509Certificate userCert = null;

		log.debug("Pobranie certyfikatu podpisującego");

		try {
			if (signerInfo instanceof SignerInfo) {
				// getCertificate throws CMSException when the certificate is not embedded in the
				// signature. That case is handled by the store lookup below.
				userCert = sds.getCertificate(((SignerInfo) signerInfo).getSignerIdentifier());
			} else if (signerInfo instanceof CounterSignature) {
				userCert = sds.getCertificate(((CounterSignature) signerInfo).getSignerIdentifier());
			} else {
				// IllegalArgumentException is not a CMSException, so it escapes the try instead of
				// reaching the store fallback.
				throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
			}
		} catch (CMSException e) {
			// jesli nie ma certyfikatu w podpisie sprawdzany jest
			// magazyn certyfikatów
			CertificateStore certificateStore = CertificateStoreFactory.getInstance();
			java.security.cert.X509Certificate javaCertificate = null;

			if (signerInfo instanceof SignerInfo) {
				javaCertificate = certificateStore.getCertificate(((SignerInfo) signerInfo).getSignerIdentifier());
			} else if (signerInfo instanceof CounterSignature) {
				javaCertificate = certificateStore.getCertificate(((CounterSignature) signerInfo).getSignerIdentifier());
			}

			if (null == javaCertificate) {
				if (signerInfo instanceof SignerInfo) {
					throw new SignatureException2(ErrorCode.CERTIFICATE_NOT_FOUND, ((SignerInfo) signerInfo).getSignerIdentifier().toString());
				} else if (signerInfo instanceof CounterSignature) {
					throw new SignatureException2(ErrorCode.CERTIFICATE_NOT_FOUND, ((CounterSignature) signerInfo).getSignerIdentifier().toString());
				} else {
					throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
				}
			}

			// Both paths end with an IAIK certificate, which is the type the verifier and
			// CertificateStrings receive.
			userCert = CertificateConverter.convert(javaCertificate);
		}

		AbstractSignatureVerifier signatureVerifier;

		// A new verifier is built for each signer and each counter-signer.
		signatureVerifier = SignatureFormatFactory.create(validationData, verificationPolicy, checkCountersignatures);

		log.info("Weryfikacja podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(userCert));

		// Only the top-level call with a chosen id looks up the parent here. Recursive calls pass
		// the outer signer as the parent, which is non-null.
		if (null == parentSignerInfo && !StringUtils.isBlank(signatureId)) {
			parentSignerInfo = CadesUtils.searchForSignParentById(sds, Integer.parseInt(signatureId));
		}

		// With the debug flag set, the Base64 DER of the certificate is written to a system
		// property. Each signer overwrites it, so the property holds the last certificate
		// verified.
		if (BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.debug", "false"))) {
			System.setProperty("pl.pelritec.procertum.etsi.lastVerifiedSigner", Base64Codec.encode(userCert.toByteArray()));
		}

		try {
			signatureVerifier.verify(sds, signerInfo, parentSignerInfo, userCert, digest);
		} catch (InvalidContentHashException e) {
			log.error("Negatywna weryfikacja integralności podpisu", e);

			// The error names the chosen id, or "*" when all signers were verified.
			throw new SignatureVerificationException(e, ErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(signatureId) ? signatureId : "*");
		} catch (InvalidSignatureValueException e) {
			log.error("Negatywna weryfikacja integralności podpisu", e);

			throw new SignatureVerificationException(e, ErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(signatureId) ? signatureId : "*");
		} catch (SignatureException e) {
			log.error("Negatywna weryfikacja integralności podpisu", e);

			throw new SignatureVerificationException(e, ErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(signatureId) ? signatureId : "*");
		}

		log.info("Weryfikacja sygnatury: " + CertificateStrings.getSubjectAndSerialNumberString(userCert) + " zakończona");

		if (!skipCounterSignaturesVerification) {
			// kontrasygnaty
			if (log.isDebugEnabled()) {
				log.debug("Weryfikacja kontrasygnat podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(userCert));
			}

			// Only unsigned attributes of type countersignature are read. An empty or null result
			// means there is nothing to recurse into.
			Attribute[] counterSignatures = SignerAttributes.getUnsignedAttributesOfType(signerInfo, ObjectID.countersignature);

			if ((null != counterSignatures) && (counterSignatures.length > 0)) {
				log.debug("Podpis jest kontrasygnowany");
				for (int i = 0; i < counterSignatures.length; i++) {
					CounterSignature counterSignature = (CounterSignature) counterSignatures[i].getAttributeValue();
					CertificateIdentifier certificateIdentifier = counterSignature.getSignerIdentifier();
					X509Certificate certificate = null;
					try {
						if (false) { throw (KeyStoreException) null; } // pozwala kompilatorowi przyjąć poniższy blok catch
						certificate = CadesUtils.getCertificate(sds, certificateIdentifier);
					} catch (KeyStoreException e2) {
						log.error("", e2);
					}
					// The certificate is also null when a KeyStoreException was only logged above.
					// Either way the loop stops with CERTIFICATE_NOT_FOUND before the
					// counter-signer is verified.
					if (null == certificate) {
						throw new SignatureException2(ErrorCode.CERTIFICATE_NOT_FOUND,	certificateIdentifier.toString());
					}

					// The recursion is depth-first. Each counter-signature's own nested
					// counter-signatures are verified before its next sibling.
					verifySigner(sds, counterSignature, signerInfo, false);

					// The array slot is replaced with an attribute rebuilt from the verified
					// CounterSignature object.
					counterSignatures[i] = new Attribute(counterSignature);
				}

				if (signerInfo instanceof SignerInfo) {
					SignerInfo signerInfo2 = (SignerInfo) signerInfo;
					// Every countersignature attribute is removed, and the rebuilt array of the
					// same length is added back. Unsigned attributes of other types are not
					// touched.
					signerInfo2.removeUnSignedAttribute(ObjectID.countersignature);
					signerInfo2.addUnsignedAttributes(counterSignatures);
				} else {
					if (signerInfo instanceof CounterSignature) {
						CounterSignature counterSignature = (CounterSignature) signerInfo;
						SignerAttributes.removeUnsignedAttribute(counterSignature, ObjectID.countersignature);
						counterSignature.addUnsignedAttributes(counterSignatures);
					}
				}

			} else {
				log.debug("Podpis nie jest kontrasygnowany");
			}
		}
	}


	@Override
	protected void beforeComputeSignature(SignedDataStream sds)
			throws CMSException {
		// Signer digests are cross-checked before computing as well, so a mismatch stops
		// processing before any signer is verified.
		if (sds.getSignerInfos().length > 1) {
			try {
				CadesUtils.checkSignerInfoDigests(sds);
			} catch (SignatureException2 e) {
				this.exception = e;

				throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
			}
		}

		// content is the hash passed to setContent. SignedDataVerifier.verify computes it with the
		// first declared digest algorithm, and it stays null when no data hash was supplied.
		if (null != content) {
			// Only signer 0 is compared. If that signer's signed digest is bytes A and content is
			// bytes B, any difference in length or value fails, whatever the other signers
			// contain.
			byte[] signedDigest = sds.getSignerInfos()[0].getSignedDigest();

			log.debug("Podpisany skrót:                             {}", HexUtils.bytesToHex(signedDigest));
			log.debug("Skrót z danych przekazanych do weryfikacji:  {}", HexUtils.bytesToHex(content));

			if (!Arrays.equals(signedDigest, content)) {
				this.exception = new SignatureVerificationException(ErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);

				throw new CMSException("Content hash of document does not equals hash stored in signature");
			}
		}
	}

	/**
	 * @param os the os to set
	 */
	@Override
	public void setOutputStream(OutputStream os) {
		// The new stream reuses the same digest, so bytes hashed before the call stay in it. The
		// stream replaces the null sink set by the constructor.
		digestStream = new DigestOutputStream(os, digest);
		super.setOutputStream(digestStream);
	}
}
