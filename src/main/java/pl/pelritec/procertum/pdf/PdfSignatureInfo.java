/*
 * Holds the data of one PDF signature, set by its caller through setters, and returns it through
 * the SignatureInfo getters.
 */
package pl.pelritec.procertum.pdf;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;

/**
 * SignatureInfo view of one PDF signature. Counter-signatures, OCSP values and archive time stamps
 * are always empty, and the content file name is always null.
 */
public class PdfSignatureInfo implements SignatureInfo {
	
	private String id;
	private X509Certificate certificate;
	/**
	 * Raw encoded bytes of the first time stamp, returned as set with no parsing.
	 */
	private byte[] firstTimeStamp;
	private List<byte[]> signatureTimeStamps;
	private List<SignedDataReference> signedDataReferences;
	private Date signingTime;
	/**
	 * Starts as an empty list so getAnnotations is non-null unless a caller passes null to the
	 * setter.
	 */
	private List<Integer> annotations = new ArrayList<Integer>();
	
	@Override
	public X509Certificate getCertificate() {
		return certificate;
	}
	
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	
	@Override
	public String getContentFileName() {
		return null;
	}
	
	@Override
	public List<SignatureInfo> getCounterSignatures() {
		// An immutable empty list: adding to it throws UnsupportedOperationException, unlike the
		// lazily created lists below.
		return Collections.emptyList();
	}
	
	@Override
	public byte[] getFirstTimeStamp() {
		return firstTimeStamp;
	}
	
	public void setFirstTimeStamp(byte[] firstTimeStamp) {
		this.firstTimeStamp = firstTimeStamp;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public List<byte[]> getOCSPValues() {
		return Collections.emptyList();
	}
	
	@Override
	public List<byte[]> getSignatureTimeStamps() {
		// A missing list is created on first read, so callers can add to the result; after the
		// setter is given null, the next read creates a new empty list.
		if (signatureTimeStamps == null) {
			signatureTimeStamps = new ArrayList<byte[]>();
		}
		return signatureTimeStamps;
	}
	
	public void setSignatureTimeStamps(List<byte[]> signatureTimeStamps) {
		this.signatureTimeStamps = signatureTimeStamps;
	}

	@Override
	public List<SignedDataReference> getSignedDataReferences() {
		// Same lazy creation as for signature time stamps.
		if (signedDataReferences == null) {
			signedDataReferences = new ArrayList<SignedDataReference>();
		}
		return signedDataReferences;
	}

	public void setSignedDataReferences(List<SignedDataReference> signedDataReferences) {
		this.signedDataReferences = signedDataReferences;
	}

	@Override
	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	@Override
	public List<byte[]> getArchiveTimeStamps() {
		return Collections.emptyList();
	}

	@Override
	public List<Integer> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(List<Integer> annotations) {
		this.annotations = annotations;
	}

}
