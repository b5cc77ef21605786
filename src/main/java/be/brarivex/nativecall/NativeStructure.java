package be.brarivex.nativecall;

import java.util.Arrays;
import java.util.List;

/**
 * A C structure described by the sizes of its elements, in order and without padding. Built with an
 * address it reads native memory at that address; built without one it is a zero-filled structure
 * held in Java memory. Elements listed in pointerIndexes hold addresses and must be 4 bytes.
 */
public class NativeStructure {

	private final int lengthInBytes;
	private final Integer[] elementsSize;
	private final List<Integer> pointerIndexes;
	private final int address;
	private final byte[] local;

	public NativeStructure(int lengthInBytes, Integer[] elementsSize, List<Integer> pointerIndexes) throws NativeStructException {
		this(lengthInBytes, elementsSize, pointerIndexes, 0, new byte[Math.max(lengthInBytes, 0)]);
	}

	public NativeStructure(int lengthInBytes, Integer[] elementsSize, List<Integer> pointerIndexes, int address) throws NativeStructException {
		this(lengthInBytes, elementsSize, pointerIndexes, address, null);
		if (address == 0) {
			throw new NativeStructException("NULL address for " + getClass().getSimpleName());
		}
	}

	private NativeStructure(int lengthInBytes, Integer[] elementsSize, List<Integer> pointerIndexes, int address, byte[] local)
	    throws NativeStructException {
		int sum = 0;
		for (Integer size : elementsSize) {
			if (size == null || size <= 0) {
				throw new NativeStructException("bad element size " + size + " in " + getClass().getSimpleName());
			}
			sum += size;
		}
		if (sum != lengthInBytes) {
			throw new NativeStructException(getClass().getSimpleName() + ": elements take " + sum + " bytes, length is " + lengthInBytes);
		}
		for (Integer index : pointerIndexes) {
			if (index < 0 || index >= elementsSize.length || elementsSize[index] != 4) {
				throw new NativeStructException(getClass().getSimpleName() + ": element " + index + " cannot hold a pointer");
			}
		}
		this.lengthInBytes = lengthInBytes;
		this.elementsSize = elementsSize.clone();
		this.pointerIndexes = pointerIndexes;
		this.address = address;
		this.local = local;
	}

	private int offsetOf(int index) throws NativeStructException {
		if (index < 0 || index >= elementsSize.length) {
			throw new NativeStructException(getClass().getSimpleName() + " has no element " + index);
		}
		int offset = 0;
		for (int i = 0; i < index; i++) {
			offset += elementsSize[i];
		}
		return offset;
	}

	/**
	 * The native address of an element, e.g. of a structure embedded at that place.
	 */
	public int getAddressOfElement(int index) throws NativeStructException {
		int offset = offsetOf(index);
		if (local != null) {
			throw new NativeStructException(getClass().getSimpleName() + " is held in Java memory and has no native address");
		}
		return address + offset;
	}

	/**
	 * The raw bytes of an element, in native (little-endian) order.
	 */
	public byte[] getNativeObjectElement(int index) throws NativeStructException {
		int offset = offsetOf(index);
		if (local != null) {
			return Arrays.copyOfRange(local, offset, offset + elementsSize[index]);
		}
		return new NativeBuffer(elementsSize[index], address + offset).read();
	}

	/**
	 * Describes the layout only, so it never reads memory.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + (local != null ? "[java" : String.format("[0x%08X", address)) + ", " + lengthInBytes
		    + " bytes, elements " + Arrays.toString(elementsSize) + (pointerIndexes.isEmpty() ? "" : ", pointers " + pointerIndexes) + "]";
	}
}
