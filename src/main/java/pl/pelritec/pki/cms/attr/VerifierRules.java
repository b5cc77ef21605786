/*
 * Holds the mandated unsigned attribute identifiers for a verifier, plus optional policy
 * extensions. They are read from and written to a SEQUENCE whose first component is the attribute
 * list and whose optional second component carries the extensions with no context tag, unlike
 * SignerRules, which tags them [2].
 */
package pl.pelritec.pki.cms.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
* VerifierRules syntax.
* 
* 
*/
public class VerifierRules extends Asn1Structure
{

    private CmsAttributes mandatedUnsignedAttr;
    /**
     * Stays null unless it is set or decoded, and a null value leaves the second component out of
     * the encoding.
     */
    private pl.pelritec.pki.signpolext.SignPolExtensions signPolExtensions = null;

    public VerifierRules(CmsAttributes mandatedUnsignedAttr)
    {
        this.mandatedUnsignedAttr = mandatedUnsignedAttr;
    }
    
    public VerifierRules(ASN1Object object)
    {
        decode(object);
    }
    
    public CmsAttributes getMandatedUnsignedAttr()
    {
        return mandatedUnsignedAttr;
    }

    public pl.pelritec.pki.signpolext.SignPolExtensions getSignPolExtensions()
    {
        return this.signPolExtensions;
    }

    public void setSignPolExtensions(pl.pelritec.pki.signpolext.SignPolExtensions signPolExtensions)
    {
        this.signPolExtensions = signPolExtensions;
    }

    @Override
    public void decode(ASN1Object object)
    {
        this.mandatedUnsignedAttr = new CmsAttributes(object.getComponentAt(0));
        // Extensions are read only when the count is exactly two, so a sequence of three or more
        // components leaves them null and ignores the rest.
        if (object.countComponents() == 2)
        {
            this.signPolExtensions = new pl.pelritec.pki.signpolext.SignPolExtensions(object.getComponentAt(1));
        }
    }

    @Override
    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();
        // The attribute list is encoded unconditionally and first, matching decode's index 0, so
        // it must be set before encoding or printing.
        sequence.addComponent(this.mandatedUnsignedAttr.toASN1Object());
        if (signPolExtensions != null)
            sequence.addComponent(this.signPolExtensions.toASN1Object());
        return sequence;
    }

    @Override
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        str.append("\nmandatedUnsignedAttr: ");
        str.append(this.mandatedUnsignedAttr.toString());

        str.append("\nsignPolExtensions: ");
        if (signPolExtensions != null)
        {
            str.append(this.signPolExtensions.toString());
        }
        else
        {
            str.append("null");
        }
        
        return str.toString();
    }
}
