package pl.pelritec.pki.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for most ASN.1 structures.
 * Class which inherits dedicated method for DER coding/decoding.
 */
public abstract class Asn1Structure implements ASN1Type{
	
	/**
	 * Decodes asn1 structure from InputStream
	 * @param in InputStream asn1 structure in
	 * @see ASN1Type#decode(InputStream)
	 * @throws IOException thrown if were any I/O error on stream (above DerInputStream)
	 * @throws CodingException in case of DER decoding error 
	 */
	public void decode(InputStream in) throws CodingException, IOException {
		// An existing DerInputStream is used as is; any other stream is wrapped so DerCoder can
		// read it.
		if (!(in instanceof DerInputStream)) {
	        in = new DerInputStream(in);  
	    }  
		ASN1Object obj = DerCoder.decode(in);  
		decode(obj);  
	}
	
	/**
	 * Decodes asn1 structure from ASN1Object
	 * @see ASN1Type#decode(ASN1Object)
	 */
	public abstract void decode(ASN1Object obj);
	
	/**
	 * Returns this structure as ASN1Object which prepares it for DER encoding
	 * @see ASN1Type#toASN1Object()
	 */
	public abstract ASN1Object toASN1Object();
	
	/**
	 * Returns this object as encoded structure.
	 * @return byte[] bytes which represent this object 
	 * @see ASN1Type#getEncoded()
	 */
	public byte[] getEncoded() {
		// Builds a fresh ASN1Object on each call, so the bytes reflect the current field values.
		return DerCoder.encode(toASN1Object());  
	}
	
	/**
	 * Method that string representation of structure or dump
	 * @see java.lang.Object#toString()
	 */
	@Override
	public abstract String toString();
	
}
