/*
 * Holds the outcome of verifying one certificate as three flags (successful, negative, incomplete)
 * that the setters keep in step, plus an optional error message. toString renders them as a
 * localized summary.
 */
package pl.pelritec.swing.signature;

import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.util.cert.CertificateStrings;

public class VerificationResult {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	private boolean verifiedSuccessfully = false;
	private boolean verifiedNegatively = false;
	/**
	 * A fresh result reports incomplete until one of the setters runs.
	 */
	private boolean verifiedIncomplete = true;
	private String errorMessage;
	private X509Certificate certificate;

	public VerificationResult(X509Certificate certificate) {
		if (certificate == null) {
			throw new IllegalArgumentException("certificate can't be null");
		}
		this.certificate = certificate;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		// Trimmed on the way in; passing null throws NullPointerException.
		this.errorMessage = errorMessage.trim();
	}

	public boolean isVerifiedSuccessfully() {
		return verifiedSuccessfully;
	}

	/**
	 * true leaves success as the only set flag. false sets both negative and incomplete, and
	 * toString then reports incomplete because it checks that first.
	 */
	public void setVerifiedSuccessfully(boolean verifiedSuccessfully) {
		this.verifiedSuccessfully = verifiedSuccessfully;
		verifiedIncomplete = !this.verifiedSuccessfully;
		verifiedNegatively = !this.verifiedSuccessfully;
	}

	public boolean isVerifiedNegatively() {
		return verifiedNegatively;
	}

	/**
	 * Passing false makes the result incomplete; success is cleared either way.
	 */
	public void setVerifiedNegatively(boolean verifiedNegatively) {
		this.verifiedNegatively = verifiedNegatively;
		verifiedIncomplete = !this.verifiedNegatively;
		verifiedSuccessfully = false;
	}

	public boolean isVerifiedIncomplete() {
		return verifiedIncomplete;
	}

	/**
	 * Passing false marks the result negative; success is cleared either way.
	 */
	public void setVerifiedIncomplete(boolean verifiedIncomplete) {
		this.verifiedIncomplete = verifiedIncomplete;
		verifiedNegatively = !this.verifiedIncomplete;
		verifiedSuccessfully = false;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(bundle.getString("Certyfikat") + ": " + CertificateStrings.getSubjectFriendlyName(certificate));
		sb.append(" - ");
		if (this.isVerifiedSuccessfully()) {
			sb.append(bundle.getString("pozytywnie zweryfikowany"));
		} else if (this.isVerifiedIncomplete()) {
			sb.append(bundle.getString("niekompletnie zweryfikowany"));
		} else {
			sb.append(bundle.getString("negatywnie zweryfikowany"));
		}
		// The error text follows a blank line and only when it holds non-whitespace characters.
		if (!StringUtils.isBlank(errorMessage)) {
			sb.append("\n\n");
			sb.append(getErrorMessage());
		}
		return sb.toString();
	}

}
