/*
 * Reads a signature policy XML document into a SignaturePolicy subclass through JAXB, and can
 * write the object back out as indented XML. The stream constructor buffers the whole input. It
 * parses the buffer with a StAX reader that has external entities and DTDs switched off, then
 * copies the digest, digest algorithm, policy info and transforms from the parsed object into this
 * one. Finally it keeps the raw bytes for getContent.
 */
package pl.pelritec.procertum.unixades.policy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;

import org.apache.commons.io.IOUtils;

import pl.pelritec.procertum.unixades.policy.xml.SignaturePolicy;

public class XMLSignaturePolicy extends SignaturePolicy {

	/**
	 * Stays an empty array when the no-argument constructor is used, so getContent never returns
	 * null.
	 */
	private byte[] content = "".getBytes();

	/**
	 * Output is built from the current field values, not from content, so it need not match the
	 * bytes originally read.
	 */
	public void marshal(OutputStream o) throws javax.xml.bind.JAXBException {
		javax.xml.bind.JAXBContext jaxbContext = javax.xml.bind.JAXBContext
				.newInstance("pl.pelritec.procertum.unixades.policy.xml", this
						.getClass().getClassLoader());
		javax.xml.bind.Marshaller m = jaxbContext.createMarshaller();
		m.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT,
				new Boolean(true));
		m.marshal(this, o);
	}

	public XMLSignaturePolicy() {
		super();
	}

	public XMLSignaturePolicy(InputStream is) throws Exception {
		super();
		// The input is read fully once so the same bytes can be both parsed and kept verbatim as
		// content.
		byte[] data = IOUtils.toByteArray(is);
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		javax.xml.bind.JAXBContext jaxbContext = javax.xml.bind.JAXBContext
				.newInstance("pl.pelritec.procertum.unixades.policy.xml", this
						.getClass().getClassLoader());
		// external entities and DTDs are not processed
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		Object obj = jaxbContext.createUnmarshaller().unmarshal(xif.createXMLStreamReader(in));
		// Any root that does not unmarshal to SignaturePolicy is rejected with a generic
		// exception.
		if (!(obj instanceof SignaturePolicy)) {
			throw new Exception("Invalid document format");
		}
		SignaturePolicy sp = (SignaturePolicy) obj; 
		this.setSignPolicyDigest(sp.getSignPolicyDigest());
		this.setSignPolicyDigestAlg(sp.getSignPolicyDigestAlg());
		this.setSignPolicyInfo(sp.getSignPolicyInfo());
		this.setTransforms(sp.getTransforms());
		content = data;
	}

	public byte[] getContent() { return content; }

}
