package be.brarivex.nativecall;

/**
 * A 32-bit value (DWORD or address) taken from a native structure.
 */
public class NativeValue {

	private final int value;

	public NativeValue(int value) {
		this.value = value;
	}

	/**
	 * Decodes a 4-byte little-endian element as returned by
	 * {@link NativeStructure#getNativeObjectElement(int)}.
	 */
	public static NativeValue newInstance(byte[] element) throws NativeStructException {
		if (element == null || element.length != 4) {
			throw new NativeStructException("a native value needs 4 bytes, got " + (element == null ? "none" : element.length));
		}
		return new NativeValue((element[0] & 0xFF) | (element[1] & 0xFF) << 8 | (element[2] & 0xFF) << 16 | (element[3] & 0xFF) << 24);
	}

	public int get() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
