/*
 * Holds one trust anchor as JAXB reads it: the base64 text is decoded into bytes, and the getter
 * returns that same array, not a copy.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** One trust anchor: a DER certificate, base64 in the policy. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateTrustPointType", propOrder = {"trustPoint"})
public class CertificateTrustPointType {
	@XmlElement(name = "TrustPoint")
	protected byte[] trustPoint;

	public byte[] getTrustPoint() { return trustPoint; }
}
