/*
 * Looks up an X.509 certificate or its chain by CMS certificate identifier, reporting failures as
 * KeyStoreDatabaseException.
 */
package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.x509.X509Certificate;

public interface CertificateDatabase {
    
    X509Certificate getCertificate(CertificateIdentifier id) throws KeyStoreDatabaseException;
    
    X509Certificate[] getCertificateChain(CertificateIdentifier id) throws KeyStoreDatabaseException;
    
}
