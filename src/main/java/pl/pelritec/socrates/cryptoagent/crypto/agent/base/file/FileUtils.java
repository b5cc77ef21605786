/*
 * Makes sure a directory path exists, creating any missing parents, and returns the same File so
 * calls can be chained.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base.file;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtils {
    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {
    }

    public static File createDirectory(File file) {
        if (!file.exists()) {
            LOG.debug("Tworzenie katalogu: {}", file);
            // Failure never throws and is only logged at debug level. An existing path is returned
            // untouched even if it is a regular file.
            if (file.mkdirs()) {
                LOG.debug("Utworzono katalog: {}", file);
            } else {
                LOG.debug("Nie wszystkie katalogi ze ścieżki zostały utworzone: {}", file);
            }
        }
        return file;
    }
}
