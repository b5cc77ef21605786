// Stand-in for the Windows host's side: be.brarivex.nativecall.LowLevelCalls, the memory calls of the
// native cryptoapi4java library. The Windows host is not here, so each native call throws a plain
// "not on Windows" error (NativeStructException where the callers expect it). Called members only.
package be.brarivex.nativecall;

public class LowLevelCalls {

	private static final String NOT_ON_WINDOWS = "not on Windows: the native cryptoapi4java library is not here";

	/** Copies the bytes into newly allocated native memory and returns its address. */
	public int allocAndCopyBytes(byte[] data) throws NativeStructException {
		throw new NativeStructException(NOT_ON_WINDOWS);
	}

	/** Frees memory returned by allocAndCopyBytes. */
	public void deleteAllocatedData(int address) throws NativeStructException {
		throw new NativeStructException(NOT_ON_WINDOWS);
	}

	/** Copies length bytes from native memory at address. */
	public byte[] readBytes(int address, int length) throws NativeStructException {
		throw new NativeStructException(NOT_ON_WINDOWS);
	}

	/** GetLastError() as left by the library's last call. */
	public int getLastError() {
		throw new UnsupportedOperationException(NOT_ON_WINDOWS);
	}

	/** FormatMessage() text of a Windows error code. */
	public String formatMessage(int error) {
		throw new UnsupportedOperationException(NOT_ON_WINDOWS);
	}
}
