package pl.pelritec.pki.constraints;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import lombok.SneakyThrows;
import pl.pelritec.pki.asn1.Asn1Structure;

import java.util.Vector;

/**
 * 	<pre>
 *		GeneralSubtrees ::= SEQUENCE OF GeneralSubtree
 * </pre>
 */
public class GeneralSubtrees extends Asn1Structure {
	private Vector<GeneralSubtree> generalSubtrees;

	/**
	 * Konstruktor inicjalizacyjny
	 */
	public GeneralSubtrees() {
		this.generalSubtrees = new Vector<GeneralSubtree>();
	}

	/**
	 * Tworzy nowy obiekt z reprezentacji ASN1Object.
	 * 
	 * @param asn1Object
	 *           reprezentacja GeneralSubtrees w strukturze ASN1Object
	 */
	public GeneralSubtrees(ASN1Object asn1Object) {
		this();
		this.decode(asn1Object);
	}

	/**
	 * Dodaje poddrzewo do zbioru.
	 * 
	 * @param generalSubtree
	 *           nowe poddrzewo
	 */
	public void addGeneralSubtree(GeneralSubtree generalSubtree) {
		this.generalSubtrees.add(generalSubtree);
	}

	/**
	 * Zwraca zbior poddrzew.
	 * 
	 * @return zbior poddrzew
	 */
	public Vector<GeneralSubtree> getGeneralSubtrees() {
		// Returns the live vector. Emptying it makes toASN1Object throw.
		return this.generalSubtrees;
	}

	/**
	 * Inicjuje pola obiektu dekodujac wejsciowa strukture ASN1Object do jej pol
	 * 
	 * @param asn1Object
	 */
	@Override
	@SneakyThrows
	public void decode(ASN1Object asn1Object) {
		int components = asn1Object.countComponents();
		// At least one subtree is required. An empty input throws CodingException, which leaves
		// decode unchecked via @SneakyThrows and also fails the ASN1Object constructor.
		if (components == 0) {
			throw new CodingException("No GeneralSubtree object in SEQUENCE.");
		} else {
			for (int i = 0; i < components; i++) {
				// Subtrees keep their input order, and toASN1Object writes them back in the same
				// order.
				GeneralSubtree sub = new GeneralSubtree(asn1Object.getComponentAt(i));
				this.generalSubtrees.add(sub);
			}
		}
	}

	/**
	 * Tworzy strukture ASN1Object reprezentujaca obiekt GeneralSubtrees
	 * 
	 * @return GeneralSubtrees w strukturze ASN1Object
	 */
	@Override
	@SneakyThrows
	public ASN1Object toASN1Object() {
		// The same rule applies on encode, so a non-null but empty GeneralSubtrees inside
		// NameConstraints makes that encoding throw too.
		if (this.generalSubtrees.size() == 0) {
			throw new CodingException("No GeneralSubtree object in collection.");
		}
		SEQUENCE seq = new SEQUENCE();
		for (GeneralSubtree subtree : this.generalSubtrees) {
			seq.addComponent(subtree.toASN1Object());
		}
		return seq;
	}

	/**
	 * Wypisuje informacje o obiekcie w postaci kilkuliniowego napisu.
	 * 
	 * @return napis z danymi obiektu
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n" + "GeneralSubtrees: ");
		for (GeneralSubtree subtree : this.generalSubtrees) {
			sb.append(subtree.toString());
		}
		return sb.toString();
	}
}
