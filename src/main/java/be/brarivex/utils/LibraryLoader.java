package be.brarivex.utils;

import java.io.File;
import java.io.IOException;

/**
 * Utility that extract jni library and load it to the jvm.
 * 
 */
public class LibraryLoader {

	private static JniExtractor jniExtractor = new DefaultJniExtractor();

	/**
	 * Load jni library given its name.<br>
	 * The library is extracted by the current {@link JniExtractor} and loaded
	 * from the extracted location.<br>
	 * 
	 * @param libName
	 *            name of the jni library in the format lib[name][.so|.dll]<br>
	 *            example: libtest.so, libtest.dll (wo/ path information)
	 * 
	 * @throws IOException
	 * 
	 */
	public static void loadLibrary(String libName) throws IOException {

		// Passing true asks the extractor to delete the extracted file when the JVM exits.
		File jniLibrary = jniExtractor.extractJni(libName, true);
		// System.load needs an absolute path, hence getAbsolutePath.
		System.load(jniLibrary.getAbsolutePath());
	}

	public static JniExtractor getJniExtractor() {
		return jniExtractor;
	}

	/**
	 * Static and shared, so this changes the extractor for every later loadLibrary call.
	 */
	public static void setJniExtractor(JniExtractor jniExtractor) {
		LibraryLoader.jniExtractor = jniExtractor;
	}

}
