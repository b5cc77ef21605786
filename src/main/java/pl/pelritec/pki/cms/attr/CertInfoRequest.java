/*
 * Wraps one integer certificate-information request and converts it to and from an ASN.1
 * ENUMERATED, where the constants NONE, SIGNERONLY and FULLPATH name the values 0, 1 and 2.
 */
package pl.pelritec.pki.cms.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
* CertInfoRequest sytanxt.
* 
* 
*/
public class CertInfoRequest extends Asn1Structure {

	public static final int NONE       = 0;
	public static final int SIGNERONLY = 1;
	public static final int FULLPATH   = 2;
    /**
     * Neither constructor checks this against the three constants, so any int is stored and
     * encoded as is.
     */
    private int certInfoReq;

    public CertInfoRequest(int certInfoReq) {
        this.certInfoReq = certInfoReq;
    }

    

    public CertInfoRequest(ASN1Object object) {
        decode(object);
    }

    public int getCertInfoReq() {
        return certInfoReq;
    }

    @Override
    public void decode(ASN1Object requests) {
    	// The input is cast to ENUMERATED, so any other ASN.1 type fails with a
    	// ClassCastException.
    	this.certInfoReq = (Integer) ((ENUMERATED)requests).getValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return new ENUMERATED(certInfoReq);
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("\ncertInfoReq: ");
        str.append(this.certInfoReq);
        return str.toString();
    }
}
