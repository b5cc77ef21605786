/*
 * Declares native entry points and loads the library behind them when the first instance is
 * constructed. A caller has to create an instance before using any native method, because
 * construction is what loads the library. Handles, contexts and structure addresses are passed as
 * Java int values, and buffers come back as byte arrays. One static flag, shared by all instances,
 * tracks whether the library is loaded.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.utils.LibraryLoader;
import be.brarivex.utils.OperatingSystem;

public class CryptoAPICalls {
	/**
	 * It is set only after loadLibrary returns, so a failed load leaves it false and the next
	 * constructor tries again.
	 */
	private static boolean _initialized = false;
	
	public CryptoAPICalls() throws CryptoApiException {
		// Once the library is loaded, later instances skip both the platform check and the load.
		if (CryptoAPICalls._initialized) return;
		
		if (!OperatingSystem.isWindows())
			throw new CryptoApiException("CryptoAPICalls only available on Windows.");
		
		try {
			LibraryLoader.loadLibrary("cryptoapi4java");
			CryptoAPICalls._initialized = true;
		} catch (Exception e) {
			// The wrapping exception also records the Windows last-error code at this point.
			throw new CryptoApiException(e);
		}
	}
	
	public native void CryptFindCertificateKeyProvInfo(int certContext, int flags);
	
	public native int CryptAcquireContextW(String container, String provider, int provType, int flags);
	public native void CryptReleaseContext(int prov);
	
	public native int CryptGetUserKey(int prov, int keySpec);
	public native void CryptDestroyKey(int key);
	public native byte[] CryptGetKeyParam(int key, int param);
	
	public native byte[] CryptDecrypt(int key, int hash, boolean final_, int flags, byte[] data);
	/**
	 * Unlike CryptDecrypt, this one also takes bufLen alongside the input data.
	 */
	public native byte[] CryptEncrypt(int key, int hash, boolean final_, int flags, byte[] data, int bufLen);
	
	public native int CryptCreateHash(int prov, int algId, int key);
	public native void CryptDestroyHash(int hash);
	public native void CryptHashData(int hash, byte[] data, int flags);
	public native byte[] CryptSignHash(int hash, int keySpec, int flags);
	public native byte[] CryptSetHashParam(int hash, int param, byte[] data);
	public native byte[] CryptGetHashParam(int hash, int param);
	
	public native void CertCloseStore(int store, int flags);
	public native int CertEnumCertificatesInStore(int store, int prev);
	public native int CertDuplicateCertificateContext(int context);
	public native int CertOpenStore(int storeProv, int encodingType, int prov, int flags, int para);
	public native void CertFreeCertificateContext(int context);
	public native String CertGetNameStringW(int context, int type, int flags, int typePara);
	public native void CertVerifyRevocation(int encodingType, int revType, int count, int elements, int flags, int para, int status);
	
	/**
	 * Returns an int array rather than a single int handle.
	 */
	public native int[] CryptAcquireCertificatePrivateKey(int cert, int flags);
	public native byte[] CryptGetProvParam(int prov, int param, int flags);
	public native void CryptSetProvParam(int prov, int param, int data, int flags);
	public native byte[] CertGetCertificateContextProperty(int context, int propId);
	public native void CertFreeCertificateContextProperty();
	
	public native int CryptRetrieveObjectByUrlW(String url, String objectOid, int flags, int timeout, int context, int contextType, int para);
	
	public native String CertNameToStrW(int encodingType, int name, int strType);
	public native int CertGetCertificateChain(int engine, int cert, int time, int store, int para, int flags);
	public native void CertFreeCertificateChain(int chain);
	public native byte[] CryptExportKey(int key, int expKey, int blobType, int flags);
}
