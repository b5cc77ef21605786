/*
 * Copies private keys and their certificates into a key store whose type is built from a
 * caller-given suffix. The entries come either from a single key and certificate or from every key
 * entry found in a PKCS12 or JKS stream. The PKCS12 and JKS readers load the source store, skip
 * aliases that hold no key, and pass each key with its certificate to addKeyAndCertificate.
 */
package pl.pelritec.procertum.util.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class KeyStoreUtils {

	public KeyStoreUtils() {
	}
	
	public static void addKeyAndCertificate(PrivateKey privateKey, X509Certificate certificate, String type)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// The store type is "Windows-" plus type, so type "MY" gives "Windows-MY"; load(null,
		// null) must run before any entry is set.
		KeyStore ks = KeyStore.getInstance("Windows-"+type);
		ks.load(null, null);
		
		// The alias is the certificate's subject name and the chain holds that one certificate;
		// the entry gets no password, and no store() call follows.
		ks.setKeyEntry(certificate.getSubjectX500Principal().toString(), privateKey, null, new X509Certificate[] {certificate});
	}
	
	public static void addKeyAndCertificateFromPKCS12(InputStream p12Stream, char[] pin, String type)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(p12Stream, pin);
		
		for ( Enumeration aliasesEn = ks.aliases(); aliasesEn.hasMoreElements();) {
			String alias = (String) aliasesEn.nextElement();
			
		    PrivateKey key = (PrivateKey) ks.getKey(alias, pin);
		    // getKey returns null for certificate-only entries, so those aliases are skipped.
		    if ( key == null ) {
		    	continue;
		    }
		    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		    
		    addKeyAndCertificate(key, cert, type);
		}
		
	}
	
	public static void addKeyAndCertificateFromJKS(InputStream jksStream, char[] pin, String type)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(jksStream, pin);
		
		for ( Enumeration aliasesEn = ks.aliases(); aliasesEn.hasMoreElements();) {
			String alias = (String) aliasesEn.nextElement();
			
			// load accepts a null pin, but getKey is given an empty password instead so key
			// entries can still be read.
			char[] jksPin = pin;
			if ( jksPin == null ) {
				jksPin = "".toCharArray();
			}
			
		    PrivateKey key = (PrivateKey) ks.getKey(alias, jksPin);
		    if ( key == null ) {
		    	continue;
		    }
		    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		    
		    addKeyAndCertificate(key, cert, type);
		}
		
	}
	
}
