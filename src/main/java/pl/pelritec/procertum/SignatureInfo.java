/*
 * Read-only view of one signature: its signer certificate, signing time, signed references,
 * countersignatures and raw OCSP and time-stamp encodings. Countersignatures are themselves
 * SignatureInfo, so the structure nests.
 */
package pl.pelritec.procertum;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public interface SignatureInfo {
	
	String getId();

	X509Certificate getCertificate();
	
	List<SignatureInfo> getCounterSignatures();

	Date getSigningTime();
	
	List<SignedDataReference> getSignedDataReferences();
	
	List<byte[]> getOCSPValues();
	
	List<byte[]> getSignatureTimeStamps();
	
    byte[] getFirstTimeStamp();
    
    List<byte[]> getArchiveTimeStamps();
    
    String getContentFileName();
    
    List<Integer> getAnnotations();
}
