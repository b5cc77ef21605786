/*
 * Holds an algorithm identifier and a BIT STRING key and converts them to and from an ASN.1
 * SEQUENCE. Either constructor fills both fields. toASN1Object writes the algorithm first and the
 * key second, and decode reads them back from components 0 and 1 in that same order.
 */
package pl.pelritec.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

public class SubjectPublicKeyInfo implements ASN1Type {
	private AlgorithmID algorithm;
	private BIT_STRING subjectPublicKey;

	public SubjectPublicKeyInfo(AlgorithmID algorithm, BIT_STRING key){
		this.algorithm = algorithm;
		this.subjectPublicKey = key;
	}

	public SubjectPublicKeyInfo(ASN1Object asn1Object) {
		decode(asn1Object);
	}

	public AlgorithmID getAlgorithm() {
		return algorithm;
	}

	public BIT_STRING getSubjectPublicKey() {
		return subjectPublicKey;
	}

	public ASN1Object toASN1Object(){
		SEQUENCE spki = new SEQUENCE();
		spki.addComponent(algorithm.toASN1Object());
		spki.addComponent(subjectPublicKey);
		return spki;
	}

	public void decode(ASN1Object asn1Object){
		// Component 1 must be a BIT_STRING, or the cast throws ClassCastException.
		this.algorithm = new AlgorithmID(asn1Object.getComponentAt(0));
		this.subjectPublicKey = (BIT_STRING)asn1Object.getComponentAt(1);
	}

	public String toString(){
		StringBuffer buf = new StringBuffer("\nalgorithm: ");
		buf.append(algorithm.getName());

		StringBuffer buf2 = new StringBuffer("\nsubjectPublicKey: ");
		byte[] opbk = (byte[])subjectPublicKey.getValue();
		buf2.append(opbk.length + "bytes=" + Util.toString(opbk));

		return buf.toString() + buf2.toString();
	}
}
