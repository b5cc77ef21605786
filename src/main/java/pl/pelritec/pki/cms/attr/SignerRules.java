/*
 * Models signer rules: an optional external-signed-data flag, two lists of mandated signed and
 * unsigned attribute identifiers, and optional certificate-reference, certificate-info and
 * policy-extension parts. decode reads these from a SEQUENCE by position and context tag, and
 * toASN1Object writes back only the non-null fields, tagging the last three [0], [1] and [2]. The
 * two-list constructor sets the certificate parts to SIGNERONLY and NONE, so they are always
 * encoded. After decoding, the certificate parts stay null when absent and are left out on
 * re-encoding, and only the getters substitute those defaults.
 */
package pl.pelritec.pki.cms.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
* SignerRules syntax.
* 
* 
*/
public class SignerRules extends Asn1Structure {

    /**
     * Null means the flag is absent and is not encoded. The only setter boxes a primitive, so once
     * set the flag cannot be reset to null.
     */
    private Boolean externalSignedData = null;
    private CmsAttributes mandatedSignedAttr;
    private CmsAttributes mandatedUnsignedAttr;
    private CertRefRequest mandatedCertificateRef;
    private CertInfoRequest mandatedCertificateInfo;
    private pl.pelritec.pki.signpolext.SignPolExtensions signPolExtensions = null;


    public SignerRules(CmsAttributes minSignedAttrs, 
                       CmsAttributes minUnsignedAttrs) {
        this.mandatedSignedAttr = minSignedAttrs;
        this.mandatedUnsignedAttr = minUnsignedAttrs;
        this.mandatedCertificateRef = new CertRefRequest(CertRefRequest.SIGNERONLY);
        this.mandatedCertificateInfo = new CertInfoRequest(CertInfoRequest.NONE);
    }
    
    public SignerRules(ASN1Object object) {
        decode(object);
    }

    public Boolean getExternalSignedData() {
        return externalSignedData;
    }
    
    public CmsAttributes getMandatedSignedAttr() {
    	return mandatedSignedAttr;
    }

    public CmsAttributes getMandatedUnsignedAttr() {
        return mandatedUnsignedAttr;
    }
    
    /**
     * The default built here is not stored, so toASN1Object still omits a null field.
     */
    public CertRefRequest getMandatedCertificateRef() {
        if (mandatedCertificateRef == null) {
            return new CertRefRequest(CertRefRequest.SIGNERONLY);
        }
        return mandatedCertificateRef;
    }

    public CertInfoRequest getMandatedCertificateInfo() {
        if (mandatedCertificateInfo == null) {
            return new CertInfoRequest(CertInfoRequest.NONE);
        }
    
        return mandatedCertificateInfo;
    }

    public pl.pelritec.pki.signpolext.SignPolExtensions getSignPolExtensions() {
        return this.signPolExtensions;
    }

    public void setMandatedCertificateReq(CertRefRequest certificateReq) {
        this.mandatedCertificateRef = certificateReq;
    }

    public void setMandatedCertificateReq(int certificateRefReq) {
        this.mandatedCertificateRef = new CertRefRequest(certificateRefReq);
    }
    
    public void setMandatedCertificateInfo(CertInfoRequest certificateInfoReq) {
        this.mandatedCertificateInfo = certificateInfoReq;
    }
    
    public void setMandatedCertificateInfo(int certificateInfoReq) {
        this.mandatedCertificateInfo = new CertInfoRequest(certificateInfoReq);
    }
    
    public void setExternalSignedData(boolean externalSignedData) {
        this.externalSignedData = new Boolean(externalSignedData);
    }

    public void setSignPolExtensions(pl.pelritec.pki.signpolext.SignPolExtensions signPolExtensions) {
        this.signPolExtensions = signPolExtensions;
    }

