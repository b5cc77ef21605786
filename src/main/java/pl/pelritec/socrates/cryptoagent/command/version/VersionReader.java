package pl.pelritec.socrates.cryptoagent.command.version;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Reads the application version from the manifest of the jar holding the main class.
 */
public class VersionReader {

    /**
     * @return the Implementation-Version of the main class's jar manifest, or null when the class
     *         is not loaded from a jar or the manifest has no version
     */
    public String getVersion(Class<?> mainClass) {
        String className = mainClass.getName();
        URL classFile = mainClass.getResource(className.substring(className.lastIndexOf('.') + 1) + ".class");
        if (classFile == null) {
            return null;
        }
        try {
            URLConnection connection = classFile.openConnection();
            if (!(connection instanceof JarURLConnection)) {
                return null;
            }
            connection.setUseCaches(false);
            Manifest manifest = ((JarURLConnection) connection).getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (IOException e) {
            return null;
        }
    }
}
