package pl.pelritec.xkms.verification;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Result of x509 certificate verification through xkms service
 */
public class CertificateVerificationResult {

    /**
     * List of x509 certificate chain
     */
    private List<X509Certificate> certs;
    /**
     * Information if this certificate is qualified certificate
     */
    private boolean isQualified;

    /**
     *
     * @param isQualified true if certificate is qualified certificate
     * @param certs list of certs in whole chain
     */
    public CertificateVerificationResult(boolean isQualified, List<X509Certificate> certs) {
        this.isQualified = isQualified;
        this.certs = certs;
    }

    /**
     *
     * @return certs list of x509 certificates
     */
    public List<X509Certificate> getCerts() {
        return certs;
    }

    /**
     *
     * @param certs list of x509 certificates
     */
    public void setCerts(List<X509Certificate> certs) {
        this.certs = certs;
    }

    /**
     *
     * @return true if certificate is qualified
     */
    public boolean isIsQualified() {
        return isQualified;
    }

    /**
     *
     * @param  isQualified true if certificate is qualified certificate
     */
    public void setIsQualified(boolean isQualified) {
        this.isQualified = isQualified;
    }

}
