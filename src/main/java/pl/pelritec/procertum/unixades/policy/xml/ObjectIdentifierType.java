/*
 * JAXB binding of a wrapper element that holds one Identifier child. Reading the text takes two
 * steps, getIdentifier().getValue(), and the first may return null.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** An object identifier (an OID or URI). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectIdentifierType", propOrder = {"identifier"})
public class ObjectIdentifierType {
	@XmlElement(name = "Identifier")
	protected IdentifierType identifier;

	public IdentifierType getIdentifier() { return identifier; }
}
