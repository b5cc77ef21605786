/*
 * Gives command handlers access to certificates and keys on PKCS#11 tokens. Certificate listing
 * and private key lookup go through one MultiPkcs11Manager, built from the drivers DriverLoader
 * has loaded, with instance caching on. Public key reads instead obtain a Pkcs11Manager for a
 * named driver and finalize it afterwards. finalizeDrivers releases the shared manager.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base;

import iaik.asn1.CodingException;
import iaik.pkcs.pkcs11.TokenException;
import iaik.utils.RFC2253NameParserException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.procertum.entry.KeyOperationException;
import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.procertum.entry.MultiPkcs11Manager;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriverLoader;

/**
 * A singleton, so that one MultiPkcs11Manager, with its cached PKCS#11 instances, is shared by every
 * handler that injects this service.
 */
@Singleton
public class CertificateCryptoService {

    private final Logger log = LoggerFactory.getLogger(CertificateCryptoService.class);
    private final MultiPkcs11Manager tokenManager;

    @Inject
    public CertificateCryptoService(DriverLoader driverLoader) {
        this.tokenManager = new MultiPkcs11Manager(driverLoader.getLoadedDrivers());
        // Caching is switched on right after creation, before any token is queried through this
        // manager.
        tokenManager.setCachePkcs11Instances(true);
    }

    public List<CertificateEntry> getCertificateEntries() throws TokenException {
        // The manager's result is copied into a new list, so callers can change the returned list
        // without touching the manager's.
        List<CertificateEntry> certificatesExt = new ArrayList<>(tokenManager.getCertificatesExt());
        // Logs the subject friendly name of every certificate found, at info level.
        certificatesExt.forEach((certificate) -> {
            log.info("Dostępny certyfikat: {}", CertificateStrings.getSubjectFriendlyName(certificate.getCertificate()));
        });
        return certificatesExt;
    }

    public List<PublicKey> getPublicKeys(String driver, String slotId) throws
            TokenException, IOException, KeyOperationException {
        // Starts as null so the finally block can tell whether getInstance succeeded; if
        // getInstance throws, there is nothing to finalize.
        Pkcs11Manager pkcs11Manager = null;
        try {
            pkcs11Manager = Pkcs11Manager.getInstance(driver);
            return pkcs11Manager.getPublicKeys(slotId);
        } finally {
            if (pkcs11Manager != null) {
                pkcs11Manager.finalize(null);
            }
        }
    }

    /**
     * Looks the key up through the shared manager, passing the password characters straight
     * through, and logs the certificate's subject at debug level first.
     */
    public PrivateKey getPrivateKey(X509Certificate x509Certificate, char[] password) throws
            CodingException, TokenException, RFC2253NameParserException,
            IOException, NoSuchAlgorithmException, CertificateException {
        log.debug("Pobieranie klucza prywatnego dla: {}", CertificateStrings.getSubjectFriendlyName(x509Certificate));
        return tokenManager.getPrivateKey(x509Certificate, password);
    }

    public void finalizeDrivers() {
        // Releases the drivers of the shared MultiPkcs11Manager, which every user of this singleton
        // depends on.
        tokenManager.finalize(null);
    }

}
