/*
 * Declares lookups of a certification path for one certificate, optionally given a service URL and
 * paths already known, each returning a CertificationPath.
 */
package pl.a.a.a.certification;

import java.security.cert.X509Certificate;
import java.util.List;

public interface CertificationPathSource {

	public CertificationPath getCertificationPath(X509Certificate certificate);
	
	public CertificationPath getCertificationPath(X509Certificate certificate, String url);

	public CertificationPath getCertificationPath(X509Certificate certificate, List<CertificationPath> certificationPaths);
	
	public CertificationPath getCertificationPath(X509Certificate certificate, String url, List<CertificationPath> certificationPaths);

}
