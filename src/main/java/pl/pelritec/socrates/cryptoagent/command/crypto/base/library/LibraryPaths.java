package pl.pelritec.socrates.cryptoagent.command.crypto.base.library;

import java.io.File;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fasada dla mechanizmów zwracających ścieżki do bibliotek natywnych.
 */
public final class LibraryPaths {

    private static final Logger LOG = LoggerFactory.getLogger(LibraryPaths.class);

    /**
     * Resolved once at class initialisation. If reflection fails, every lookup returns empty for
     * the life of the JVM.
     */
    private static final Optional<LibraryPathLocator> locator = createLocator();

    private LibraryPaths() {
    }

    private static Optional<LibraryPathLocator> createLocator() {
        try {
            return Optional.of(new OracleJvm());
        } catch (Exception e) {
           Properties sysProperties = System.getProperties();

           LOG.error("Nie można odczytać mechanizmów JVM: "
                        + sysProperties.getProperty("java.vendor")
                        + " "
                        + sysProperties.getProperty("java.version"),
                   e);
        }

       return Optional.empty();
    }

    /**
     * Zwraca ścieżkę do danej biblioteki, gdy tylko ta została wcześniej
     * załadowana przez System.loadLibrary(String).
     *
     * @param libraryName nazwa ładowanej biblioteki.
     * @return {@link Optional} ze ścieżką do biblioteki lub bez niej, nigdy null.
     */
    public static Optional<File> getLibraryPath(String libraryName) {
        if (!locator.isPresent()) {
            return Optional.empty();
        }

        final Optional<String> path = locator.get().getLibraryPath(libraryName);
        if (path.isPresent()) {
            return Optional.of(new File(path.get()));
        }

        return Optional.empty();
    }
}
