/*
 * Mutable pair of a signature field name and an integer position with no logic; position defaults
 * to 0 and the name to null.
 */
package pl.pelritec.procertum.pdf;

public class SignatureFieldInfo {
	private int signaturePosition;
	private String signatureName;
	
	
	public int getSignaturePosition() {
		return signaturePosition;
	}
	public void setSignaturePosition(int signaturePosition) {
		this.signaturePosition = signaturePosition;
	}
	public String getSignatureName() {
		return signatureName;
	}
	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}
	
	
}
