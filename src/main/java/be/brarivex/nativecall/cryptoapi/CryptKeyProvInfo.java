/*
 * Maps a 28-byte native structure of seven 4-byte elements and gives accessors for the first five.
 * The first two accessors wrap the address where the element sits, while the other three read the
 * stored value through NativeValue.newInstance.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.NativeStructure;
import be.brarivex.nativecall.NativeValue;

import java.util.ArrayList;
import java.util.List;

public class CryptKeyProvInfo extends NativeStructure {
	/**
	 * Seven elements of 4 bytes give 7 × 4 = 28, which matches lengthInBytes.
	 */
	private static Integer[] elementsSize = {4, 4, 4, 4, 4, 4, 4};
	private static int lengthInBytes = 28;
	private static List<Integer> pointerIndexes = new ArrayList<Integer>();
	
	public CryptKeyProvInfo() throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerIndexes);
	}
	
	public CryptKeyProvInfo(int pv) throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerIndexes, pv);
	}
	
	public NativeValue pwszContainerName() throws NativeStructException {
		// Wraps the position of element 0 inside this structure, not the value stored there.
		return new NativeValue(getAddressOfElement(0));
	}
	
	public NativeValue pwszProvName() throws NativeStructException {
		return new NativeValue(getAddressOfElement(1));
	}
	
	/**
	 * Index 2, directly after the two name pointers.
	 */
	public NativeValue dwProvType() throws NativeStructException {
		return NativeValue.newInstance(getNativeObjectElement(2));
	}
	
	public NativeValue dwFlags() throws NativeStructException {
		return NativeValue.newInstance(getNativeObjectElement(3));
	}
	
	/**
	 * Elements 5 and 6 follow; they have no accessor here.
	 */
	public NativeValue cProvParam() throws NativeStructException {
		return NativeValue.newInstance(getNativeObjectElement(4));
	}
}
