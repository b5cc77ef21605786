/*
 * Represents a commitment type as an ASN.1 SEQUENCE: an object identifier followed by two optional
 * directory strings, a field of application under explicit tag [0] and semantics under tag [1].
 * decode fills the fields from such a sequence and wraps whichever supported string type it finds
 * in a DirectoryString. toASN1Object writes the fields back and omits null ones. The setters let
 * the optional strings be added after building an instance from its identifier.
 */
package pl.pelritec.pki.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import pl.pelritec.pki.asn1.Asn1Structure;
import pl.pelritec.pki.cms.directory.DirectoryString;

public class CommitmentType extends Asn1Structure {

	private ObjectID identifier;
	private DirectoryString fieldOfApplication = null;
	private DirectoryString semantics = null;

	public CommitmentType(ObjectID identifier) {
		this.identifier = identifier;
	}
	
	/**
	 * Requires a sequence whose first component is an ObjectID, since decode casts component 0
	 * without checking its type.
	 */
	public CommitmentType(ASN1Object asn1object) {
		decode(asn1object);
	}
	
	public ObjectID getIdentifier() {
		return identifier;
	}

	public DirectoryString getFieldOfApplication() {
		return fieldOfApplication;
	}

	public DirectoryString getSemantics() {
		return semantics;
	}

	public void setFieldOfApplication(DirectoryString fieldOfApplication) {
		this.fieldOfApplication = fieldOfApplication;
	}

	public void setSemantics(DirectoryString semantics) {
		this.semantics = semantics;
	}

	@Override
	public void decode(ASN1Object asn1Object) {
		int count = asn1Object.countComponents();
		this.identifier = (ObjectID)asn1Object.getComponentAt(0);

		for(int i=1; i<count; i++) {
			// Components after the identifier must be CON_SPEC tagged objects. Tags other than 0
			// and 1 are skipped, and a repeated tag overwrites the earlier value.
			CON_SPEC cs = (CON_SPEC)asn1Object.getComponentAt(i);
			if( cs.getAsnType().getTag() == 0 ) {
				Object tmpDS = cs.getValue();
				// Only T61String, PrintableString, UNIString, UTF8String and BMPString are
				// wrapped. Any other value type matches no branch and leaves fieldOfApplication as
				// it was, which is null for an instance built by the ASN.1 constructor.
				if( tmpDS instanceof T61String )
					fieldOfApplication = new DirectoryString((T61String)tmpDS);
				else if( tmpDS instanceof PrintableString )
					fieldOfApplication = new DirectoryString((PrintableString)tmpDS);
				else if( tmpDS instanceof UNIString )
					fieldOfApplication = new DirectoryString((UNIString)tmpDS);
				else if( tmpDS instanceof UTF8String )
					fieldOfApplication = new DirectoryString((UTF8String)tmpDS);
				else if( tmpDS instanceof BMPString )
					fieldOfApplication = new DirectoryString((BMPString)tmpDS);
			}
			else if( cs.getAsnType().getTag() == 1 ) {
				Object tmpDS = cs.getValue();
				// Uses the same string-type dispatch as tag 0, but stores the result in semantics.
				if( tmpDS instanceof T61String )
					semantics = new DirectoryString((T61String)tmpDS);
				else if( tmpDS instanceof PrintableString )
					semantics = new DirectoryString((PrintableString)tmpDS);
				else if( tmpDS instanceof UNIString )
					semantics = new DirectoryString((UNIString)tmpDS);
				else if( tmpDS instanceof UTF8String )
					semantics = new DirectoryString((UTF8String)tmpDS);
				else if( tmpDS instanceof BMPString )
					semantics = new DirectoryString((BMPString)tmpDS);
			}
		}
	
	}


	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();
		sequence.addComponent(this.identifier);
		if( this.fieldOfApplication != null ) {
			// The value from getDirectoryString is cast to ASN1Object and tagged explicitly
			// (false), which matches decode, where getValue unwraps it.
			sequence.addComponent(new CON_SPEC(0, (ASN1Object)fieldOfApplication.getDirectoryString(),false));
		}
		
		if( this.semantics != null ) {
			sequence.addComponent(new CON_SPEC(1, (ASN1Object)this.semantics.getDirectoryString(),false));
		}
		
		return sequence;
	}

	@Override
	public String toString() {
		StringBuffer description = new StringBuffer();
		description.append("\nidentifier: ");
		description.append(this.identifier.toString());
		
		description.append("\tfieldOfApplication: ");
		if( this.fieldOfApplication != null ) {
			description.append(this.fieldOfApplication.toString());
		}
		else {
			description.append("null");
		}
		
		description.append("\tsemantics: ");
		if( this.semantics != null ) {
			description.append(this.semantics.toString());			
		}
		else {
			description.append("null");
		}
		
		return description.toString();
	}
}
