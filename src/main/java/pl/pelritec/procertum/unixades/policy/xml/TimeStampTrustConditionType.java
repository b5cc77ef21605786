/*
 * JAXB binding of the time-stamping condition, built from the same trust-tree and revocation
 * classes as the signing-certificate condition, plus a caution period. Each getter returns null
 * when its element is absent, so a missing caution period is not the same as a zero-length one.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Trust anchors, revocation checks and caution period for time-stamping authorities. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeStampTrustConditionType", propOrder = {"ttsCertificateTrustTrees", "ttsRevReq", "cautionPeriod"})
public class TimeStampTrustConditionType {
	@XmlElement(name = "TtsCertificateTrustTrees")
	protected CertificateTrustTreesType ttsCertificateTrustTrees;
	@XmlElement(name = "TtsRevReq")
	protected CertificateRevReqType ttsRevReq;
	@XmlElement(name = "CautionPeriod")
	protected DeltaTimeType cautionPeriod;

	public CertificateTrustTreesType getTtsCertificateTrustTrees() { return ttsCertificateTrustTrees; }
	public CertificateRevReqType getTtsRevReq() { return ttsRevReq; }
	public DeltaTimeType getCautionPeriod() { return cautionPeriod; }
}
