/*
 * JAXB binding of a list of trust anchors, kept in document order.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Trust anchors. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateTrustTreesType", propOrder = {"certificateTrustPoint"})
public class CertificateTrustTreesType {
	@XmlElement(name = "CertificateTrustPoint")
	protected List<CertificateTrustPointType> certificateTrustPoint;

	// Creates the list on the first call, so it is never null even when the policy names no
	// anchors. The live list is returned, so changing it changes this object.
	public List<CertificateTrustPointType> getCertificateTrustPoint() {
		if (certificateTrustPoint == null) certificateTrustPoint = new ArrayList<>();
		return certificateTrustPoint;
	}
}
