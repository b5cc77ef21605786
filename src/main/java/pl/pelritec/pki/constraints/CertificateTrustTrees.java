package pl.pelritec.pki.constraints;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;
import pl.pelritec.pki.asn1.Asn1Structure;

import java.util.Vector;

/**
 * 		<pre>
 *		CertificateTrustTrees ::= SEQUENCE OF CertificateTrustTree
 *		</pre>
 */
public class CertificateTrustTrees extends Asn1Structure {
	/**
	 * Order is kept on decode and encode.
	 */
	private Vector<CertificateTrustTree> trustTrees;
	
	/**
	 * Konstruktor inicjalizacyjny
	 */
	public CertificateTrustTrees() {
		this.trustTrees = new Vector<CertificateTrustTree>();
	}
	
	/**
	 * Tworzy nowy obiekt z reprezentacji ASN1Object
	 * @param asn1Object reprezentacja CertificateTrustTrees w strukturze ASN1Object
	 */
	public CertificateTrustTrees(ASN1Object asn1Object) {
		this();
		this.decode(asn1Object);
	}
	
	/**
	 * Dodaje drzewo certyfikacyjne do zbioru.
	 * @param certificateTrustPoint drzewo certyfikacyjne
	 */
	public void addCertificateTrustPoint(CertificateTrustTree certificateTrustPoint) {
		this.trustTrees.add(certificateTrustPoint);
	}
	
	/**
	 * Zwraca zbior drzew certyfikacyjnych.
	 * @return zbior drzew certyfikacyjnych
	 */
	public Vector<CertificateTrustTree> getCertificateTrustPoints() {
		// Returns the live vector, so additions by the caller are encoded.
		return this.trustTrees; 
	}
	
	/**
	 * Inicjuje pola obiektu dekodujac wejsciowa strukture ASN1Object do jej pol
	 * @param asn1Object 
	 */
	@Override
	public void decode(ASN1Object asn1Object) {
		int components = asn1Object.countComponents();
		for (int i = 0; i < components; i++) {
			// Each element is decoded fully in turn. A CodingException from one element ends the
			// loop, and the elements decoded before it stay in the list.
			CertificateTrustTree ctp = new CertificateTrustTree(asn1Object.getComponentAt(i));
			this.trustTrees.add(ctp);
		}		
	}
	
	/**
	 * Tworzy strukture ASN1Object reprezentujaca obiekt CertificateTrustTrees
	 * @return CertificateTrustTrees w strukturze ASN1Object
	 */
	@Override
	public ASN1Object toASN1Object() {
		// An empty list encodes as an empty SEQUENCE. GeneralSubtrees, by contrast, refuses to
		// encode when it is empty.
		SEQUENCE seq = new SEQUENCE();
		for (CertificateTrustTree ctp : this.trustTrees) {
			seq.addComponent(ctp.toASN1Object());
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
		sb.append("\n" + "CertificateTrustTrees: ");
		for (CertificateTrustTree ctp : this.trustTrees) {
			sb.append("\n" + ctp.toString());
		}
		return sb.toString();
	}
}
