/*
 * Exposes a signature policy's verification rules as one read-only contract. It covers the policy
 * identifier and publication URL, the revocation requirement for each certificate role, the
 * attributes a signature must carry, the trust anchors for signer and time-stamp certificates, and
 * the raw policy bytes. The has… methods report whether a trust condition or non-empty commitment
 * rules are present at all.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.X509Certificate;
import java.util.Collection;

import pl.pelritec.pki.timestamp.DeltaTime;
import pl.pelritec.procertum.exception.CodedException;

/**
 * A signature policy as the verifiers read it, whichever form it came in (ASN.1 or XML).
 * The revocation requirements are EnuRevReq values (0 clrCheck ... 4 noCheck).
 */
public interface PolicyConfig {

	String getPolicyURL();

	String getPolicyId() throws CodedException;

	/**
	 * The four revocation getters split by CA certificates versus the end certificate, each for
	 * the time-stamping authority (TTS) and for the signer, and return an int EnuRevReq code.
	 */
	int getCAEnuRevReqTTS() throws CodedException;

	int getEndEnuRevReqTTS() throws CodedException;

	int getCAEnuRevReqSigner() throws CodedException;

	int getEndEnuRevReqSigner() throws CodedException;

	boolean isSignedPropertyRequired(ObjectID attrID) throws CodedException;

	boolean isUnsignedPropertyRequired(ObjectID attrID) throws CodedException;

	Collection<X509Certificate> getSignerTrustPoints() throws CodedException, java.security.cert.CertificateException;

	Collection<X509Certificate> getTtsTrustPoints() throws CodedException, java.security.cert.CertificateException;

	byte[] getContent();

	DeltaTime getCautionPeriodTTS();

	Collection<ObjectID> getMandatedSignedAttr();

	Collection<ObjectID> getMandatedUnsignedAttr() throws CodedException;

	boolean hasSigningCertTrustCondition();

	boolean hasTimeStampTrustCondition();

	boolean hasNonEmptyCommitmentRules();
}
