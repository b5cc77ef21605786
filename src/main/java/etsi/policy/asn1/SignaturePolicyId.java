package etsi.policy.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;

/**
 * A signature-policy-identifier attribute value as read from a signature (ETSI TS 101 733):
 * SEQUENCE { sigPolicyId OBJECT IDENTIFIER, sigPolicyHash SEQUENCE { AlgorithmIdentifier,
 * OCTET STRING }, sigPolicyQualifiers SEQUENCE OF SigPolicyQualifierInfo OPTIONAL }.
 */
public class SignaturePolicyId {

	private final ObjectID sigPolicyId;
	private final OCTET_STRING hashValue;
	private final SEQUENCE qualifiers;

	public SignaturePolicyId(ASN1Object obj) throws CodingException {
		sigPolicyId = (ObjectID) obj.getComponentAt(0);
		hashValue = (OCTET_STRING) obj.getComponentAt(1).getComponentAt(1);
		qualifiers = obj.countComponents() > 2 ? (SEQUENCE) obj.getComponentAt(2) : null;
	}

	public ObjectID getSigPolicyID() {
		return sigPolicyId;
	}

	public byte[] getHashValue() throws IOException {
		return hashValue.getWholeValue();
	}

	/** The qualifiers (SigPolicyQualifierInfo SEQUENCEs), or null when there are none. */
	public SEQUENCE getSigPolicyQualifiers() {
		return qualifiers;
	}
}
