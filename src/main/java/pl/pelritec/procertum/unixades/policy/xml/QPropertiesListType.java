/*
 * JAXB binding of a list of property identifiers, each kept as plain text.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A list of qualifying properties, each named by its OID. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QPropertiesListType", propOrder = {"qPropertyID"})
public class QPropertiesListType {
	@XmlElement(name = "QPropertyID")
	protected List<String> qPropertyID;

	// Never returns null: an absent list becomes an empty, live ArrayList that later calls share.
	public List<String> getQPropertyID() {
		if (qPropertyID == null) qPropertyID = new ArrayList<>();
		return qPropertyID;
	}
}
