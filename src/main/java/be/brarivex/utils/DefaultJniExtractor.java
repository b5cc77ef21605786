package be.brarivex.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a JNI library shipped as a classpath resource into a temporary file, so it can be given to
 * System.load. The name may be bare ("cryptoapi4java") or a file name ("libtest.so").
 */
public class DefaultJniExtractor implements JniExtractor {

	public File extractJni(String jniName, boolean deleteOnExit) throws IOException {
		String fileName = jniName.indexOf('.') < 0 ? System.mapLibraryName(jniName) : jniName;
		try (InputStream in = DefaultJniExtractor.class.getResourceAsStream("/" + fileName)) {
			if (in == null) {
				throw new FileNotFoundException("JNI library " + fileName + " is not on the classpath");
			}
			int dot = fileName.lastIndexOf('.');
			File out = File.createTempFile("jni-" + fileName.substring(0, dot) + "-", fileName.substring(dot));
			if (deleteOnExit) {
				out.deleteOnExit();
			}
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return out;
		}
	}
}
