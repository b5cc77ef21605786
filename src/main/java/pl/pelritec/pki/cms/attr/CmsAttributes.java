/*
 * Holds an ordered list of object identifiers that is read from and written to an ASN.1 SEQUENCE,
 * one component per identifier, in the same order.
 */
package pl.pelritec.pki.cms.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
* Sequence of CMS attribute object identifiers.
*/

public class CmsAttributes extends Asn1Structure {
    private Vector<ObjectID> cmsAttrs = new Vector<ObjectID>();


    public CmsAttributes() {
    }
    
    public void addCMSAttr(ObjectID identifier) {
    	cmsAttrs.add(identifier);
    }
    public CmsAttributes(ASN1Object object) {
        decode(object);
    }
    
	/**
	 * Returns the live vector, so changes made through it show up in later encoding and printing.
	 */
	public Vector<ObjectID> getObjectsIDs()
	{
		return cmsAttrs;
	}

    @Override
    public void decode(ASN1Object object) {
        // Appends to whatever the list already holds instead of replacing it, so a second decode
        // on the same object accumulates entries. Each component must be an ObjectID or the cast
        // throws, and duplicates are kept.
        int componentsCount = object.countComponents();
        for(int i=0; i<componentsCount; i++) {
            this.cmsAttrs.add((ObjectID)object.getComponentAt(i));
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        // An empty list yields an empty SEQUENCE.
        SEQUENCE sequence = new SEQUENCE();
        for(ObjectID objectID : cmsAttrs) {
        	sequence.addComponent(objectID);
        }
        return sequence;
    }   

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nCMSAttrs: ");
        for(ObjectID objectID : cmsAttrs) {
        	sb.append("\tobject identifier: ");
        	sb.append(objectID.toString());
        }
        return sb.toString();
    }
}
