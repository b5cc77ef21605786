package pl.pelritec.pki.constraints;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import pl.pelritec.pki.asn1.Asn1Structure;

import java.math.BigInteger;

/**
 * <pre>
 *	GeneralSubtree ::= SEQUENCE {
 *		base		GeneralName,
 *		minimum	[0]  BaseDistance DEFAULT 0,
 *		maximum [1]  BaseDistance OPTIONAL }
 *</pre>
 */
public class GeneralSubtree extends Asn1Structure {
	private GeneralName base;
	private BigInteger minimum;
	private BigInteger maximum;

	/**
	 * Konstruktor inicjalizacyjny.
	 * 
	 * @param base
	 *           baza
	 */
	public GeneralSubtree(GeneralName base) {
		this.maximum = null;
		this.base = base;
		// A minimum of 0 mirrors DEFAULT 0. A null maximum means the field is absent and is
		// omitted on encode.
		this.minimum = new BigInteger("0");
	}

	/**
	 * Konstruktor inicjalizacyjny.
	 * 
	 * @param base
	 *           baza
	 * @param minimum
	 *           wartosc minimalna
	 */
	public GeneralSubtree(GeneralName base, BigInteger minimum) {
		this.maximum = null;
		this.base = base;
		this.minimum = minimum;
	}

	/**
	 * Konstruktor inicjalizacyjny.
	 * 
	 * @param base
	 *           baza
	 * @param minimum
	 *           wartosc minimalna
	 * @param maximum
	 *           wartosc maksymalna
	 */
	public GeneralSubtree(GeneralName base, BigInteger minimum,
			BigInteger maximum) {
		this.base = base;
		this.minimum = minimum;
		this.maximum = maximum;
	}

	/**
	 * Tworzy nowy obiekt z reprezentacji ASN1Object.
	 * 
	 * @param asn1Object
	 *           reprezentacja GeneralSubtree w strukturze ASN1Object
	 */
	public GeneralSubtree(ASN1Object asn1Object) {
		this.decode(asn1Object);
	}

	/**
	 * Zwraca baze.
	 * 
	 * @return baza
	 */
	public GeneralName getBase() {
		return base;
	}

	/**
	 * Zwraca wartosc minimalna.
	 * 
	 * @return wartosc minimalna
	 */
	public BigInteger getMinimum() {
		return minimum;
	}

	/**
	 * Zwraca wartosc maksymalna.
	 * 
	 * @return wartosc maksymalna
	 */
	public BigInteger getMaximum() {
		return maximum;
	}

	/**
	 * Ustawia wartosc maksymalna.
	 * 
	 * @param maximum
	 *           wartosc maksymalna
	 */
	public void setMaximum(BigInteger maximum) {
		this.maximum = maximum;
	}

	/**
	 * Inicjuje pola obiektu dekodujac wejsciowa strukture ASN1Object do jej pol
	 * 
	 * @param asn1Object
	 */
	@Override
	public void decode(ASN1Object asn1Object) {
		int components = asn1Object.countComponents(); // KOD ASN
		this.base = new GeneralName(asn1Object.getComponentAt(0));
		// The minimum defaults to 0 when absent. Optional fields are identified by their tags
		// [0] and [1], not by their position.
		this.minimum = BigInteger.ZERO;
		for (int i = 1; i < components; i++) {
			CON_SPEC field = (CON_SPEC) asn1Object.getComponentAt(i);
			int tag = field.getAsnType().getTag();
			if (tag == 0) {
				this.minimum = (BigInteger) ((INTEGER) field.getValue()).getValue();
			} else if (tag == 1) {
				this.maximum = (BigInteger) ((INTEGER) field.getValue()).getValue();
			}
		}
	}

	/**
	 * Tworzy strukture ASN1Object reprezentujaca obiekt GeneralSubtree
	 * 
	 * @return GeneralSubtree w strukturze ASN1Object
	 */
	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(this.base.toASN1Object());
		// The minimum is written only when it differs from the DEFAULT 0.
		if (this.minimum.signum() != 0) {
			seq.addComponent(new CON_SPEC(0, new INTEGER(this.minimum), false));
		}
		// With a null maximum the field is omitted.
		if (this.maximum != null) {
			seq.addComponent(new CON_SPEC(1, new INTEGER(this.maximum), false));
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
		sb.append("\n" + "base: ");
		sb.append(this.base.toString());
		sb.append("\t" + "minimum: ");
		sb.append(this.minimum.toString());
		sb.append("\t" + "maximum: ");
		if (this.maximum != null) {
			sb.append(this.maximum.toString());
		} else {
			sb.append("null");
		}
		return sb.toString();
	}
}
