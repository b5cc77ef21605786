/*
 * Pairs an X.509 certificate with the token it was read from, and lazily computes and caches two
 * derived facts: whether the certificate is qualified and its certification path. Equality and
 * hash code rest on the certificate alone, so two entries holding the same certificate on
 * different tokens compare equal.
 */
package pl.pelritec.procertum.entry;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenInfo;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.util.cert.CertificateValidator;

/**
 * Klasa przechowuje informacje na temat certyfikatu i tokena, na którym jest on zapisany.
 */
public class CertificateEntry {

    private static final Logger logger = LoggerFactory.getLogger(CertificateEntry.class);

    private X509Certificate certificate = null;

    private Token token = null;
    private TokenInfo tokenInfo = null;
    /**
     * Null means not yet checked; isCertificateQualified fills it on first use, and
     * setCertificateQualified can preset it.
     */
    private Boolean certificateQualified = null;

    /**
     * Built on the first call of getCertificationPath and kept afterwards; setCertificate resets
     * neither this nor the qualified flag.
     */
    private CertificationPath certificationPath = null;

    /**
     * Konstruktor przeznaczony dla kluczy w tokenach programowych
     * @param certificate
     * @param tokenInfo
     */
    public CertificateEntry(X509Certificate certificate, TokenInfo tokenInfo) {
        this.certificate = certificate;
        this.tokenInfo = tokenInfo;
    }

    /**
     * Konstruktor przeznaczony dla kluczy w tokenach sprzętowych.
     * @param certificate
     * @param token
     * @param tokenInfo
     */
    public CertificateEntry(X509Certificate certificate, Token token, TokenInfo tokenInfo) {
        this.certificate = certificate;
        this.token = token;
        this.tokenInfo = tokenInfo;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public Token getToken() {
        return token;
    }
    public void setToken(Token token) {
        this.token = token;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    /**
     * A failed check returns false but leaves the cache null, so the next call asks the validator
     * again; a successful result, true or false, is cached.
     */
    public boolean isCertificateQualified()
    {
        if (certificateQualified == null)
        {
            try {
            certificateQualified = CertificateValidator.isQualified(this.certificate);
            }
            catch (CertificateException e)
            {
            logger.error("Błąd podczas sprawdzania, czy certyfikat jest kwalifikowany", e);
            return false;
            }
        }
        return certificateQualified.booleanValue();
    }

    public void setCertificateQualified(boolean certificateQualified)
    {
        this.certificateQualified = certificateQualified;
    }

    public CertificationPath getCertificationPath()
    {
        if (certificationPath == null)
        {
            try {
                certificationPath = CertificateStoreFactory.getInstance().getCertificationPath(certificate);
            }
            catch (Exception e)
            {
                logger.error("Wystąpił błąd podczas budowania ścieżki certyfikacji", ExceptionUtils.getCause(e));
                // The fallback path, built from the certificate alone, is cached too, so the store
                // is not asked again for this entry.
                certificationPath = new CertificationPath(certificate);
            }
        }
        return certificationPath;
    }

    /**
     * Hashes only the certificate, matching equals; a null certificate gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((certificate == null) ? 0 : certificate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a plain CertificateEntry.
        if (getClass() != obj.getClass())
            return false;
        CertificateEntry other = (CertificateEntry) obj;
        if (certificate == null) {
            if (other.certificate != null)
                return false;
        } else if (!certificate.equals(other.certificate))
            return false;
        return true;
    }
}
