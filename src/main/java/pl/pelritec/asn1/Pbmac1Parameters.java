/*
 * Holds salt, owf, iterationCount and mac and maps them to and from an ASN.1 SEQUENCE whose
 * components keep exactly that order, so toASN1Object and decode must agree on positions 0 to 3.
 * The no-argument constructor leaves every field null until decode fills them; the other two
 * constructors set them directly or by decoding.
 */
package pl.pelritec.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class Pbmac1Parameters implements ASN1Type
{		
	private OCTET_STRING		salt;
	private AlgorithmID 		owf;
	private INTEGER				iterationCount;
	private AlgorithmID     	mac;
	
	/**
	 * All fields stay null here, so toASN1Object and toString fail until decode has run.
	 */
	public Pbmac1Parameters ()
	{		
	}
	
	public Pbmac1Parameters( OCTET_STRING salt
							, AlgorithmID owf
							, INTEGER iterationCount
							, AlgorithmID mac )
	{
		this.salt			= salt;
		this.owf			= owf;
		this.iterationCount	= iterationCount;
		this.mac			= mac;
	}
	
	public Pbmac1Parameters( ASN1Object asn1Object )
	{
		this.decode(asn1Object);
	}	
	
	public OCTET_STRING getSalt ()
	{
		return this.salt;
	}
	
	public AlgorithmID getOwf ()
	{
		return this.owf;
	}
					

	public INTEGER getIterationCount ()
	{
		return this.iterationCount;
	}
	
	public AlgorithmID getMac ()
	{
		return this.mac;
	}	

	public ASN1Object toASN1Object() 
	{
		SEQUENCE sequence = new SEQUENCE();
		sequence.addComponent(this.salt);
		// owf and mac are held as AlgorithmID and converted here, while salt and iterationCount
		// are already ASN.1 types and are added as they are.
		sequence.addComponent(this.owf.toASN1Object());
		sequence.addComponent(this.iterationCount);
		sequence.addComponent(this.mac.toASN1Object());
		return sequence;
	}

	public void decode(ASN1Object asn1Object) 
	{
		// Each cast fails with ClassCastException when the component at that index has another
		// ASN.1 type.
		this.salt			= (OCTET_STRING) asn1Object.getComponentAt(0);
		this.owf			= new AlgorithmID (asn1Object.getComponentAt(1));
		this.iterationCount	= (INTEGER) asn1Object.getComponentAt(2);
		this.mac			= new AlgorithmID (asn1Object.getComponentAt(3));
			
	}
	
	public String toString ()
	{
		String saltStr 				= "\nsalt: " + this.getSalt().toString();
		String owfStr 				= "\nowf: " + this.getOwf().toString();
		// The count is printed through getValue() rather than through INTEGER's own toString.
		String iterCountStr 		= "\niterationCount: " + this.getIterationCount().getValue().toString();
		String macStr		 		= "\nmac: " + this.getMac().toString();
		
		return (saltStr + owfStr + iterCountStr + macStr);
	}
	 
}
