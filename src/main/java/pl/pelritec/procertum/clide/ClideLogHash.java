/*
 * Holds the CLIDELogHash structure, two BOOLEAN flags, logRotation and logCorruption, followed by
 * an OCTET STRING hash, and converts it to and from a three-component SEQUENCE in that order.
 * ClideInfo.decode builds it from its fourth slot and turns a CodingException from here into its
 * own error.
 */
package pl.pelritec.procertum.clide;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import lombok.SneakyThrows;

public class ClideLogHash implements ASN1Type {

	private BOOLEAN logRotation;

	private BOOLEAN logCorruption;

	private OCTET_STRING hash;

    public ClideLogHash(boolean logRotation, boolean logCorruption, byte[] hash) {
        this(new BOOLEAN(logRotation), new BOOLEAN(logCorruption),
                new OCTET_STRING(hash));
    }

	public ClideLogHash(BOOLEAN logRotation, BOOLEAN logCorruption,
			OCTET_STRING hash) {
		this.logRotation = logRotation;
		this.logCorruption = logCorruption;
		this.hash = hash;
	}
	
	public ClideLogHash(ASN1Object clideLogHash){
		this.decode(clideLogHash);
	}
	
	/**
	 * Requires exactly three components with the types in that order; the fields are assigned only
	 * after all three checks pass, so rejected input leaves an existing object's fields unchanged.
	 * SneakyThrows lets CodingException escape undeclared.
	 */
	@Override
	@SneakyThrows
	public void decode(ASN1Object asn1)
	{
		if(asn1 instanceof SEQUENCE){
			SEQUENCE seq = (SEQUENCE)asn1;
			if(3 == seq.countComponents()){
				ASN1Object[] tab = new ASN1Object[3];			
				ASN1Object obj = seq.getComponentAt(0);
				if(obj instanceof BOOLEAN){
					tab[0] = obj;
				}else{
					throw new CodingException("Object is not CLIDELogHash");
				}
				
				obj = seq.getComponentAt(1);
				if(obj instanceof BOOLEAN){
					tab[1] = obj;
				}else{
					throw new CodingException("Object is not CLIDELogHash");
				}
				
				obj = seq.getComponentAt(2);
				if(obj instanceof OCTET_STRING){
					tab[2] = obj;
				}else{
					throw new CodingException("Object is not CLIDELogHash");
				}
				
				this.logRotation = (BOOLEAN)tab[0];
				this.logCorruption = (BOOLEAN)tab[1];
				this.hash = (OCTET_STRING)tab[2];
			}else{
				throw new CodingException("Object is not CLIDELogHash");
			}
		}else{
			throw new CodingException("Object is not CLIDELogHash");
		}
	}
	
	/**
	 * Writes the fields in the order decode expects, so the output decodes back to the same three
	 * values.
	 */
	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(this.logRotation);
		seq.addComponent(this.logCorruption);
		seq.addComponent(this.hash);
		return seq;
	}

	public BOOLEAN getLogRotation() {
		return this.logRotation;
	}

	public BOOLEAN getLogCorruption() {
		return this.logCorruption;
	}

	public OCTET_STRING getHash() {
		return this.hash;
	}

}
