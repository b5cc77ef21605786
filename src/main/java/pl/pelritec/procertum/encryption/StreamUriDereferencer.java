/*
 * Resolves references during XML Encryption processing: empty or fragment URIs go to the inherited
 * resolver, and every other URI yields the stream given to the constructor as octet data.
 */
package pl.pelritec.procertum.encryption;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.InputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

class StreamUriDereferencer extends URIDereferencerImpl {
	
	private InputStream inputStream;
	
	public StreamUriDereferencer(InputStream data) {
		this.inputStream = data;
	}

	@Override
	public Data dereference(URIReference uriRef, XMLCryptoContext context) throws URIReferenceException {
		// The trim applies only to the empty test, so " #a" with a leading space takes the stream
		// branch.
		if(uriRef.getURI().trim().equals("") || uriRef.getURI().startsWith("#"))
			return super.dereference(uriRef, context);
		else
			return new OctetStreamData(inputStream);
	}
}
