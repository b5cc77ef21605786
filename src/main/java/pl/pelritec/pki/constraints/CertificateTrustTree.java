package pl.pelritec.pki.constraints;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.PolicyConstraints;
import lombok.SneakyThrows;
import pl.pelritec.pki.asn1.Asn1Structure;

import java.math.BigInteger;
import java.security.cert.CertificateException;

/**
 * A trust point certificate followed by optional fields under context tags [0] path length, [1]
 * acceptable policies, [2] name constraints and [3] policy constraints. decode and toASN1Object
 * must use the same tags.
 */
public class CertificateTrustTree extends Asn1Structure {
	private X509Certificate trustPoint; /* Certificate */
	private BigInteger pathLenConstraint; /* BigInteger, optional */
	private AcceptablePolicySet acceptablePolicySet; /* AcceptablePolicySet, optional */
	private NameConstraints nameConstraints; /* NameConstraints, optional */
	private PolicyConstraints policyConstraints; /* PolicyConstraints, optional */	
	
	/**
	 * Konstruktor inicjalizacyjny.
	 * @param trustPoint certyfikat wiarygodny
	 */
	public CertificateTrustTree(X509Certificate trustPoint) 
	{	
		this.pathLenConstraint = null;
		this.acceptablePolicySet = null;
		this.nameConstraints = null;
		this.policyConstraints = null;
		this.trustPoint = trustPoint;
	}
	
	/**
	 * Tworzy nowy obiekt z reprezentacji ASN1Object.
	 * @param asn1Object reprezentacja CertificateTrustTree w strukturze ASN1Object
	 */
	public CertificateTrustTree(ASN1Object asn1Object) {		
		// No field is preset here, so optional fields stay null unless their tag appears in the
		// input.
		this.decode(asn1Object);
	}
	
	/**
	 * Zwraca certyfikat wiarygodny.
	 * @return certyfikat wiarygodny
	 */
	public X509Certificate getTrustPoint() {
		return this.trustPoint;
	}
	
	/**
	 * Zwraca ograniczenie na glebokosc scierzki.
	 * @return ograniczenie na glebokosc scierzki
	 */
	public BigInteger getPathLenConstraint() {
		return this.pathLenConstraint;
	}
	
	/**
	 * Zwraca dopuszczalne polityki.
	 * @return dopuszczalne polityki
	 */
	public AcceptablePolicySet getAcceptablePolicySet() {
		return this.acceptablePolicySet;
	}
	
	/**
	 * Zwraca ograniczenia na nazwy.
	 * @return ograniczenia na nazwy
	 */
	public NameConstraints getNameConstraints() {
		return this.nameConstraints; 
	}
	 
	/**
	 * Zwraca ograniczenia na polityki.
	 * @return ograniczenia na polityki
	 */
	public PolicyConstraints getPolicyConstraints() {
		return this.policyConstraints;
	}
	 	
	 
	/**
	 * Ustawia ograniczenie na glebokosc scierzki.
	 * @param pathLenConstraint Ograniczenie na glebokosc scierzki
	 */
	public void setPathLenConstraint(BigInteger pathLenConstraint) {
		this.pathLenConstraint = pathLenConstraint;
	}
	
	/**
	 * Ustawia dopuszczalne polityki.
	 * @param acceptablePolicySet Dopuszczalne polityki
	 */
	public void setAcceptablePolicySet(AcceptablePolicySet acceptablePolicySet) {
		this.acceptablePolicySet = acceptablePolicySet;
	}
	
	/**
	 * Ustawia ograniczenia na nazwy.
	 * @param nameConstraints Ograniczenia na nazwy
	 */
	public void setNameConstraints(NameConstraints nameConstraints) {
		this.nameConstraints = nameConstraints;
	}
	
	/**
	 * Ustawia ograniczenia na polityki.
	 * @param policyConstraints Ograniczenia na polityki
	 */
	public void setPolicyConstraints(PolicyConstraints policyConstraints) {
		this.policyConstraints = policyConstraints;
	}
	
