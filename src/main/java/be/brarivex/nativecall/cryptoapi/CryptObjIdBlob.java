/*
 * Same two-element, 8-byte layout and accessors as CryptDataBlob, with nothing added.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;

public class CryptObjIdBlob extends CryptDataBlob {
	public CryptObjIdBlob() throws NativeStructException {
		super();
	}
	
	public CryptObjIdBlob(int pv) throws NativeStructException {
		super(pv);
	}
}
