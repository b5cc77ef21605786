/*
 * Maps an 8-byte native structure of two 4-byte elements, each read through NativeValue, and
 * data() combines the two into a NativeBuffer.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeBuffer;
import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.NativeStructure;
import be.brarivex.nativecall.NativeValue;

import java.util.ArrayList;
import java.util.List;

public class CryptDataBlob extends NativeStructure {
	private static Integer[] elementsSize = {4, 4};
	private static int lengthInBytes = 8;
	private static List<Integer> pointerIndexes = new ArrayList<Integer>();
	
	public CryptDataBlob() throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerIndexes);
	}
	
	public CryptDataBlob(int pv) throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerIndexes, pv);
	}
	
	public NativeValue cbData() throws NativeStructException {
		return NativeValue.newInstance(getNativeObjectElement(0));
	}
	
	public NativeValue pbData() throws NativeStructException {
		return NativeValue.newInstance(getNativeObjectElement(1));
	}
	
	public NativeBuffer data() throws NativeStructException {
		// Both elements are read at call time, index 0 first and index 1 second, so with 16 stored
		// at index 0 and an address at index 1 the buffer is built from 16 and that address.
		return new NativeBuffer(cbData().get(), pbData().get());
	}
}
