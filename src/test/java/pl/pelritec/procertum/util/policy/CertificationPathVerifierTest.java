/*
 * Checks CertificationPathVerifier's time-stamp trust rules and RevocationRequirements against a
 * hand-built signature policy. policyTrusting puts one trust-point certificate into
 * CertificateTrustTrees inside a TtsInfo, together with a revocation request of OCSP check and no
 * check. It nests that in a SignPolicy hashed with SHA-256, which PolicyRules then reads. TSA
 * certificates issued through TestCa pass only when their chain reaches the trust point's key. The
 * policy carries no signer revocation rule, so asking for one fails.
 */
package pl.pelritec.procertum.util.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.Test;

import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.utils.Util;
import pl.pelritec.pki.cms.directory.DirectoryString;
import pl.pelritec.pki.constraints.CertificateTrustTree;
import pl.pelritec.pki.constraints.CertificateTrustTrees;
import pl.pelritec.pki.revocation.RevocationRequest;
import pl.pelritec.pki.revocation.RevocationRequirement;
import pl.pelritec.pki.signpolicy.SignPolicy;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.pki.signpolicy.SignatureValidationPolicy;
import pl.pelritec.pki.signpolicy.SigningPeriod;
import pl.pelritec.pki.timestamp.TtsInfo;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.verification.RevocationCheckMode;
import servers.TestCa;

/** A policy's time-stamping trust tree accepts a TSA certified by its trust point and refuses a forged chain. */
class CertificationPathVerifierTest {

	/**
	 * CertificateTrustTree takes the IAIK certificate class, hence the conversion. The later
	 * assertions show the first RevocationRequirement applying to end entities (OCSP) and the
	 * second to CAs (no check).
	 */
	static SignPolicyHash policyTrusting(X509Certificate trustPoint) throws Exception {
		CertificateTrustTrees trees = new CertificateTrustTrees();
		trees.addCertificateTrustPoint(new CertificateTrustTree(Util.convertCertificate(trustPoint)));
		TtsInfo tts = new TtsInfo();
		tts.setTTSCertificateTrustTrees(trees);
		tts.setTTSRevReq(new RevocationRequest(new RevocationRequirement(pl.pelritec.pki.revocation.RevocationCheckMode.OCSPCHECK),
				new RevocationRequirement(pl.pelritec.pki.revocation.RevocationCheckMode.NOCHECK)));
		pl.pelritec.pki.signpolicy2.SignPolicy common = new pl.pelritec.pki.signpolicy2.SignPolicy();
		common.setTimestampTrustCondition(tts);
		// The same time is passed to SignPolicy and used as the SigningPeriod.
		GeneralizedTime t = new GeneralizedTime("20260101000000Z");
		SignPolicy info = new SignPolicy(new ObjectID("2.25.1.1"), t,
				new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "urn:test")),
				new DirectoryString(new UTF8String("test")),
				new SignatureValidationPolicy(new SigningPeriod(t), common, null));
		return new SignPolicyHash(AlgorithmID.sha256, info);
	}

	@Test
	void tsaUnderTheTrustPointIsAccepted() throws Exception {
		TestCa ca = new TestCa("CN=Policy TSA Root,O=Stand-in,C=PL");
		X509Certificate tsa = ca.issue("CN=TSA,C=PL", TestCa.newKeyPair().getPublic(), KeyPurposeId.id_kp_timeStamping);
		PolicyRules rules = new PolicyRules(policyTrusting(ca.root()));
		// The verifier built with false accepts the TSA issued under the trust point. The one
		// built with true accepts the trust-point root itself.
		new CertificationPathVerifier(rules, false).checkTtsCertificateTrustTrees(tsa);
		new CertificationPathVerifier(rules, true).checkTtsCertificateTrustTrees(ca.root());
		assertEquals(RevocationCheckMode.ocspCheck, RevocationRequirements.getApplicableEndEnuRevReqTTS(rules, true));
		assertEquals(RevocationCheckMode.noCheck, RevocationRequirements.getApplicableCAEnuRevReqTTS(rules, true));
		// The end-entity TTS requirement is OCSP whichever boolean is passed.
		assertEquals(RevocationCheckMode.ocspCheck, RevocationRequirements.getApplicableEndEnuRevReqTTS(rules, false));
	}

	@Test
	void forgedChainIsRefused() throws Exception {
		TestCa ca = new TestCa("CN=Policy TSA Root 2,O=Stand-in,C=PL");
		// same issuer name, other key: the chain does not reach the trust point
		TestCa forger = new TestCa("CN=Policy TSA Root 2,O=Stand-in,C=PL");
		X509Certificate tsa = forger.issue("CN=TSA,C=PL", TestCa.newKeyPair().getPublic(), KeyPurposeId.id_kp_timeStamping);
		CertificationPathVerifier verifier = new CertificationPathVerifier(new PolicyRules(policyTrusting(ca.root())), false);
		// The error code must name a time-stamp signer that does not come from a trust anchor, not
		// just any policy failure.
		PolicyException e = assertThrows(PolicyException.class, () -> verifier.checkTtsCertificateTrustTrees(tsa));
		assertEquals(ErrorCode.TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR, e.getErrorCode());
		// The forger's own root, which carries the trusted name but another key, is refused too,
		// so matching is not by name alone.
		assertThrows(PolicyException.class, () -> verifier.checkTtsCertificateTrustTrees(forger.root()));
	}

	@Test
	void policyWithoutRevocationRuleIsReported() throws Exception {
		// The policy holds a revocation request only for time-stamping, so the signer end-entity
		// lookup must throw CodedException.
		PolicyRules rules = new PolicyRules(policyTrusting(new TestCa().root()));
		assertThrows(pl.pelritec.procertum.exception.CodedException.class,
				() -> RevocationRequirements.getApplicableEndEnuRevReqSigner(rules, true));
	}
}
