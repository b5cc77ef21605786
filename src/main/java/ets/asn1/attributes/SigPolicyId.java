package ets.asn1.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The decoded value of the signature-policy-identifier attribute (ETSI TS 101 733), explicit policy:
 * <pre>
 * SignaturePolicyId ::= SEQUENCE {
 *   sigPolicyId OBJECT IDENTIFIER,
 *   sigPolicyHash SEQUENCE { AlgorithmIdentifier, OCTET STRING },
 *   sigPolicyQualifiers SEQUENCE OF SEQUENCE { OBJECT IDENTIFIER, ANY } OPTIONAL }
 * </pre>
 * Qualifiers whose value is an IA5String (SPuri) are kept.
 */
public class SigPolicyId {

	private final ObjectID sigPolicyId;
	private final AlgorithmID hashAlgorithm;
	private final byte[] hashValue;
	private final List<IA5String> qualifiers = new ArrayList<IA5String>();

	public SigPolicyId(ASN1Object obj) throws CodingException, IOException {
		if (obj.countComponents() < 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
			throw new CodingException("Not a SignaturePolicyId: " + obj);
		}
		sigPolicyId = (ObjectID) obj.getComponentAt(0);
		ASN1Object hash = obj.getComponentAt(1);
		hashAlgorithm = new AlgorithmID(hash.getComponentAt(0));
		hashValue = ((OCTET_STRING) hash.getComponentAt(1)).getWholeValue();
		if (obj.countComponents() > 2) {
			ASN1Object infos = obj.getComponentAt(2);
			for (int i = 0; i < infos.countComponents(); i++) {
				ASN1Object info = infos.getComponentAt(i);
				if (info.countComponents() > 1 && info.getComponentAt(1) instanceof IA5String) {
					qualifiers.add((IA5String) info.getComponentAt(1));
				}
			}
		}
	}

	public ObjectID getSigPolicyID() {
		return sigPolicyId;
	}

	public AlgorithmID getHashAlgorithm() {
		return hashAlgorithm;
	}

	public byte[] getHashValue() {
		return hashValue;
	}

	public List<IA5String> getSigQualifiers() {
		return qualifiers;
	}
}
