/*
 * JAXB binding, through its fields, of two revocation requirements: one for the end-entity
 * certificate and one for CA certificates.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Revocation checks for end-entity and CA certificates. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateRevReqType", propOrder = {"endRevReq", "cACerts"})
public class CertificateRevReqType {
	// Either element may be absent, which leaves its field null; the getters return the field as
	// it is.
	@XmlElement(name = "EndRevReq")
	protected RevocationReqType endRevReq;
	@XmlElement(name = "CACerts")
	protected RevocationReqType cACerts;

	public RevocationReqType getEndRevReq() { return endRevReq; }
	public RevocationReqType getCACerts() { return cACerts; }
}
