package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;

/**
 * Adds no fields; the layout and accessors all come from CtlUsage.
 */
public class CertEnhKeyUsage extends CtlUsage {
	public CertEnhKeyUsage() throws NativeStructException {
		super();
	}
	
	public CertEnhKeyUsage(int pv) throws NativeStructException {
		super(pv);
	}
}
