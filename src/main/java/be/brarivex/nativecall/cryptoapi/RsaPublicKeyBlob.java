package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.NativeStructure;
import be.brarivex.nativecall.NativeValue;
import java.util.ArrayList;
import java.util.List;

/*
 * Native struct of three 32 bit fields: magic, bitlen and pubexp.
 */
public class RsaPublicKeyBlob extends NativeStructure {

	// size in bytes of the elements that compose the struct.
	// if the class evolve, just adding a new entry to this array.
	private static Integer[] elementsSize = { 4, 4, 4 };

	/**
	 * Must equal the sum of elementsSize (4 + 4 + 4 = 12); change both together.
	 */
	private static int lengthInBytes = 12;

	private static List<Integer> pointerFields = new ArrayList<Integer>();

	public RsaPublicKeyBlob() throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerFields);
	}

	/**
	 * See documentation of {@link NativeStructure}
	 * 
	 * @throws NativeStructException
	 */
	public RsaPublicKeyBlob(int address) throws NativeStructException {
		super(lengthInBytes, elementsSize, pointerFields, address);
	}

	public NativeValue magic() throws NativeStructException {
		return NativeValue.newInstance(this.getNativeObjectElement(0));
	}

	public NativeValue bitlen() throws NativeStructException {
		return NativeValue.newInstance(this.getNativeObjectElement(1));
	}

	public NativeValue pubexp() throws NativeStructException {
		return NativeValue.newInstance(this.getNativeObjectElement(2));
	}

	@Override
	public String toString() {
		try {
			// Modulus length is bitlen / 8 with integer division, so a bitlen of 2048 gives 256
			// bytes.
			String res = "magic: " + this.magic().get() + ", "
					+ "bitlen:" + this.bitlen().get() + ", "
					+ "pubexp: " + this.pubexp().get() + ", "
					+ "modulus len: " + (this.bitlen().get() / 8);
			// Every toString call also prints the result to standard output.
			System.out.println(res);
			return res;
		}
		catch (NativeStructException e) {
			// If a field cannot be read, the stack trace is printed and the inherited toString is
			// returned instead.
			e.printStackTrace();
			return super.toString();
		}
	}

}
