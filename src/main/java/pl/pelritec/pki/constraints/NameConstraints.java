package pl.pelritec.pki.constraints;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;
import pl.pelritec.pki.asn1.Asn1Structure;

/**
 * Permitted subtrees go under [0] and excluded ones under [1]. Both are optional, and null means
 * absent.
 */
public class NameConstraints extends Asn1Structure {
	private GeneralSubtrees permittedSubtrees;
	private GeneralSubtrees excludedSubtrees;
	
	/**
	 * Konstruktor inicjalizacyjny.
	 * Inicjuje podrzewa dopuszczalne i wykluczone wartoscia null.
	 */
	public NameConstraints() {
		this.permittedSubtrees = null;
		this.excludedSubtrees = null;
	}
	
	/**
	 * Tworzy nowy obiekt z reprezentacji ASN1Object
	 * @param asn1Object reprezentacja NameConstraints w strukturze ASN1Object
	 */
	public NameConstraints(ASN1Object asn1Object) {
		this();
		// Both fields start as null, so a tag missing from the input leaves its field null.
		this.decode(asn1Object);
	}
	
	/**
	 * Zwraca podrzewa dopuszczalne.
	 * @return podrzewa dopuszczalne
	 */
	public GeneralSubtrees getPermittedSubtrees() {
		return this.permittedSubtrees;
	}

	/**
	 * Zwraca podrzewa wykluczone.
	 * @return podrzewa wykluczone
	 */
	public GeneralSubtrees getExcludedSubtrees() {
		return this.excludedSubtrees;
	}
	
	/**
	 * Ustawia podrzewa dopuszczalne.
	 * @param permittedSubtrees podrzewa dopuszczalne
	 */
	public void setPermittedSubtrees(GeneralSubtrees permittedSubtrees) {
		this.permittedSubtrees = permittedSubtrees;
	}
	
	/**
	 * Ustawia podrzewa wykluczone.
	 * @param excludedSubtrees podrzewa wykluczone
	 */
	public void setExcludedSubtrees(GeneralSubtrees excludedSubtrees) {
		this.excludedSubtrees = excludedSubtrees;
	}
	
	/**
	 * Inicjuje pola obiektu dekodujac wejsciowa strukture ASN1Object do jej pol
	 * @param asn1Object
	 */
	@Override
	public void decode(ASN1Object asn1Object) {
		int components = asn1Object.countComponents();
		if (components > 0) {
			// The first component may carry either tag, so a lone [1] fills excludedSubtrees.
			// Components that are not CON_SPEC are skipped.
			if (asn1Object.getComponentAt(0) instanceof CON_SPEC) {	
				CON_SPEC cs1 = (CON_SPEC) asn1Object.getComponentAt(0);
				if (cs1.getAsnType().getTag() == 0) {
					this.permittedSubtrees = new GeneralSubtrees((ASN1Object) cs1.getValue());
				}
				else if (cs1.getAsnType().getTag() == 1) {
					this.excludedSubtrees = new GeneralSubtrees((ASN1Object) cs1.getValue());
				}
			}
			// A second component is read only when there are exactly two, and only as tag [1].
			// Input is therefore expected in the order [0] then [1], and a [0] in second place is
			// ignored.
			if (components == 2) {
				if (asn1Object.getComponentAt(1) instanceof CON_SPEC) {	
					CON_SPEC cs2 = (CON_SPEC) asn1Object.getComponentAt(1);
					if (cs2.getAsnType().getTag() == 1) {
						this.excludedSubtrees = new GeneralSubtrees((ASN1Object) cs2.getValue());
					}
				}
			}
		}
	}
	
	/**
	 * Tworzy strukture ASN1Object reprezentujaca obiekt NameConstraints
	 * @return NameConstraints w strukturze ASN1Object
	 */
	@Override
	public ASN1Object toASN1Object() {
		// When both fields are null the result is an empty SEQUENCE. Writing [0] before [1]
		// matches the only order decode accepts.
		SEQUENCE nameconstraints = new SEQUENCE();
		if (this.permittedSubtrees != null) { //permit
			// The false flag gives explicit tagging, which matches decode unwrapping the subtrees
			// with getValue().
			CON_SPEC permit = new CON_SPEC(0, this.permittedSubtrees.toASN1Object(), false);				
			nameconstraints.addComponent(permit);
		}
		if (this.excludedSubtrees != null) { //exclude
			CON_SPEC exclude = new CON_SPEC(1, this.excludedSubtrees.toASN1Object(), false);	
			nameconstraints.addComponent(exclude);
		}		
		return nameconstraints;
	}
	
	/**
	 * Wypisuje informacje o obiekcie w postaci kilkuliniowego napisu.
	 * @return napis z danymi obiektu
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n" + "permitted subtrees: ");
		if (this.permittedSubtrees != null) {
			sb.append("\n" + this.permittedSubtrees.toString());
		} else {
			sb.append("null");
		}	
		sb.append("\n" + "excluded subtrees: ");
		if (this.excludedSubtrees != null) {
			sb.append("\n" + this.excludedSubtrees.toString());
		} else {
			sb.append("null");
		}
		return sb.toString();		
	}
}
