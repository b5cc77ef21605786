/*
 * Holds up to five optional parts: trust trees, a revocation request, name constraints and two
 * durations. Each part travels in an ASN.1 SEQUENCE under its own context-specific tag from 0 to
 * 4. decode walks the components and picks the field by tag number. toASN1Object writes only the
 * parts that are set, in tag order, so encoding and decoding use the same tag-to-field mapping.
 */
package pl.pelritec.pki.timestamp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;
import pl.pelritec.pki.constraints.CertificateTrustTrees;
import pl.pelritec.pki.constraints.NameConstraints;
import pl.pelritec.pki.revocation.RevocationRequest;

public class TtsInfo extends Asn1Structure {
	
	/**
	 * Every part starts as null; a null part is left out when encoding and printed as null by
	 * toString.
	 */
	private CertificateTrustTrees ttsCertificateTrustTrees = null;
	private RevocationRequest ttsRevReq = null;
	private NameConstraints ttsNameConstraints = null;
	private DeltaTime cautionPeriod = null;
	private DeltaTime signatureTimestampDelay = null;
	
	public TtsInfo() {
		super();
	}
	
	/**
	 * Starts from all parts null, so any part whose tag is absent from obj stays null.
	 */
	public TtsInfo(ASN1Object obj) {
		super();
		decode(obj);
	}
	
	/**
	 * @return Returns the cautionPeriod.
	 */
	public DeltaTime getCautionPeriod() {
		return cautionPeriod;
	}
	/**
	 * @return Returns the signatureTimestampDelay.
	 */
	public DeltaTime getSignatureTimestampDelay() {
		return signatureTimestampDelay;
	}
	/**
	 * @return Returns the ttsCertificateTrustTrees.
	 */
	public CertificateTrustTrees getTTSCertifcateTrustTrees() {
		return ttsCertificateTrustTrees;
	}
	/**
	 * @return Returns the ttsNameConstraints.
	 */
	public NameConstraints getTTSNameConstraints() {
		return ttsNameConstraints;
	}
	/**
	 * @return Returns the ttsRevReq.
	 */
	public RevocationRequest getTTSRevReq() {
		return ttsRevReq;
	}
	/**
	 * @param cautionPeriod The cautionPeriod to set.
	 */
	public void setCautionPeriod(DeltaTime cautionPeriod) {
		// Stores the caller's reference without copying, so a later DeltaTime.add on that object
		// also changes this value.
		this.cautionPeriod = cautionPeriod;
	}
	/**
	 * @param signatureTimestampDelay The signatureTimestampDelay to set.
	 */
	public void setSignatureTimestampDelay(DeltaTime signatureTimestampDelay) {
		this.signatureTimestampDelay = signatureTimestampDelay;
	}
	/**
	 * @param ttsCertificateTrustTrees The ttsCertificateTrustTrees to set.
	 */
	public void setTTSCertificateTrustTrees(
			CertificateTrustTrees ttsCertificateTrustTrees) {
		this.ttsCertificateTrustTrees = ttsCertificateTrustTrees;
	}
	/**
	 * @param ttsNameConstraints The ttsNameConstraints to set.
	 */
	public void setTTSNameConstraints(NameConstraints ttsNameConstraints) {
		this.ttsNameConstraints = ttsNameConstraints;
	}
	/**
	 * @param ttsRevReq The ttsRevReq to set.
	 */
	public void setTTSRevReq(RevocationRequest ttsRevReq) {
		this.ttsRevReq = ttsRevReq;
	}
	
	@Override
	public void decode(ASN1Object obj) {
		// Each component must be a CON_SPEC or the cast fails. A tag outside 0 to 4 is skipped, a
		// repeated tag overwrites the earlier value, and an empty sequence leaves every field
		// unchanged. Fields with no matching tag keep their current value, so decoding into a
		// reused object can mix old and new parts.
		int count = obj.countComponents();
		if (count > 0) {
			for (int i=0; i<count; i++) {
				CON_SPEC component = (CON_SPEC) obj.getComponentAt(i);

				if (component.getAsnType().getTag() == 0) {
					ttsCertificateTrustTrees = new CertificateTrustTrees((ASN1Object)component.getValue());
				} else if (component.getAsnType().getTag() == 1) {
					ttsRevReq = new RevocationRequest((ASN1Object)component.getValue());
				} else if (component.getAsnType().getTag() == 2) {
					ttsNameConstraints = new NameConstraints((ASN1Object)component.getValue());
				} else if (component.getAsnType().getTag() == 3) {
					// Tags 3 and 4 both carry a DeltaTime, so only the tag tells the caution
					// period from the signature timestamp delay.
					cautionPeriod = new DeltaTime((ASN1Object)component.getValue());
				} else if (component.getAsnType().getTag() == 4) {
					signatureTimestampDelay = new DeltaTime((ASN1Object)component.getValue());
				}
			}
		}
	}

	
	@Override
	public ASN1Object toASN1Object() {
		// Parts are added in tag order 0 to 4. Passing false to CON_SPEC asks for explicit
		// tagging, so the inner structure keeps its own tag, and decode reads it back through
		// getValue.
		SEQUENCE seq = new SEQUENCE();
		if (ttsCertificateTrustTrees != null) {
			seq.addComponent(new CON_SPEC(0,ttsCertificateTrustTrees.toASN1Object(), false));
		}
		if (ttsRevReq != null) {
			seq.addComponent(new CON_SPEC(1,ttsRevReq.toASN1Object(), false));
		}
		if (ttsNameConstraints != null) {
			seq.addComponent(new CON_SPEC(2,ttsNameConstraints.toASN1Object(), false));
		}
		if (cautionPeriod != null) {
			seq.addComponent(new CON_SPEC(3,cautionPeriod.toASN1Object(), false));
		}
		if (signatureTimestampDelay != null) {
			seq.addComponent(new CON_SPEC(4,signatureTimestampDelay.toASN1Object(), false));
		}
		// With every part null the result is an empty SEQUENCE.
		return seq;
	}
	
	@Override
	public String toString() {
		// Each part goes on its own line as a label and its value, with the word null for an
		// absent part.
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("ttsCertificateTrustTrees: ");
		if (ttsCertificateTrustTrees != null)
			sb.append(ttsCertificateTrustTrees.toString());
		else
			sb.append("null");
		
		sb.append("\n");
		sb.append("ttsRevReq: ");
		if (ttsRevReq != null)
			sb.append(ttsRevReq.toString());
		else
			sb.append("null");
		
		sb.append("\n");
		sb.append("ttsNameConstraints: ");
		if (ttsNameConstraints != null)
			sb.append(ttsNameConstraints.toString());
		else
			sb.append("null");
		
		sb.append("\n");
		sb.append("cautionPeriod: ");
		if (cautionPeriod != null)
			sb.append(cautionPeriod.toString());
		else
			sb.append("null");
		
		sb.append("\n");
		sb.append("signatureTimestampDelay: ");
		if (signatureTimestampDelay != null)
			sb.append(signatureTimestampDelay.toString());
		else
			sb.append("null");
		
		return sb.toString();
	}

}
