/*
 * Opens files and web addresses with whatever the operating system offers, taking one branch per
 * platform. On Windows the file is copied into the temp directory, Base64-decoded first when its
 * bytes look like Base64, and the copy is opened through java.awt.Desktop, or the original is
 * passed to rundll32 when Desktop is unsupported. On Linux the first viewer or browser that
 * `which` finds is launched. On macOS com.apple.eio.FileManager.openURL is called by reflection.
 * Any other system gets a RuntimeException. printSystemProperties logs every JVM property, sorted.
 */
package pl.pelritec.desktop;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.xml.XmlDetector;

/**
 * System Utilities.
 */
public class DesktopLauncher {

    private static final Logger              logger  = LoggerFactory.getLogger(DesktopLauncher.class);
    /**
     * Supplies the texts of the IOExceptions thrown when no Linux viewer or browser is found.
     */
    private static final ResourceBundle      bundle  = ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");

    /**
     * True whenever the system property "browser" is set at class load; it is public and
     * non-final, so other code can overwrite it.
     */
    public static boolean                    IS_APPLET       = (System.getProperty("browser") != null);
    /**
     * Exact string comparison against the JVM vendor name, computed once at class load.
     */
    public static boolean                    IS_JAVA_VENDOR_IBM = SystemUtils.JAVA_VENDOR.equals("IBM Corporation");
    /**
     * Show a document in an appropriate viewer in a new process.
     * @param file   the document (must exist)
     * @throws java.io.IOException if an error occurs
     */
    public static void showFile(File file) throws IOException {
        // Delegates without waiting for the viewer to exit.
        showFile(file, false);
    }

