/*
 * Reuses the two-element, 8-byte CryptDataBlob layout and all its accessors unchanged, data()
 * included.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;

public class CryptIntegerBlob extends CryptDataBlob {
	public CryptIntegerBlob() throws NativeStructException {
		super();
	}
	
	public CryptIntegerBlob(int pv) throws NativeStructException {
		super(pv);
	}
}
