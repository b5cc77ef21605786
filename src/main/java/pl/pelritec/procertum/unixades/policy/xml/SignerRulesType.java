/*
 * JAXB binding of two property-identifier lists, one for signed and one for unsigned properties.
 * Either list object may be null when its element is absent. Once a list object is present, its
 * getQPropertyID() never returns null, so only the outer level needs a null check.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Qualifying properties the signer must include. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerRulesType", propOrder = {"mandatedSignedQProperties", "mandatedUnsignedQProperties"})
public class SignerRulesType {
	@XmlElement(name = "MandatedSignedQProperties")
	protected QPropertiesListType mandatedSignedQProperties;
	@XmlElement(name = "MandatedUnsignedQProperties")
	protected QPropertiesListType mandatedUnsignedQProperties;

	public QPropertiesListType getMandatedSignedQProperties() { return mandatedSignedQProperties; }
	public QPropertiesListType getMandatedUnsignedQProperties() { return mandatedUnsignedQProperties; }
}
