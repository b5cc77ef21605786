package ets.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * This class represents the CertificateValues attribute.
 * It contains the values of the certificates in the complete certificate chain
 * to support validating an electronic signature.
 * <pre>
 *  CertificateValues ::= SEQUENCE OF Certificate
 * </pre>
 *
 */

@SuppressWarnings("serial")
public class CertificateValues implements ASN1Type{

	/** CertificateValues object identifier
	 *  1.2.840.113549.1.9.16.2.23 */
	public static ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.23", "id-aa-ets-certValues");

	/**
	 * Holds the encoded chain. It stays null after the no-argument constructor until decode is
	 * called.
	 */
	private iaik.asn1.SEQUENCE certValues;


	/**
	 * Constructs an empty CertificateValues object.
	 */
	public CertificateValues() {
	}

	/**
	 * Constructs a CertificateValues object by the passed X509Certificate array.
	 * @param certificates an array of X509Certificate objects corresponding to a complete
	 * certificate chain.
	 */
	public CertificateValues(X509Certificate[] certificates) {
		// One component per certificate, in array order. An empty array yields an empty SEQUENCE.
		certValues = new iaik.asn1.SEQUENCE();
		for (int i=0; i<certificates.length; i++) {
			certValues.addComponent(certificates[i].toASN1Object());
		}

	}

	/**
	 * Constructs a CertificateValues object from the passed JAVA X509Certificate array.
	 * @param certificates an array of X.509 certificates corresponding to a complete
	 * certificate chain.
     * @throws java.security.cert.CertificateEncodingException if the encoding of the passed certificates
     * cannot be obtained.
     */
	public CertificateValues(java.security.cert.X509Certificate[] certificates) throws CertificateEncodingException {
		certValues = new iaik.asn1.SEQUENCE();
		for (int i=0; i<certificates.length; i++) {
			// Each JCA certificate is re-parsed from its DER encoding so that the IAIK type
			// supplies the ASN.1 form. A failing getEncoded aborts the whole construction.
			certValues.addComponent(new X509Certificate(certificates[i].getEncoded()).toASN1Object());
		}
	}

    /**
     * Construct a CertificateValues object from an ASN.1 structure.
     * @param o The ASN.1 structure.
     */
	public CertificateValues(ASN1Object o) {
		decode(o);
	}

    /**
     * This method returns the CertificateValues as ASN.1 structure.
     * @return the ASN.1 structure representing the CertificateValues
     */
	public ASN1Object toASN1Object() {
		// Returns the held SEQUENCE itself, so changes made through it show up in this object.
		return certValues;
	}


	/**
	 * Read the SEQUENCE containing all certificates from the passed ASN1Object.
	 * @param asn1Object The ASN.1 structure
	 */
	public void decode(ASN1Object asn1Object) {
		// Only the outer type is checked here. Components are parsed as certificates only in
		// getCertificates.
		this.certValues = ((iaik.asn1.SEQUENCE)asn1Object);
	}

	/**
	 * Returns a X509Certificate array representing the certificates of the
	 * certificate chain stored in the certificateValues object.
	 * @return the X509Certificate array of the certificate chain.
     * @throws java.security.cert.CertificateException if one of the certificates cannot be decoded.
     */
	public X509Certificate[] getCertificates() throws CertificateException {
		// Components are parsed in order, so index i matches the i-th certificate. One malformed
		// component throws, and no array is returned.
		X509Certificate certs[] = new X509Certificate[certValues.countComponents()];
		for (int i=0; i<certValues.countComponents(); i++) {
			certs[i] = new X509Certificate(certValues.getComponentAt(i));
		}
		return certs;
	}
}