	/**
	 * Inicjuje pola obiektu dekodujac wejsciowa strukture ASN1Object do jej pol
	 * @param asn1Object
	 */
	@Override
	@SneakyThrows
	public void decode(ASN1Object asn1Object)
	{
		// @SneakyThrows lets the CodingException from certificate or policy-constraint parsing
		// leave decode undeclared, so the ASN1Object constructor throws it as well.
		int components = asn1Object.countComponents();
		// KOD ASN1
		try {
			// Component 0 is always taken as the certificate. It is re-encoded to DER and parsed
			// again, and a parse failure is rethrown as CodingException with the same message.
			this.trustPoint = new X509Certificate(DerCoder.encode(asn1Object.getComponentAt(0))); //certyfikat
		} catch (CertificateException cex) {
			cex.printStackTrace();
			throw new CodingException(cex.getMessage());
		}
		
		if (components > 1) {
			for (int i = 1; i < components; i++) {
				// Components that are not CON_SPEC, or that carry a tag outside 0..3, are skipped
				// without error. A repeated tag overwrites the earlier value.
				if (asn1Object.getComponentAt(i) instanceof CON_SPEC) {
					CON_SPEC cs = (CON_SPEC) asn1Object.getComponentAt(i);
					if (cs.getAsnType().getTag() == 0) {
						this.pathLenConstraint = (BigInteger) ((INTEGER) cs.getValue()).getValue();
					}
					else if (cs.getAsnType().getTag() == 1) {
						this.acceptablePolicySet = new AcceptablePolicySet((ASN1Object) cs.getValue());
					}
					else if (cs.getAsnType().getTag() == 2) {
						this.nameConstraints = new NameConstraints((ASN1Object) cs.getValue());
					}
					else if (cs.getAsnType().getTag() == 3) {
						// An X509ExtensionException from init is rethrown as CodingException so
						// that callers see a single failure type.
						this.policyConstraints = new PolicyConstraints();
						try {
							this.policyConstraints.init((ASN1Object) cs.getValue());
						} catch (X509ExtensionException ex) {
							throw new CodingException(ex.getMessage());
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Tworzy strukture ASN1Object reprezentujaca obiekt CertificateTrustTree
	 * @return CertificateTrustTree w strukturze ASN1Object
	 */
	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(this.trustPoint.toASN1Object());
		// Null optional fields are omitted, so a tree with only a trust point encodes as a
		// one-element SEQUENCE.
		if (this.pathLenConstraint != null) {
			// The false flag makes the tagging explicit, so the inner object keeps its own tag.
			// That matches decode, which takes cs.getValue() as the wrapped INTEGER, set or
			// constraints. Changing the flag on one side only breaks the round trip.
			seq.addComponent(new CON_SPEC(0, new INTEGER(this.pathLenConstraint), false));
		}
		if (this.acceptablePolicySet != null) {
			seq.addComponent(new CON_SPEC(1, this.acceptablePolicySet.toASN1Object(), false));
		}
		if (this.nameConstraints != null) {
			seq.addComponent(new CON_SPEC(2, this.nameConstraints.toASN1Object(), false));
		}
		if (this.policyConstraints != null) {
			seq.addComponent(new CON_SPEC(3, this.policyConstraints.toASN1Object(), false));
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
		sb.append("\n" + "trustpoint: ");
		sb.append("\n" + this.trustPoint.toString());
		sb.append("\n" + "pathLenConstraint: ");
		if (this.pathLenConstraint != null) {
			sb.append("" + this.pathLenConstraint.toString());
		} else {
			sb.append("null");
		}
		sb.append("\n" + "acceptablePolicySet: ");
		if (this.acceptablePolicySet != null) {
			sb.append(this.acceptablePolicySet.toString());
		} else {
			sb.append("null");
		}
		sb.append("\n" + "nameConstraints: ");
		if (this.nameConstraints != null) {
			sb.append(this.nameConstraints.toString());
		} else {
			sb.append("null");
		}
		sb.append("\n" + "policyConstraints: ");
		if (this.policyConstraints != null) {
			sb.append(this.policyConstraints.toString());
		} else {
			sb.append("null");
		}
		return sb.toString();
	}
}
