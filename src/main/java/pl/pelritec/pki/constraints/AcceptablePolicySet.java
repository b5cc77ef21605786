package pl.pelritec.pki.constraints;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import pl.pelritec.pki.asn1.Asn1Structure;

import java.util.Vector;

/**
 * Encoded as a plain SEQUENCE of OBJECT IDENTIFIER. The order of addition is kept in both
 * directions.
 */
public class AcceptablePolicySet extends Asn1Structure {
	private Vector<ObjectID> policyIds; //	CertPoliciesIDs ::= SEQUENCE OF CertPolicyID
	
	/**
	 * Konstruktor inicjalizacyjny.
	 */
	public AcceptablePolicySet() {
		this.policyIds = new Vector<ObjectID>();
	}
	
	/**
	 * Dodaje identyfikator polityki do zbioru.
	 * @param certPolicyId identyfikator polityki
	 */
	public void addCertPolicyID(ObjectID certPolicyId) {
		this.policyIds.add(certPolicyId);
	}
	
	
	
	/**
	 * Tworzy nowy obiekt z reprezentacji ASN1Object.
	 * @param asn1Object reprezentacja AcceptablePolicySet w strukturze ASN1Object
	 */
	public AcceptablePolicySet(ASN1Object asn1Object) {
		this();
		this.decode(asn1Object);
	}
	
	/**
	 * Zwraca zbior identyfikatorow polityk.
	 * @return zbior identyfikatorow polityk
	 */
	public Vector<ObjectID> getCertPolicyIds() {
		// Returns the live vector, so changes made by the caller show up in the next toASN1Object.
		return this.policyIds;
	}
	
	/**
	 * Inicjuje pola obiektu dekodujac wejsciowa strukture ASN1Object do jej pol.
	 * @param asn1Object
	 */
	@Override
	public void decode(ASN1Object asn1Object) {
		int components = asn1Object.countComponents();
		for (int i = 0; i < components; i++) {
			// Every component must be an ObjectID, or the cast throws ClassCastException. An empty
			// SEQUENCE gives an empty set, and decoded entries are appended to whatever the set
			// already holds.
			ObjectID oid = (ObjectID) asn1Object.getComponentAt(i);
			this.policyIds.add(oid);
		}
	}
	
	/**
	 * Tworzy strukture ASN1Object reprezentujaca obiekt AcceptablePolicySet
	 * @return AcceptablePolicySet w strukturze ASN1Object
	 */
	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		for (ObjectID oid : this.policyIds) {
			seq.addComponent(oid);
		}
		return seq;
	}
	
	/**
	 * Wypisuje informacje o obiekcie w postaci kilkuliniowego napisu.
	 * @return napis z danymi obiektu
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n" + "AcceptablePolicySet: " );
		for (ObjectID oid : this.policyIds) {
			sb.append("\t" + "certPolicyId: ");
			sb.append(oid.toString());
		}
		return sb.toString();
	}
}
