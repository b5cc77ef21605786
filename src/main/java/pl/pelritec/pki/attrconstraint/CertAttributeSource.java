package pl.pelritec.pki.attrconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
 * ENUMERATED {claimedAttribute (0), certifiedAttribute (1), either (2) } 
 * 
 * === ASN ===
 * ClaimedOrCertifiedAttribute ::= ENUMERATED
 * { 
 * claimedAttribute (0), --Claimed attributes that do not have
 * --certificate
 * certifiedAttribute (1), --Attribute certificate must be present
 * --for all attributes
 * either (2) --Claimed or certified attributes are
 * --acceptable.
 * }
 * 
 */
public class CertAttributeSource extends Asn1Structure {
	/**
	 * Claimed Attributes that do not have certificate.
	 */
	public static final int CLAIMEDATTRIBUTE = 0;
	
	/**
	 * Attribute certificate must be present for all attributes.
	 */
	public static final int CERTIFIEDATTRIBUTES = 1;
	
	/**
	 * Claimed or certified attributes are acceptable.
	 */
	public static final int EITHER = 2;
	
	/**
	 * Any int is stored as given, whether by the constructor or by decode, and written back
	 * unchanged. The constants 0 to 2 are the defined values.
	 */
	private int value;
	
	/**
	 * Constructor.
	 */
	public CertAttributeSource(int type){
		this.value = type;
	}
	
	/**
	 * Constructor.
	 */
	public CertAttributeSource(ASN1Object object){
		decode(object);
	}
	
	/**
	 * Return howCertAttribute.
	 * 
	 * @return howCertAttribute.
	 */
	public int getHowCertAttribute() {
		return value;
	}
	
	/**
	 * Decode howCertAttribute from ASN1Object.
	 * 
	 * @param object
	 *            ASN1Object to decode.
	 */
	@Override
	public void decode(ASN1Object object) {
		// The input must be an ENUMERATED whose value is an Integer. For example,
		// certifiedAttribute decodes to 1.
		value = ((Integer)((ENUMERATED)object).getValue()).intValue();
	}

	@Override
	public ASN1Object toASN1Object(){
		// The int is encoded directly, so EITHER is written as ENUMERATED 2.
		return new ENUMERATED(value);
	}
	
	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("\nhowCertAttribute: ");
		text.append(value);
		
		return text.toString();
	}
}
