package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlRegistry;

/** Registry through which JAXBContext.newInstance finds the policy classes of this package. */
@XmlRegistry
public class ObjectFactory {
	public SignaturePolicy createSignaturePolicy() {
		return new SignaturePolicy();
	}
}
