/*
 * Finds the file path of an already loaded native library by reading, through reflection,
 * ClassLoader's private list of loaded libraries and the name field of its nested library class.
 * The constructor finds both fields and makes them accessible, and it throws NoSuchFieldException
 * when the runtime lacks them. getLibraryPath reads the list held by the current thread's context
 * class loader and returns the first entry whose name ends with the library's platform file name.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.library;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementacja odczytująca przez refleksję wewnętrzną listę bibliotek
 * natywnych klasy ClassLoader w JVM firmy Oracle.
 */
class OracleJvm implements LibraryPathLocator {

    private final Logger log = LoggerFactory.getLogger(OracleJvm.class);

    private final Class<ClassLoader> classLoaderClass = ClassLoader.class;
    private final Class<?> nativeLibraryClass;

    private final Field nativeLibrariesField;
    private final Field nameField;

    public OracleJvm() throws NoSuchFieldException {
        nativeLibraryClass = findNativeLibraryClass();

        nativeLibrariesField = classLoaderClass.getDeclaredField(
                "nativeLibraries");
        nativeLibrariesField.setAccessible(true);

        nameField = nativeLibraryClass.getDeclaredField("name");
        nameField.setAccessible(true);
    }

    private Class<?> findNativeLibraryClass() {
        for (final Class<?> declaredClass : classLoaderClass
                .getDeclaredClasses()) {
            // The nested class is matched by the end of its toString form, which holds its binary
            // name, such as ClassLoader$NativeLibrary.
            if (declaredClass.toString().endsWith("NativeLibrary")) {
                return declaredClass;
            }
        }

        return null;
    }

    @Override
    public Optional<String> getLibraryPath(String libraryName) {
        try {
            final Vector<?> nativeLibraries = (Vector<?>) nativeLibrariesField
                    .get(Thread.currentThread().getContextClassLoader());
            // mapLibraryName turns a bare name into the platform file name, e.g. foo becomes
            // libfoo.so on Linux or foo.dll on Windows, so the suffix test can match full paths.
            libraryName = System.mapLibraryName(libraryName);

            for (final Object nativeLibrary : nativeLibraries) {
                final String libName = (String) nameField.get(nativeLibrary);
                if (libName.endsWith(libraryName)) {
                    return Optional.of(libName);
                }
            }
        } catch (IllegalAccessException e) {
            log.error("Nieobsługiwana wersja JVM", e);
        }

        return Optional.empty();
    }
}
