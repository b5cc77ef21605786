package ets.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.util.Vector;

/**
 * The RevocationValues attribute (ETSI TS 101 733, id-aa-ets-revocationValues): the CRLs and OCSP
 * responses used to validate an electronic signature.
 * <pre>
 * RevocationValues ::= SEQUENCE {
 *   crlVals  [0] SEQUENCE OF CertificateList OPTIONAL,
 *   ocspVals [1] SEQUENCE OF BasicOCSPResponse OPTIONAL,
 *   otherRevVals [2] OtherRevVals OPTIONAL }
 * </pre>
 * The tags are explicit; otherRevVals is skipped when read and never written.
 */
public class RevocationValues implements ASN1Type {

	private Vector<X509CRL> crls;
	private Vector<BasicOCSPResponse> ocsps;

	public RevocationValues() {
	}

	public RevocationValues(Vector<X509CRL> crls, Vector<BasicOCSPResponse> ocsps) {
		this.crls = crls;
		this.ocsps = ocsps;
	}

	/** The CRLs, or null when the attribute holds none. */
	public Vector<X509CRL> getCRLs() {
		return crls;
	}

	/** The basic OCSP responses, or null when the attribute holds none. */
	public Vector<BasicOCSPResponse> getOCSPs() {
		return ocsps;
	}

	public void decode(ASN1Object obj) throws CodingException {
		crls = null;
		ocsps = null;
		try {
			for (int i = 0; i < obj.countComponents(); i++) {
				CON_SPEC tagged = (CON_SPEC) obj.getComponentAt(i);
				ASN1Object values = (ASN1Object) tagged.getValue();
				int tag = tagged.getAsnType().getTag();
				if (tag == 0) {
					crls = new Vector<X509CRL>();
					for (int j = 0; j < values.countComponents(); j++) {
						crls.add(new X509CRL(DerCoder.encode(values.getComponentAt(j))));
					}
				} else if (tag == 1) {
					ocsps = new Vector<BasicOCSPResponse>();
					for (int j = 0; j < values.countComponents(); j++) {
						ocsps.add(new BasicOCSPResponse(DerCoder.encode(values.getComponentAt(j))));
					}
				}
			}
		} catch (CodingException e) {
			throw e;
		} catch (Exception e) {
			throw new CodingException("RevocationValues: " + e);
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		if (crls != null && !crls.isEmpty()) {
			SEQUENCE crlVals = new SEQUENCE();
			for (X509CRL crl : crls) {
				crlVals.addComponent(DerCoder.decode(crl.getEncoded()));
			}
			seq.addComponent(new CON_SPEC(0, crlVals));
		}
		if (ocsps != null && !ocsps.isEmpty()) {
			SEQUENCE ocspVals = new SEQUENCE();
			for (BasicOCSPResponse ocsp : ocsps) {
				ocspVals.addComponent(DerCoder.decode(ocsp.getEncoded()));
			}
			seq.addComponent(new CON_SPEC(1, ocspVals));
		}
		return seq;
	}
}
