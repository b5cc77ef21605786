/*
 * Wraps a JKS keystore from the SUN provider that is bound to one file and one password. The
 * constructor loads the file or creates an empty store in it, and every method that changes an
 * entry rewrites the whole file at once. The same password protects the store file and every
 * private key entry. Lookups go through getAliases, and certificate listings merge
 * trusted-certificate entries with key entries.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.security.provider.IAIK;
import iaik.x509.extensions.KeyUsage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class KeyStoreService
{
	/**
	 * Single-bit key usage values; getCertificatesWithKeyUsage accepts exactly these nine numbers.
	 */
	public static int KEYUSAGE_cRLSign = 64;

	public static int KEYUSAGE_dataEncipherment = 8;

	public static int KEYUSAGE_decipherOnly = 256;

	public static int KEYUSAGE_digitalSignature = 1;

	public static int KEYUSAGE_encipherOnly = 128;

	public static int KEYUSAGE_keyAgreement = 16;

	public static int KEYUSAGE_keyCertSign = 32;

	public static int KEYUSAGE_keyEncipherment = 4;

	public static int KEYUSAGE_nonRepudiation = 2;

	private KeyStore keyStore;

	private OutputStream os;

	/**
	 * Used both to open the store file and to protect and recover private keys.
	 */
	private char[] password;

	private File file;

	public KeyStoreService(File file, char[] password)
			throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException
	{
		this.file = file;
		this.password = password;

		try
		{
			// Any failure to obtain the JKS implementation becomes a KeyStoreException without the
			// original cause.
			keyStore = KeyStore.getInstance("JKS", "SUN");
		}
		catch (Exception e2)
		{
			throw new KeyStoreException();
		}

		if (file.exists())
		{
			FileInputStream inStream = null;
			try
			{
				inStream = new FileInputStream(file);
				// A wrong password or a corrupt file makes load throw IOException, which
				// propagates to the caller.
				keyStore.load(inStream, password);
			}
			catch (IOException ie)
			{
				throw ie;
			}
			finally
			{
				if (inStream != null) inStream.close();
			}
		}
		else
		{
			FileOutputStream outStream = null;
			try
			{
				outStream = new FileOutputStream(file);
				// Loading with null initializes an empty store, which is then written so the file
				// exists for later calls.
				keyStore.load(null, null);
				keyStore.store(outStream, password);
			}
			catch (IOException ie)
			{
				throw ie;
			}
			finally
			{
				if (outStream != null) outStream.close();
			}
		}

	}

	/**
	 * Treats aliases as decimal integers and returns max + 1; for example, aliases "0" and "3"
	 * give "4". Returns "0" for an empty store; aliases that are not numeric are skipped.
	 */
	public String getNextAlias()
	{

		try
		{
			Vector aliases = (Vector) getAliases();

			if (aliases == null || aliases.size() == 0)
			{
				return "0";
			}

			// Starting at 0 means negative numbers are never the maximum, and a store holding only
			// non-numeric aliases yields "1", not "0"; for example, aliases "key" and "2" give
			// "3".
			int maxNumber = 0;
			for (int i = 0; i < aliases.size(); i++)
			{
				try
				{
					Integer number = new Integer((String) aliases.get(i));
					if (number.intValue() > maxNumber) maxNumber = number;
				}
				catch (NumberFormatException nfe)
				{
				}
			}
			return Integer.toString(maxNumber + 1);
		}
		catch (Exception ie)
		{
			// Any other exception also gives "0".
			ie.printStackTrace();
			return "0";
		}
	}

	public Certificate findBySerialNo(BigInteger serialNo)
	{
		// Trusted-certificate entries are searched before key entries, and the first certificate
		// with that serial wins; every certificate must be an X509Certificate for the cast.
		Certificate[] certs = getCertificates();
		for (int i = 0; i < certs.length; i++)
		{
			if (((X509Certificate) certs[i]).getSerialNumber().equals(serialNo)) return certs[i];
		}
		return null;
	}

	public String findAlias(Certificate certificate)
	{

		try
		{
			Vector aliases = (Vector) getAliases();

			Certificate c = null;
			for (int i = 0; i < aliases.size(); i++)
			{
				String alias = (String) aliases.get(i);
				c = keyStore.getCertificate(alias);
				// Compares by equals against each alias in enumeration order and returns the first
				// match; any exception during the scan, such as an alias whose entry has no
				// certificate, gives null.
				if (c.equals(certificate)) return alias;
			}
		}
		catch (Exception ie)
		{
			ie.printStackTrace();
			return null;
		}
		return null;
	}

	public Collection getAliases() throws KeyStoreException
	{
		// Always returns a Vector, which callers in this class cast to directly.
		Enumeration enum_ = keyStore.aliases();
		Vector aliases = new Vector();
		while (enum_.hasMoreElements())
			aliases.add(enum_.nextElement());
		return aliases;
	}

	public Certificate getCertificate(String alias) throws KeyStoreException
	{
		return keyStore.getCertificate(alias);
	}

	public Certificate[] getCertificates()
	{
		// Concatenates both selections, with trusted-certificate entries first and key entries
		// after them.
		Certificate[] keysCertificates = getCertificates(true);
		Certificate[] certCertificates = getCertificates(false);

		Certificate[] certificates = new Certificate[keysCertificates.length
				+ certCertificates.length];

		System
				.arraycopy(keysCertificates, 0, certificates, 0,
						keysCertificates.length);

		System.arraycopy(certCertificates, 0, certificates,
				keysCertificates.length, certCertificates.length);

		return certificates;
	}

	public X509Certificate[] getX509Certificates()
	{
		Vector aliases = null;
		try
		{
			aliases = (Vector) getAliases();
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
			return null;
		}

		Vector certyfikaty = new Vector();

		for (int i = 0; i < aliases.size(); i++)
		{
			try
			{
				// Aliases whose lookup fails are printed and skipped, so the result may be shorter
				// than the alias list.
				certyfikaty.add(getCertificate((String) aliases.elementAt(i)));
			}
			catch (KeyStoreException e1)
			{
				e1.printStackTrace();
			}
		}
		X509Certificate[] certs = new X509Certificate[certyfikaty.size()];
		certyfikaty.toArray(certs);
		return certs;

	}

	public Certificate[] getCertificates(boolean isCA)
	{
		Vector aliases = null;
		try
		{
			aliases = (Vector) getAliases();
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
			return null;
		}

		Vector certyfikaty = new Vector();

		for (int i = 0; i < aliases.size(); i++)
		{
			try
			{
				String alias = (String) aliases.elementAt(i);
				Certificate certificate = getCertificate(alias);

				// isCA is compared with isCertificateEntry, so true selects trusted-certificate
				// entries and false selects key entries; for a key entry, getCertificate gives the
				// first certificate of its chain.
				if (isCertificateEntry(alias) == isCA)
				{
					certyfikaty.add(certificate);
				}

			}
			catch (KeyStoreException e1)
			{
				e1.printStackTrace();
			}
		}
		Certificate[] certs = new Certificate[certyfikaty.size()];
		certyfikaty.toArray(certs);
		return certs;
	}

	public Certificate[] getCertificateChain(String alias)
			throws KeyStoreException
	{
		return keyStore.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// Returns null when the alias does not exist, and the cast fails if the entry holds a
		// secret key.
		return (PrivateKey) keyStore.getKey(alias, password);
	}

	public KeyPair getKeyPair(String alias) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException
	{
		PrivateKey privateKey = getPrivateKey(alias);
		Certificate[] certificateChain = getCertificateChain(alias);

		if (certificateChain == null) { throw new KeyStoreException(
				"Keystore has no certificate under this alias."); }

		// The first certificate of the chain is the one paired with the private key, so its public
		// key completes the pair.
		PublicKey publicKey = certificateChain[0].getPublicKey();

		return new KeyPair(publicKey, privateKey);
	}

	public void setCertificate(String alias, Certificate certificate)
			throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException
	{
		// Changes the in-memory store, then rewrites the whole file; an existing alias is
		// replaced.
		keyStore.setCertificateEntry(alias, certificate);
		os = new FileOutputStream(file);
		keyStore.store(os, password);
		os.close();
	}

	public void setPrivateKey(String alias, PrivateKey privateKey,
			X509Certificate[] privateKeyCertChain) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// The key is protected with the store password, and a private key entry requires a chain
		// that starts with its own certificate.
		keyStore.setKeyEntry(alias, privateKey, password, privateKeyCertChain);
		os = new FileOutputStream(file);
		keyStore.store(os, password);
		os.close();
	}

	public void removeCertificate(String alias) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		keyStore.deleteEntry(alias);
		os = new FileOutputStream(file);
		keyStore.store(os, password);
		os.close();
	}
	
	public boolean isCertificateEntry(String alias) throws KeyStoreException {
		return keyStore.isCertificateEntry(alias);
	}

	public boolean isKeyEntry(String alias) throws KeyStoreException {
		return keyStore.isKeyEntry(alias);
	}

	public void removeCertificate(Certificate certificate) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		String alias = findAlias(certificate);
		// Does nothing when the certificate is not found in the store.
		if (alias != null) removeCertificate(alias);
	}

	public PrivateKey getPrivateKey(Certificate certificate)
	{
		String alias = findAlias(certificate);
		if (alias == null) return null;
		// Any failure to recover the key, such as an entry without a key, gives null.
		try
		{
			return getPrivateKey(alias);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public Certificate[] getCertificatesWithKeyUsage(int keyUsage)
			throws CertificateException
	{
		// accepted values are the single KEYUSAGE_* bits
		switch (keyUsage)
		{
			case 1:
			case 2:
			case 4:
			case 8:
			case 16:
			case 32:
			case 64:
			case 128:
			case 256:
				break;
			default:
				throw new CertificateException("B??dny parametr u?ycia klucza.");
		}

		Certificate[] certyfikaty = getCertificates();
		if (certyfikaty == null) { return null; }

		boolean dobrze = false;
		Vector wybrane = new Vector();

		for (int i = 0; i < certyfikaty.length; i++)
		{
			try
			{
				iaik.x509.X509Certificate x = (iaik.x509.X509Certificate)certyfikaty[i];
				// Certificates that are not IAIK instances or have no KeyUsage extension fail in
				// this block and are skipped by the empty catch.
				KeyUsage keyUsageExt = (KeyUsage) x.getExtension(KeyUsage.oid);
				short keyUsageShort = keyUsageExt.get();
				// Because the argument has one bit set, this tests that single bit; for example,
				// 32 against a usage value of 33 gives 32, so the certificate is kept.
				dobrze = (keyUsageShort & keyUsage) != 0;
				if (dobrze)
				{
					wybrane.add(certyfikaty[i]);
				}
			}
			catch (Exception e)
			{
			}
		}

		// No match gives null rather than an empty array.
		if (wybrane.size() == 0) { return null; }

		Certificate[] wybraneCertyfikaty = new Certificate[wybrane.size()];
		for (int i = 0; i < wybraneCertyfikaty.length; i++)
		{
			wybraneCertyfikaty[i] = (Certificate) wybrane.get(i);
		}
		return wybraneCertyfikaty;
	}

	public static void main(String[] args)
	{

		// Registers the IAIK provider, then opens or creates the keystore file at a fixed path and
		// prints OK on success.
		IAIK.addAsProvider(true);

		try
		{
			File fk = new File("N:\\PKI\\BW_CryptoManager\\jce.keystore");
			new KeyStoreService(fk, "KEYSTORE_PASSWORD".toCharArray());
			System.out.println("OK !");
		}
		catch (Exception cert)
		{
			cert.printStackTrace();
		}

	}

}
