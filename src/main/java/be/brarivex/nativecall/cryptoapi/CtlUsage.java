package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.NativeStructure;
import be.brarivex.nativecall.NativeValue;
import java.util.ArrayList;
import java.util.List;

public class CtlUsage extends NativeStructure {

	// size in bytes of the elements that compose the struct.
	// if the class evolve, just adding a new entry to this array.
	private static Integer[] elementsSize = { 4, 4 };

	/**
	 * Must equal the sum of elementsSize (4 + 4 = 8); change both together.
	 */
	private static int lengthInBytes = 8;

	/**
	 * Left empty; nothing in this class ever adds an index to it.
	 */
	private static List<Integer> pointerFields = new ArrayList<Integer>();

	public CtlUsage() throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerFields);
	}

	/**
	 * See documentation of {@link NativeStructure}
	 */
	public CtlUsage(int address) throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerFields, address);
	}

	public NativeValue cUsageIdentifier() throws NativeStructException {
		return NativeValue.newInstance(this.getNativeObjectElement(0));

	}

	public NativeValue rgpszUsageIdentifier()
	    throws NativeStructException
	{
		// Index 1 is the second 4-byte element in elementsSize.
		return NativeValue.newInstance(this.getNativeObjectElement(1));

	}
}
