/*
 * Maps an 8-byte native structure that holds two 4-byte status values, each read separately
 * through NativeValue.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.NativeStructure;
import be.brarivex.nativecall.NativeValue;

import java.util.ArrayList;
import java.util.List;

public class CryptStatusPair extends NativeStructure {
	/**
	 * Unlike the other layout fields, this one is public so other code can read the layout; 4 + 4
	 * = 8 bytes.
	 */
	public static final Integer[] elementsSize = {4, 4};
	public static final int lengthInBytes = 8;
	/**
	 * Passed empty, as in the other structures here.
	 */
	private static List<Integer> pointerIndexes = new ArrayList<Integer>();
	
	public CryptStatusPair() throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerIndexes);
	}
	
	public CryptStatusPair(int pv) throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerIndexes, pv);
	}
	
	public NativeValue dwErrorStatus() throws NativeStructException {
		return NativeValue.newInstance(getNativeObjectElement(0));
	}
	
	public NativeValue dwInfoStatus() throws NativeStructException {
		return NativeValue.newInstance(getNativeObjectElement(1));
	}
}
