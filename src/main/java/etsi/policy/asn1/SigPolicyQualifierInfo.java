package etsi.policy.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;

/**
 * SigPolicyQualifierInfo ::= SEQUENCE { sigPolicyQualifierId OBJECT IDENTIFIER, sigQualifier ANY }
 * (ETSI TS 101 733); an SPuri qualifier holds an IA5String.
 */
public class SigPolicyQualifierInfo {

	private final ObjectID qualifierId;
	private final ASN1Object qualifier;

	public SigPolicyQualifierInfo(ASN1Object obj) throws CodingException {
		qualifierId = (ObjectID) obj.getComponentAt(0);
		qualifier = obj.getComponentAt(1);
	}

	public ObjectID getSigPolicyQualifierId() {
		return qualifierId;
	}

	/** The qualifier as an SPuri; a ClassCastException when it is another kind. */
	public IA5String getSPuri() {
		return (IA5String) qualifier;
	}
}