    @Override
    public void decode(ASN1Object object) {
        
    	// Components are consumed by position through counter. For SEQUENCE{BOOLEAN, SEQ, SEQ,
    	// [1]}, the boolean takes index 0 and the signed and unsigned attributes take 1 and 2. The
    	// loop then sees index 3 as tag 1 and sets the certificate-info request, leaving the
    	// certificate reference null.
    	int counter = 0;
    	int count = object.countComponents();
    	ASN1Object component = object.getComponentAt(counter);
        CON_SPEC conSpec;

        // the optional externalSignedData flag comes first when present
        if (component instanceof BOOLEAN) {
            this.externalSignedData = (Boolean)((BOOLEAN)object.getComponentAt(counter++)).getValue();
        }
        
        // These two lists are required and are read in this order; without the BOOLEAN they sit at
        // indexes 0 and 1.
        this.mandatedSignedAttr = new CmsAttributes(object.getComponentAt(counter++));
        this.mandatedUnsignedAttr = new CmsAttributes(object.getComponentAt(counter++));
        
        // Every remaining component must be a CON_SPEC or the cast throws. Tags other than 0, 1
        // and 2 are skipped, and a repeated tag overwrites the earlier value.
        for ( ; counter < count; counter++) {
            conSpec = (CON_SPEC)object.getComponentAt(counter);
            switch (conSpec.getAsnType().getTag()) {
                case 0:
                    this.mandatedCertificateRef = new CertRefRequest((ASN1Object)conSpec.getValue());
                    break;
                case 1:
                    this.mandatedCertificateInfo = new CertInfoRequest((ASN1Object)conSpec.getValue());
                    break;
                case 2:
	                this.signPolExtensions = new pl.pelritec.pki.signpolext.SignPolExtensions((ASN1Object)conSpec.getValue());
                    break;
            }
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        // Components are added in the order decode expects them: the flag, the two lists, then the
        // tagged parts.
        SEQUENCE sequence = new SEQUENCE();

        if (externalSignedData != null) {
            sequence.addComponent(new BOOLEAN(externalSignedData.booleanValue()));
        }
        
        if (mandatedSignedAttr != null) {
            sequence.addComponent(this.mandatedSignedAttr.toASN1Object());
        }

        if (mandatedUnsignedAttr != null) {
            sequence.addComponent(this.mandatedUnsignedAttr.toASN1Object());
        }

        if (mandatedCertificateRef != null) {
            // The false argument requests explicit tagging, so the enumerated value stays wrapped
            // inside the tag and decode recovers it through getValue.
            sequence.addComponent(new CON_SPEC(0, this.mandatedCertificateRef.toASN1Object(), false));
        }

        if (mandatedCertificateInfo != null) {
            sequence.addComponent(new CON_SPEC(1, this.mandatedCertificateInfo.toASN1Object(), false));
        }

        if (signPolExtensions != null) {
        	sequence.addComponent(new CON_SPEC(2, this.getSignPolExtensions().toASN1Object(), false));
        }

        return sequence;
    }
    
    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        
        str.append("\nexternalSignedData: ");
        if (externalSignedData != null) {
            str.append(externalSignedData.toString());
        } else {
            str.append("null");
        }

        str.append("\nmandatedSignedAttr: ");
        str.append(this.getMandatedSignedAttr().toString());
        
        str.append("\nmandatedUnsignedAttr: ");
        str.append(this.getMandatedUnsignedAttr().toString());
        

        str.append("\nmandatedCertificateRef: ");
        // These go through the getters, so a null certificate field prints as its default value
        // rather than as null.
        str.append(this.getMandatedCertificateRef().toString());
        str.append("\nmandatedCertificateInfo: ");
        str.append(this.getMandatedCertificateInfo().toString());

        str.append("\nsignPolExtensions: ");
        if (signPolExtensions != null) {
            str.append(this.getSignPolExtensions().toString());
        } else {
            str.append("null");
        }
        
        return str.toString();
    }
}
