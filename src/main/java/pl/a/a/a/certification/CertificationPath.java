/*
 * Pairs a list of X.509 certificates with a flag marking the path as qualified.
 */
package pl.a.a.a.certification;

import java.security.cert.X509Certificate;
import java.util.List;

public class CertificationPath {

	private List<X509Certificate> certificates;

	private boolean qualified;

	/**
	 * Leaves the list null and the flag false.
	 */
	public CertificationPath() {

	}
	
	public CertificationPath(List<X509Certificate> certificates, boolean qualified) {
		super();
		// Stores the caller's list itself, not a copy.
		this.certificates = certificates;
		this.qualified = qualified;
	}

	public List<X509Certificate> getX509CertificateList() {
		return certificates;
	}

	public void setX509CertificateList(List<X509Certificate> x509CertificateList) {
		this.certificates = x509CertificateList;
	}

	public boolean isQualified() {
		return qualified;
	}

	public void setQualified(boolean qualified) {
		this.qualified = qualified;
	}
}
