package be.brarivex.nativecall;

/**
 * A run of bytes in native memory, given by its length and address.
 */
public class NativeBuffer {

	private final int length;
	private final int address;

	public NativeBuffer(int length, int address) {
		this.length = length;
		this.address = address;
	}

	/**
	 * Copies the bytes into a new array; a zero length gives an empty array without touching memory.
	 */
	public byte[] read() throws NativeStructException {
		if (length < 0) {
			throw new NativeStructException("negative buffer length " + length);
		}
		if (length == 0) {
			return new byte[0];
		}
		if (address == 0) {
			throw new NativeStructException("NULL address for a buffer of " + length + " bytes");
		}
		return new LowLevelCalls().readBytes(address, length);
	}
}
