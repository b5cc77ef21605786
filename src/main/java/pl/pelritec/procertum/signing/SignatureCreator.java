/*
 * Adds one more signature to a SignedDataStream that already holds at least one, through the
 * listener's before/after hooks around signature computation. beforeComputeSignature adds the
 * policy-mandated certificates and appends a new SignerInfo carrying signed attributes.
 * afterComputeSignature checks policy compliance, adds unsigned attributes and verifies that last
 * SignerInfo with the signing certificate's key. The signerInfo field carries the new signer from
 * the first hook to the second, so they must run in that order. A failure in either hook is stored
 * in exception and rethrown as a CMSException carrying only its message.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.HexUtils;

class SignatureCreator extends SignatureEncodeListener {



    private static final Logger log = LoggerFactory.getLogger(SignatureCreator.class);

	X509Certificate signingCertificate;
	PrivateKey signingKey;

	/**
	 * Set by beforeComputeSignature and read by afterComputeSignature; it is null until the first
	 * hook succeeds.
	 */
	private SignerInfo signerInfo;



	SignPolicyHash policy;

	AlgorithmID digestAlgorithm;

	// --- General signature fields  -----------------
	private boolean addUnsignedAttributes = false;



	/**
	 * Set only by the seven-argument constructor, and only when the given algorithm is non-null.
	 */
	AlgorithmID signatureAlgorithm;

	/**
	 * Passed to SignaturePolicyValidator as the check level.
	 */
	int policyLevel = 1; //default;



	/**
	 * A constructor for signing certificate (input data to be signed)
	 *
	 * @param certificate	certificate
	 * @param privateKey	key
	 */
	public SignatureCreator(X509Certificate certificate, PrivateKey privateKey,
			int policyCheckLevel,
			SignPolicyHash policy, boolean addUnsignedAttributes,
			AlgorithmID digestAlgorithm) {

		this.policy = policy;
		this.addUnsignedAttributes = addUnsignedAttributes;
		// --- General signature fields  ----------------
		this.signingCertificate = certificate;
		// --- Signature fields -------------------------
		this.digestAlgorithm = digestAlgorithm;
		this.signingKey = privateKey;

	}
	/**
	 * User friendly constructor
	 *
	 * @param certificate
	 * @param privateKey
	 */
	public SignatureCreator(
			X509Certificate certificate, PrivateKey privateKey,
			int policyCheckLevel,
			SignPolicyHash policy, boolean addUnsignedAttributes,
			AlgorithmID digestAlgorithm, AlgorithmID keygenAlgOID)
	{
		this(certificate, privateKey,policyCheckLevel,
				policy, addUnsignedAttributes, digestAlgorithm);

		if  (keygenAlgOID != null)
		{
			this.signatureAlgorithm = keygenAlgOID;
		}

	}

	/**
	 * Przed obliczeniem podpisu dodaje certyfikaty oraz nowy SignerInfo
	 * z atrybutami podpisanymi.
	 */
	@Override
	protected void beforeComputeSignature(SignedDataStream sd) throws CMSException
	{
		log.debug("beforeComputeSignature");
		try {
			log.debug("Sprawdzanie czy w podpisie jest conajmniej jeden podpis");
			{
				// The stream must already be signed; the new SignerInfo is added alongside the
				// existing ones, never as the first.
				if (sd.getSignerInfos().length < 1) {
					throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
				}
				verifyDigestChain(sd);
			}
			log.debug("Dodawanie certyfikatów do podpisu");
			SigningCertificateHelper.addMandatedCertificates(sd, signingCertificate, policy);
		    // The new signer is identified by the certificate's issuer and serial number and
		    // signed with signingKey over digestAlgorithm.
		    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(signingCertificate), digestAlgorithm, signingKey);
		    log.debug("Dodawanie atrybutów podpisanych");
		    SignerAttributes.addSignedAttributes(si, policy, signingCertificate, properties);

			// Appended at the end of the signer list, which afterComputeSignature relies on when
			// it verifies the last index.
			sd.addSignerInfo(si);
		    signerInfo = si;
		} catch (Exception e) {
			// Kept on the instance because the rethrown CMSException holds only the message, not
			// the original exception or its type.
			exception = e;
			throw new CMSException(e.getMessage());
		}

	}
	@Override
	protected void afterComputeSignature(SignedDataStream sd) throws CMSException
	{
		try {
			log.debug("Sprawdzanie zgodności paramterów podpisu z polityką");
			SignaturePolicyValidator.verifyPolicyCompliance(policy, sd, signerInfo, signingCertificate, policyLevel, null, null, null);
			log.debug("Dodawanie atrybutów niepodpisanych");
			SignerAttributes.addUnsignedAttributes(sd,	signerInfo, policy,	addUnsignedAttributes, signingCertificate, this.properties);
			// The last index is the signer appended in beforeComputeSignature; for example, with
			// two earlier signers the new one sits at index 2.
			sd.verify(signingCertificate.getPublicKey(),
					sd.getSignerInfos().length - 1);

		} catch (Exception e) {
			exception = e;
			throw new CMSException(e.getMessage());
		}

	}
	/**
	 * Sprawdza, czy skrót danych jest ustawiony, i loguje skrót pierwszego
	 * podpisu oraz skrót danych.
	 *
	 * @param sd
	 * @throws CMSException
	 */
	private void verifyDigestChain(SignedDataStream sd) throws CMSException {
		// content, the digest compared below, must be set before signing starts.
		if (content == null) {
			throw new IllegalArgumentException("dataDigest is null");
		}

		SignerInfo signerInfo0 = sd.getSignerInfos()[0];
		byte[] s0 = signerInfo0.getSignedDigest();
		log.debug("First signature hash: {}", HexUtils.bytesToHex(s0));
		log.debug("Next signature hash:  {}", HexUtils.bytesToHex(content));
		if(! Arrays.equals(s0,  content)) {
			// niezgodność skrótów nie jest traktowana jako błąd
		}
	}





}
