/*
 * Converts X.509 certificates between the JDK type and the iaik type, wraps certificates into
 * CertificateEntry objects, loads a single certificate from a file or a stream, and finds a
 * certificate by subject common name. The loaders log failures and return null instead of
 * throwing. The common-name lookup throws when nothing matches.
 */
package pl.pelritec.procertum.util.cert;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.procertum.util.x500.X500Utils;

public class CertificateConverter {
    private static final Logger LOG = LoggerFactory.getLogger(CertificateConverter.class);

    public static X509Certificate convert(java.security.cert.X509Certificate x509Certificate)
            throws CertificateEncodingException {
        // An object that is already an iaik certificate is returned as is, with no re-parse. Any
        // other implementation is decoded again from its DER encoding, so the caller gets a new
        // object.
        if (x509Certificate instanceof X509Certificate) {
            return (X509Certificate) x509Certificate;
        } else {
            return new X509Certificate(x509Certificate.getEncoded());
        }
    }

    /**
     * This is only a widening cast, because the iaik class is a JDK X509Certificate. The output
     * has the same length and order and holds the same element objects.
     */
    public static java.security.cert.X509Certificate[] convert(X509Certificate[] cert) {
        java.security.cert.X509Certificate[] out = new java.security.cert.X509Certificate[cert.length];

        for (int i = 0; i < cert.length; i++) {
            out[i] = (java.security.cert.X509Certificate) cert[i];
        }

        return out;
    }

    public static X509Certificate[] convert(java.security.cert.X509Certificate[] cert)
            throws CertificateEncodingException {
        // Unlike the single-certificate overload, every element is re-parsed from its encoding,
        // even one that is already an iaik instance. The first getEncoded failure aborts the whole
        // conversion.
        X509Certificate[] out = new X509Certificate[cert.length];

        for (int i = 0; i < cert.length; i++) {
            out[i] = new X509Certificate(cert[i].getEncoded());
        }

        return out;
    }

    public static Collection<CertificateEntry> convert(Collection<java.security.cert.X509Certificate> chain) {
        ArrayList<CertificateEntry> out = new ArrayList<CertificateEntry>(chain.size());

        for (java.security.cert.X509Certificate c : chain) {
            // Each certificate becomes an entry whose second constructor argument is null. Output
            // order follows the collection's iteration order.
            out.add(new CertificateEntry(c, null));
        }

        return out;
    }

    /**
     * Returns null in two cases: the file cannot be read (logged with a message) or its bytes do
     * not parse as a certificate (logged with an empty message).
     */
    public static X509Certificate openCertificate(String fileName) {
        X509Certificate cert = null;
        byte[] certBytes = null;
        try {
            certBytes = FileUtils.readFileToByteArray(new File(fileName));
        } catch (IOException e) {
            LOG.error("Nie udało sie wczytać certyfikatu z pliku", e);
            return null;
        }
        try {
            cert = new X509Certificate(certBytes);
        } catch (CertificateException e) {
            LOG.error("", e);
        }
        return cert;
    }

    /**
     * The stream is read but not closed here, so closing it stays the caller's job. Both read and
     * parse failures give null.
     */
    public static X509Certificate openCertificate(InputStream inputStream) {
        X509Certificate cert = null;

        try {
            cert = new X509Certificate(inputStream);
        } catch (IOException e) {
            LOG.error("Nie udało sie wczytać certyfikatu ze strumienia", e);
            return null;
        } catch (CertificateException e) {
            LOG.error("", e);
        }
        return cert;
    }

    /**
     * Returns the first certificate, in iteration order, whose subject common-name value equals s
     * exactly (case-sensitive String.equals). An empty collection or no match throws
     * IllegalArgumentException rather than returning null.
     */
    public static java.security.cert.X509Certificate getCertificateByCN(Collection<java.security.cert.X509Certificate> certs, String s) {
        for (java.security.cert.X509Certificate cert : certs) {
            if (X500Utils.getElementsValues(cert.getSubjectX500Principal(),
                    iaik.asn1.ObjectID.commonName).equals(s)) {
                return cert;
            }
        }

        throw new IllegalArgumentException("Certificate not found");
    }
}
