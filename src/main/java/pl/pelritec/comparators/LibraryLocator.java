/*
 * Finds the file of a native library by probing, in order, the current working directory, each
 * entry of java.library.path and, on macOS, /usr/lib and /usr/local/lib. In each directory it
 * tries up to three file names depending on the OS. It returns the first path that exists, or null
 * once every directory has been tried. Errors during a lookup are logged or skipped, never thrown.
 */
package pl.pelritec.comparators;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryLocator {
	private static final Logger logger = LoggerFactory.getLogger(LibraryLocator.class);

	/**
	 * Metoda przeszukująca bieżący katalog i katalogi z bibliotekami
	 * (java.library.path) w poszukiwaniu podanej biblioteki
	 *
	 * @return pełna ścieżka do pliku biblioteki lub null, jeśli nie odnaleziono
	 */
	public static String findLibraryPathByName(String libraryName) {
		// The working directory is put in front with the path separator so that a single split
		// yields it as the first entry, ahead of java.library.path.
		String libPathOriginal = new File("").getAbsolutePath()
		+ File.pathSeparator
		+ System.getProperty("java.library.path");

		List<String> libs = new ArrayList<>();
		String[] libsA = libPathOriginal.split(File.pathSeparator);
		libs.addAll(Arrays.asList(libsA));

		if (SystemUtils.IS_OS_MAC) {
			libs.add("/usr/lib");
			libs.add("/usr/local/lib");
		}

		for (String lib : libs) {
			logger.debug("Przeszukiwanie katalogu "
					+ (new File(lib)).getAbsolutePath());
			String libraryFileName = null;
			File working = null;
			try {
				// The first candidate uses the platform's naming, e.g. name foo in directory /opt
				// gives /opt/libfoo.so on Linux and /opt/foo.dll on Windows.
				libraryFileName = lib + File.separator
				+ System.mapLibraryName(libraryName);
				working = new File(libraryFileName);
				if (working.exists()) {
					logger.info("Biblioteka " + libraryName
							+ " została odnaleziona w " + lib);
					return libraryFileName;
				} else {
					logger.debug("Biblioteka " + libraryName
							+ " nie została odnaleziona. Plik " + libraryFileName
							+ " nie istnieje");
				}
			} catch (Throwable e) {
				logger.error("Błąd podczas sprawdzania istnienia sterownika", e);
			}

			// Outside Windows a bare foo.so with no lib prefix is also accepted, and errors during
			// this check are swallowed without logging.
			if (!SystemUtils.IS_OS_WINDOWS) {
				try {
					String fullname = lib + File.separator + libraryName + ".so";
					working = new File(fullname);
					if (working.exists()) {
						logger.info("Biblioteka "
								+ libraryName
								+ " zostala odnaleziona w "
								+ lib);
						return fullname;
					} else {
						logger.debug("Biblioteka " + libraryName
								+ " nie została odnaleziona. Plik " + fullname
								+ " nie istnieje");
					}
				} catch (Throwable e) {
					// błąd sprawdzania jest pomijany
				}
			}
			// On macOS a libfoo.dylib is tried last in each directory before moving on to the next
			// one.
			if (SystemUtils.IS_OS_MAC) {
				try {
					String fullname = lib + File.separator + "lib" + libraryName + ".dylib";
					working = new File(fullname);
					if (working.exists()) {
						logger.info("Biblioteka "
								+ libraryName
								+ " zostala odnaleziona w "
								+ lib);
						return fullname;
					} else {
						logger.debug("Biblioteka " + libraryName
								+ " nie została odnaleziona. Plik " + fullname
								+ " nie istnieje");
						continue;
					}
				} catch (Throwable e) {
					logger.error("Błąd podczas sprawdzania istnienia sterownika", e);
				}
			}
		}

		logger.debug("Biblioteka " + libraryName + " nie została odnaleziona w systemie.");
		return null;
	}
}
