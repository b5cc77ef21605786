/*
 * Describes a 12-byte native structure as a 4-byte value followed by an 8-byte block, and exposes
 * that block as a CertEnhKeyUsage built on the block's address.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.NativeStructure;
import be.brarivex.nativecall.NativeValue;

import java.util.ArrayList;
import java.util.List;

public class CertUsageMatch extends NativeStructure {
	/**
	 * The sizes add up to lengthInBytes: 4 + 8 = 12.
	 */
	private static Integer[] elementsSize = {4, 8};
	private static int lengthInBytes = 12;
	private static List<Integer> pointerIndexes = new ArrayList<Integer>();
	
	public CertUsageMatch() throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerIndexes);
	}
	
	public CertUsageMatch(int pv) throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerIndexes, pv);
	}
	
	public NativeValue dwType() throws NativeStructException {
		return NativeValue.newInstance(getNativeObjectElement(0));
	}
	
	public CertEnhKeyUsage Usage() throws NativeStructException {
		return new CertEnhKeyUsage(getAddressOfElement(1));
	}
}
