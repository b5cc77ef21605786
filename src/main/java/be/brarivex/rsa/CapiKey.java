package be.brarivex.rsa;

import java.nio.charset.StandardCharsets;

import be.brarivex.nativecall.LowLevelCalls;
import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.cryptoapi.CryptoAPICalls;
import be.brarivex.nativecall.cryptoapi.CryptoApiException;
import be.brarivex.nativecall.cryptoapi.CryptoApiRuntimeException;

/**
 * A CryptoAPI key handle (HCRYPTKEY) of the private key linked to a certificate.
 */
public class CapiKey {

	private static final int PP_NAME = 4;
	private static final int PP_KEYEXCHANGE_PIN = 32;
	private static final int PP_SIGNATURE_PIN = 33;
	private static final int KP_KEYLEN = 9;

	protected int phUserKey;

	private final int hProv;
	private final int keySpec;

	/**
	 * @param keySize expected key length in bits, 0 for any
	 * @param password the PIN, or null to let the provider ask for it
	 */
	public CapiKey(CryptoContext cc, int keySize, char[] password) throws CryptoApiException {
		CryptoAPICalls capi = new CryptoAPICalls();
		int[] prov = cc.acquirePrivateKey(capi);
		hProv = prov[0];
		keySpec = prov[1];
		if (password != null) {
			setPin(capi, new String(password).getBytes(StandardCharsets.ISO_8859_1));
		}
		phUserKey = capi.CryptGetUserKey(hProv, keySpec);
		if (keySize > 0) {
			byte[] len = capi.CryptGetKeyParam(phUserKey, KP_KEYLEN);
			int bits = (len[0] & 0xFF) | (len[1] & 0xFF) << 8 | (len[2] & 0xFF) << 16 | (len[3] & 0xFF) << 24;
			if (bits != keySize) {
				throw new CryptoApiException("key has " + bits + " bits, expected " + keySize);
			}
		}
	}

	/** Sets the PIN as a NUL-terminated string; no PIN (null pointer) clears the provider's PIN cache. */
	private void setPin(CryptoAPICalls capi, byte[] pin) throws CryptoApiException {
		int param = keySpec == 2 ? PP_SIGNATURE_PIN : PP_KEYEXCHANGE_PIN;
		if (pin == null) {
			capi.CryptSetProvParam(hProv, param, 0, 0);
			return;
		}
		LowLevelCalls low = new LowLevelCalls();
		try {
			byte[] z = new byte[pin.length + 1];
			System.arraycopy(pin, 0, z, 0, pin.length);
			int p = low.allocAndCopyBytes(z);
			try {
				capi.CryptSetProvParam(hProv, param, p, 0);
			} finally {
				low.deleteAllocatedData(p);
			}
		} catch (NativeStructException e) {
			throw new CryptoApiException("NativeCallException", e);
		}
	}

	public int keyHandler() {
		return phUserKey;
	}

	public void flushPinCache() throws CryptoApiException {
		setPin(new CryptoAPICalls(), null);
	}

	/** The CSP's name (PP_NAME). */
	public String getProviderName() {
		try {
			byte[] name = new CryptoAPICalls().CryptGetProvParam(hProv, PP_NAME, 0);
			int end = 0;
			while (end < name.length && name[end] != 0) {
				end++;
			}
			return new String(name, 0, end, StandardCharsets.ISO_8859_1);
		} catch (CryptoApiException e) {
			throw new CryptoApiRuntimeException(e);
		}
	}
}
