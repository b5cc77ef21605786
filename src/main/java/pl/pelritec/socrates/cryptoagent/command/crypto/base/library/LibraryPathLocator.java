package pl.pelritec.socrates.cryptoagent.command.crypto.base.library;

import java.util.Optional;

/**
 * Interfejs wystawiający operację pozwalającą na uzyskanie ścieżki do danej
 * biblioteki na aktualnej implementacji JVM.
 */
interface LibraryPathLocator {

    /**
     * Zwraca ścieżkę do danej biblioteki, gdy tylko ta została wcześniej
     * załadowana przez System.loadLibrary(String).
     *
     * @param libraryName nazwa ładowanej biblioteki.
     * @return {@link Optional} ze ścieżką do biblioteki lub bez niej, nigdy null.
     */
    Optional<String> getLibraryPath(String libraryName);
}
