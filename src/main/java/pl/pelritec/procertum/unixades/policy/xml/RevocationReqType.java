/*
 * JAXB binding of one revocation requirement that wraps an EnuRevReqType value; the value is null
 * when the EnuRevReq element is absent.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** How revocation is checked. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RevocationReqType", propOrder = {"enuRevReq"})
public class RevocationReqType {
	@XmlElement(name = "EnuRevReq")
	protected EnuRevReqType enuRevReq;

	public EnuRevReqType getEnuRevReq() { return enuRevReq; }
}