    /**
     * Show a document in an appropriate viewer in a new process.
     * @param file        the file (must exist)
     * @param waitForExit true if to wait for the viewer process to terminate
     * @throws java.io.IOException if an error occurs
     */
    public static void showFile(File file, boolean waitForExit) throws IOException {
        // The SystemUtils flags are tested in this order, and only the first one that matches is
        // used.
        if (SystemUtils.IS_OS_WINDOWS) {

            openOnWindows(file, waitForExit);

        } else if (SystemUtils.IS_OS_LINUX) {
            // Array order is priority: xdg-open is tried first and konqueror last.
            String[] common_viewers = { "xdg-open", "gnome-open", "kde-open", "konqueror"};

            String viewer = null;
            // The loop also stops as soon as viewer is set, so only the first available candidate
            // is kept.
            for (int i = 0; i < common_viewers.length && viewer == null; i++) {
                try {
                    String[] whichViewer = {"which", common_viewers[i]};

                    Process p = Runtime.getRuntime().exec(whichViewer);
                    // An exit status of 0 from `which` means the program was found; any exception
                    // from exec or waitFor is swallowed and the next candidate is tried.
                    if (p.waitFor() == 0) {
                        viewer = common_viewers[i];
                    }
                } catch (Exception ignore) {
                }
            }

            if (viewer == null)
                throw new IOException(bundle.getString("SystemUtils.couldNotFindViewer"));

            logger.debug("Wykonywanie polecenia: " + viewer + " " + file.toString());
            // The array form of exec keeps a path containing spaces as a single argument.
            Process process = Runtime.getRuntime().exec(new String[]{viewer, file.toString()});
            // waitForExit is honoured on this branch and on the rundll32 path; the macOS branch
            // ignores it.
            if (waitForExit) {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    // An interrupt is only logged, so the method still returns normally.
                    logger.warn("", e);
                }
            }
        } else if (SystemUtils.IS_OS_MAC) {

            try {
                // Looking the class up by name means this code loads on JVMs where that class does
                // not exist.
                Class<?> fileManager = Class.forName("com.apple.eio.FileManager");
                Method openURL = fileManager.getDeclaredMethod("openURL",
                        new Class[]{String.class});

                // openURL is static, so the invoke target is null; any failure is only logged, and
                // the caller sees no exception.
                openURL.invoke(null, new Object[]{file.toURL().toString()});

            } catch (Exception e) {
                logger.error("Blad podczas otwierania pliku "+ file, e);
            }
        } else {
            throw new RuntimeException("Unsupported operation system: " + SystemUtils.OS_NAME);
        }
    }

    private static void openOnWindows(File file, boolean waitForExit) throws IOException {
        // desktop is null when unsupported and is only dereferenced in the branch that checks
        // support again.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        // The whole file is read into memory before a copy is written.
        byte[] readFile = FileUtils.readFileToByteArray(file);
        String pathToFile = null;
        // isArrayByteBase64 accepts any content made only of Base64-alphabet and whitespace bytes,
        // so a plain text file such as "abcd" is also decoded before opening.
        if (Base64.isArrayByteBase64(readFile)) {
            pathToFile = writeDecodedToTempPath(readFile, file.getName());
        } else {
            pathToFile = writeToTempPath(readFile, file.getName());
        }

        // Desktop.open returns without waiting, so waitForExit has an effect only on the rundll32
        // path.
        if (Desktop.isDesktopSupported()) {
            desktop.open(new File(pathToFile));
        } else {
            // This path receives the original file, not the temp copy written above.
            openWithShellExec(file, waitForExit);
        }
    }

    private static void openWithShellExec(File file, boolean waitForExit) throws IOException {
        // The path is passed as its own array element, so spaces in it are not split into separate
        // arguments.
        String[] commands = {"rundll32", "SHELL32.DLL,ShellExec_RunDLL", file.getAbsolutePath()};
        Process process = Runtime.getRuntime().exec(commands);
        if (waitForExit) {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                logger.warn("", e);
            }
        }
    }

    private static String writeDecodedToTempPath(byte[] readFile, String name) throws IOException {
        // The bytes are decoded before writing, so the temp file holds the decoded content.
        File tempDir = writeDateToTempDir(name, Base64.decodeBase64(readFile));
        return tempDir.getAbsolutePath();
    }

    /**
     * Saves a file under temp directory. Helper for proper file opening.
     */
    private static String writeToTempPath(byte[] readFile, String name) throws IOException {
        File tempDir = writeDateToTempDir(name, readFile);
        return tempDir.getAbsolutePath();
    }

    /**
     * Picks an extension by content: bytes starting with "%PDF-" add ".pdf", otherwise XML
     * detected by XmlDetector adds ".xml", and anything else keeps the name unchanged; for example
     * name "doc" with PDF bytes becomes "doc.pdf". The name is appended to java.io.tmpdir and the
     * returned file is written there, replacing any existing one.
     */
    public static File writeDateToTempDir(String name, byte[] readFile) throws IOException {
        StringBuilder fileName = new StringBuilder(name);
        // Only the prefix matters here; the bytes are turned into a String with the platform
        // default charset.
        if(new String(readFile).startsWith("%PDF-")){
            fileName.append(".pdf");
        } else if (XmlDetector.isXML( new ByteArrayInputStream(readFile))) {
            fileName.append(".xml");
        }

        File tempDir = new File(System.getProperty("java.io.tmpdir").concat(fileName.toString()));
        FileUtils.writeByteArrayToFile(tempDir, readFile);
        return tempDir;
    }

    /**
     * Show a URL in a browser in a new process.
     * @param url   a Web page (must exist)
     * @throws IOException if an error occurs
     */
    public static void launchBrowser(URL url) throws IOException {

        if (SystemUtils.IS_OS_WINDOWS) {

            // The URL is quoted and handed to url.dll's FileProtocolHandler; the process is not
            // awaited.
            String cmd = "rundll32 url.dll,FileProtocolHandler \""+ (url.toString()) +"\"";
            Runtime.getRuntime().exec(cmd);

        } else if (SystemUtils.IS_OS_LINUX) {

            // Array order is priority: firefox is tried first.
            String [] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
            String browserToOpen = null;

            // Only InterruptedException is caught, so an IOException from exec reaches the caller,
            // unlike the lenient viewer search in showFile.
            for (int i=0;i<browsers.length && browserToOpen==null;i++)
                try{

                    if(Runtime.getRuntime().exec(new String[]{"which", browsers[i]}).waitFor() == 0)
                        browserToOpen = browsers[i];

                } catch (InterruptedException ignore){

                }

            if(browserToOpen == null)
                throw new IOException(bundle.getString("SystemUtils.couldNotFindWebBrowser"));

            // The browser is started without waiting for it to exit.
            Runtime.getRuntime().exec(new String[]{browserToOpen, url.toString()});

        } else if (SystemUtils.IS_OS_MAC) {

            try {
                Class<?> fileManager = Class.forName("com.apple.eio.FileManager");
                Method openURL = fileManager.getDeclaredMethod("openURL",
                        new Class[]{String.class});

                openURL.invoke(null, new Object[]{url.toString()});

            } catch (Exception e) {
                logger.error("Blad podczas otwierania strony "+ url, e);
            }

        } else {
            throw new RuntimeException("Unsupported operation system: " + SystemUtils.OS_NAME);
        }
    }

    public static void printSystemProperties() {

        logger.info("System properties:");

        Properties props = System.getProperties();

        Enumeration<?> phases = props.propertyNames();
        // The TreeSet orders the "key=value" strings alphabetically, which in effect orders them
        // by key.
        Set<String> sorted = new TreeSet<String>();
        while (phases.hasMoreElements()) {
            String key = (String) phases.nextElement();
            String val = (String) props.get(key);
            sorted.add(key+"="+val);
        }
        for (String property : sorted) logger.info(property);
    }
}
