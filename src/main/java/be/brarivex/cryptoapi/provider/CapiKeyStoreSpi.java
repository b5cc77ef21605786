/*
 * Loads a current-user Windows certificate store through native CryptoAPI calls into two
 * alias-keyed maps, and answers every KeyStoreSpi query from those maps. engineLoad must run
 * first; until then every lookup finds nothing and the size is zero. Each alias maps to a decoded
 * certificate and to the CryptoContext holding that certificate's duplicated context, which
 * engineGetKey turns into an RsaCapiPrivateKey. Every write method and engineStore throw.
 */
package be.brarivex.cryptoapi.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import be.brarivex.nativecall.LowLevelCalls;
import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.cryptoapi.CryptoAPICalls;
import be.brarivex.nativecall.cryptoapi.CryptoApiException;
import be.brarivex.rsa.CryptoContext;

/**
 * Read-only view of a Windows system certificate store of the current user. load() takes the store
 * name ("MY", "CA", "ROOT", ...) as the stream's bytes, "MY" when the stream is null. Aliases are the
 * certificates' friendly names; getKey gives the linked CryptoAPI private key.
 */
public class CapiKeyStoreSpi extends KeyStoreSpi {

	private static final int CERT_STORE_PROV_SYSTEM_W = 10;
	private static final int CERT_SYSTEM_STORE_CURRENT_USER = 0x00010000;
	private static final int CERT_STORE_READONLY_FLAG = 0x00008000;
	private static final int CERT_NAME_FRIENDLY_DISPLAY_TYPE = 5;

	/**
	 * Both maps get the same aliases in the same order, filled together in engineLoad. Aliases,
	 * size and certificate lookups read certificates; only engineGetKey reads entries.
	 */
	private final Map<String, CryptoContext> entries = new LinkedHashMap<String, CryptoContext>();
	private final Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
		// The store name is the stream's whole content read as ASCII and trimmed, so a trailing
		// newline does no harm.
		String storeName = stream == null ? "MY" : new String(stream.readAllBytes(), StandardCharsets.US_ASCII).trim();
		// Reloading starts from empty maps, so entries from a previous load do not mix with the
		// new store's entries.
		entries.clear();
		certificates.clear();
		try {
			LowLevelCalls low = new LowLevelCalls();
			// CertOpenStore with the system provider takes a wide-character name, hence UTF-16LE
			// with a NUL terminator copied into native memory. That memory is freed in the outer
			// finally.
			int name = low.allocAndCopyBytes((storeName + '\0').getBytes(StandardCharsets.UTF_16LE));
			try {
				CryptoAPICalls capi = new CryptoAPICalls();
				int store = capi.CertOpenStore(CERT_STORE_PROV_SYSTEM_W, 0, 0, CERT_SYSTEM_STORE_CURRENT_USER | CERT_STORE_READONLY_FLAG, name);
				if (store == 0) {
					throw new CryptoApiException("CertOpenStore " + storeName);
				}
				try {
					// Passing the previous context to the next enumeration call frees it, so each
					// certificate kept is first duplicated.
					for (int ctx = capi.CertEnumCertificatesInStore(store, 0); ctx != 0; ctx = capi.CertEnumCertificatesInStore(store, ctx)) {
						CryptoContext cc = new CryptoContext(capi.CertDuplicateCertificateContext(ctx));
						String alias = capi.CertGetNameStringW(ctx, CERT_NAME_FRIENDLY_DISPLAY_TYPE, 0, 0);
						// Duplicate friendly names get a counter. A third "Alice" tries "Alice
						// (2)", finds it taken, strips " (2)" and ends as "Alice (3)".
						for (int i = 2; entries.containsKey(alias); i++) {
							alias = alias.replaceAll(" \\(\\d+\\)$", "") + " (" + i + ")";
						}
						certificates.put(alias, cc.getCertificate());
						entries.put(alias, cc);
					}
				} finally {
					capi.CertCloseStore(store, 0);
				}
			} finally {
				low.deleteAllocatedData(name);
			}
		} catch (NativeStructException | CryptoApiException e) {
			// Native layout and CryptoAPI failures become an IOException naming the store. A
			// CertificateException from decoding a certificate passes through unchanged.
			throw new IOException("cannot read Windows certificate store " + storeName + ": " + e.getMessage(), e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		CryptoContext cc = entries.get(alias);
		if (cc == null) {
			return null;
		}
		try {
			return new RsaCapiPrivateKey(cc, password);
		} catch (CryptoApiException e) {
			// UnrecoverableKeyException has no constructor that takes a cause, so initCause
			// attaches the CryptoApiException.
			UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
			uke.initCause(e);
			throw uke;
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate cert = certificates.get(alias);
		// The chain holds only the entry's own certificate; issuers are not looked up.
		return cert == null ? null : new Certificate[] { cert };
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return certificates.get(alias);
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(certificates.keySet());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return certificates.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return certificates.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		// Every entry is reported as a certificate entry, even though engineGetKey can still
		// return a private key for it.
		return false;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return certificates.containsKey(alias);
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		// This is a linear scan in load order. The first alias whose certificate is equal wins,
		// and the result is null when none matches.
		for (Map.Entry<String, Certificate> e : certificates.entrySet()) {
			if (e.getValue().equals(cert)) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("the Windows certificate store is read-only here");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("the Windows certificate store is read-only here");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("the Windows certificate store is read-only here");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("the Windows certificate store is read-only here");
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("the Windows certificate store is read-only here");
	}
}
