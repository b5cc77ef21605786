/*
 * JAXB binding of the signer-certificate condition, pairing trust anchors with revocation
 * requirements. Both parts reuse classes shared with the time-stamp condition, and each is null
 * when its element is absent.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Trust anchors and revocation checks for the signer's certificate. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SigningCertTrustConditionType", propOrder = {"signerTrustTrees", "signerRevReq"})
public class SigningCertTrustConditionType {
	@XmlElement(name = "SignerTrustTrees")
	protected CertificateTrustTreesType signerTrustTrees;
	@XmlElement(name = "SignerRevReq")
	protected CertificateRevReqType signerRevReq;

	public CertificateTrustTreesType getSignerTrustTrees() { return signerTrustTrees; }
	public CertificateRevReqType getSignerRevReq() { return signerRevReq; }
}
