/*
 * Wraps one integer certificate-reference request and converts it to and from an ASN.1 ENUMERATED,
 * where SIGNERONLY is 1 and FULLPATH is 2.
 */
package pl.pelritec.pki.cms.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
* CertRefRequest syntax.
* 
* 
*/
public class CertRefRequest extends Asn1Structure {

	public static final int SIGNERONLY = 1;
	public static final int FULLPATH   = 2;
    /**
     * There is no constant for zero, but neither constructor checks the value, so 0 or any other
     * int is stored and encoded unchanged.
     */
    private int certRefReq;

    public CertRefRequest(int certRefReq) {
        this.certRefReq = certRefReq;
    }

   

    public CertRefRequest(ASN1Object object) {
        decode(object);
    }

    public int getCertRefReq() {
        return certRefReq;
    }

    @Override
    public void decode(ASN1Object requests) {
        // The input is cast to ENUMERATED, so other ASN.1 types throw a ClassCastException.
        this.certRefReq = (Integer) ((ENUMERATED)requests).getValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return new ENUMERATED(certRefReq);
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("\ncertRefReq: ");
        str.append(this.certRefReq);
        return str.toString();
    }
}
