package pl.pelritec.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Extensions;

/**
 * Extension whose value is a BMPString holding a certificate template name.
 */
public class CertificateTemplateExtension extends V3Extension {
	/* OID */
	public final static ObjectID oid = new ObjectID("1.3.6.1.4.1.311.20.2","CertificatTemplate");
	
	private BMPString template;

    /**
     * Every instance registers this class for its OID, so extensions with this OID are parsed into
     * this type. The default template is "DomainController".
     */
    public CertificateTemplateExtension() {
    	super();
    	template = new TemplateString();
    	template.setValue("DomainController");
    	X509Extensions.register(oid, CertificateTemplateExtension.class);
    }

    /**
     * this() runs first so registration still happens; the default template is then replaced.
     */
    public CertificateTemplateExtension(String network) {
        this();
        template = new TemplateString(network);
    }

    public String toString() {
        return template.toString();
    }

    public ASN1Object toASN1Object() {
        return template;
    }

	/** Initializes the extension from the given ASN.1 object.
	  * @param obj the ASN.1 object that belongs to this extension.
	  */
	public void init(ASN1Object obj) {
		template = (BMPString)obj;
	}

	/** Returns the hash code of the extension, derived from its object ID.
	  * @return the hash code of this extension.
	  */
	public int hashCode() {
		return oid.hashCode();
	}

	/** Returns the object ID related to this extension.
	  * @return the object ID related to this extension.
	  */
	public ObjectID getObjectID() {
		return oid;
	}

    class TemplateString extends BMPString{
        public TemplateString()
        {
        	super();
        }
        
        public TemplateString(String value)
        {
        	super(value);        	
        }
    
        /**
         * Widens each ASCII byte to two bytes, high byte first. For bytes below 0x80 the shift
         * gives 0, so "DC" (0x44, 0x43) becomes 00 44 00 43.
         */
        public void setValue(Object value) {
            byte[] ascii = Util.toASCIIBytes((String)value);
            byte[] unicode = new byte[ascii.length*2];
            for(int i=0;i!=ascii.length;i++){
                unicode[i*2] = (byte)(ascii[i] >> 8);
                unicode[i*2 +1] = ascii[i];
            }
            this.value = unicode;
        }        
    }
}
