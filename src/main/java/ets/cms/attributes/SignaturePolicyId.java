package ets.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * The value of the signature-policy-identifier attribute (ETSI TS 101 733) for an explicit policy:
 * <pre>
 * SignaturePolicyId ::= SEQUENCE {
 *   sigPolicyId SigPolicyId,                  -- OBJECT IDENTIFIER
 *   sigPolicyHash SigPolicyHash,              -- SEQUENCE { AlgorithmIdentifier, OCTET STRING }
 *   sigPolicyQualifiers SEQUENCE SIZE (1..MAX) OF SigPolicyQualifierInfo OPTIONAL }
 * </pre>
 * Each qualifier set here is an SPuri (id-spq-ets-uri).
 */
public class SignaturePolicyId {

	static final ObjectID ID_SPQ_ETS_URI = new ObjectID("1.2.840.113549.1.9.16.5.1", "id-spq-ets-uri");

	private final ObjectID sigPolicyId;
	private final AlgorithmID hashAlgorithm;
	private final OCTET_STRING hashValue;
	private IA5String[] qualifiers;

	public SignaturePolicyId(ObjectID sigPolicyId, AlgorithmID hashAlgorithm, OCTET_STRING hashValue) {
		this.sigPolicyId = sigPolicyId;
		this.hashAlgorithm = hashAlgorithm;
		this.hashValue = hashValue;
	}

	public void setSigPolicyQualifiers(IA5String[] uris) {
		this.qualifiers = uris;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE hash = new SEQUENCE();
		hash.addComponent(hashAlgorithm.toASN1Object());
		hash.addComponent(hashValue);
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(sigPolicyId);
		seq.addComponent(hash);
		if (qualifiers != null && qualifiers.length > 0) {
			SEQUENCE infos = new SEQUENCE();
			for (IA5String uri : qualifiers) {
				SEQUENCE info = new SEQUENCE();
				info.addComponent(ID_SPQ_ETS_URI);
				info.addComponent(uri);
				infos.addComponent(info);
			}
			seq.addComponent(infos);
		}
		return seq;
	}
}
