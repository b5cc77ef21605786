package pl.pelritec.procertum.keystore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.SystemUtils;

import be.brarivex.cryptoapi.provider.CapiKeyStoreSpi;
import pl.pelritec.procertum.entry.CertificateEntry;

/**
 * The certificates of the current user's Windows certificate stores: "MY", with "ROOT" and
 * "AddressBook" when asked for, and any other named stores. Where the system has no such stores
 * (not Windows) it loads empty.
 */
public class CertificateStore extends CapiKeyStoreSpi {

	private final List<String> storeNames = new ArrayList<String>();
	private final List<CertificateEntry> certificates = new ArrayList<CertificateEntry>();

	public CertificateStore(boolean includeRoot, boolean includeAddressBook, String[] otherStores) {
		storeNames.add("MY");
		if (includeRoot) {
			storeNames.add("ROOT");
		}
		if (includeAddressBook) {
			storeNames.add("AddressBook");
		}
		Collections.addAll(storeNames, otherStores);
	}

	/** Reads every store again; the stream and password are not used. */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
		certificates.clear();
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}
		for (String name : storeNames) {
			super.engineLoad(new ByteArrayInputStream(name.getBytes(StandardCharsets.US_ASCII)), password);
			for (String alias : Collections.list(engineAliases())) {
				certificates.add(new CertificateEntry((X509Certificate) engineGetCertificate(alias), null));
			}
		}
	}

	public Collection<CertificateEntry> getCertificates() {
		return Collections.unmodifiableList(certificates);
	}
}
