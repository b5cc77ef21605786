package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;

/**
 * Adds no fields; the layout and accessors all come from KeyUsage2.
 */
public class CertEnhKeyUsage extends KeyUsage2 {
	public CertEnhKeyUsage() throws NativeStructException {
		super();
	}
	
	public CertEnhKeyUsage(int pv) throws NativeStructException {
		super(pv);
	}
}
