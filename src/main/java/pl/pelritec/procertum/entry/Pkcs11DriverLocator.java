/*
 * Finds which PKCS#11 driver libraries can really be loaded on this machine. Each given name is
 * tried through the PKCS#11 wrapper's connector, and on failure by its full path found on
 * java.library.path; the names or paths that connect are returned. One driver name is handled
 * apart on Windows: it is resolved to a DLL inside an installation folder taken from the Windows
 * registry via reg query or, failing that, from a default folder under the program files
 * directory.
 */
package pl.pelritec.procertum.entry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.LibraryLocator;

/**
 * Klasa wyszukuje sterowniki PKCS#11 dostępne w systemie.
 */
public class Pkcs11DriverLocator {

    private static final Logger logger = LoggerFactory.getLogger(Pkcs11DriverLocator.class);

    /**
     * Metoda analizuje systemowe ścieżki.
     *
     * @param providers nazwy sterowników
     * @return odfiltrowane driver
     */
    public static List<String> getOnlyExistingDrivers(List<String> providers) {
        // Holds, in input order, the name or absolute path that connected for each driver; a
        // driver that fails every attempt is left out, so an empty list means none loaded.
        List<String> checkedProviders = new ArrayList<String>();
        for (String driverName : providers) {
            try {

                // On Windows this name is resolved only through the installation folder; if none
                // is found nothing is added and, since nothing throws, the library-path search
                // below is never tried.
                if (driverName.equalsIgnoreCase("CCPkiP11") && SystemUtils.IS_OS_WINDOWS) {

                    File ccProductFolder = getCryptoCardSuiteHome();
                    if (null != ccProductFolder) {
                        File ccPkiP11 = new File(ccProductFolder, "CCPkiP11.dll");
                        String ccPkiP11Path = ccPkiP11.getAbsolutePath();
                        // Connecting is the existence test: a missing or unloadable library
                        // throws, which sends control to the catch and its java.library.path
                        // search.
                        iaik.pkcs.pkcs11.wrapper.PKCS11Connector.connectToPKCS11Module(ccPkiP11Path);
                        checkedProviders.add(ccPkiP11Path);
                        logger.info("Odnaleziono sterownik " + driverName + " w ścieżce: " + ccPkiP11Path);
                    }

                } else {
                    iaik.pkcs.pkcs11.wrapper.PKCS11Connector.connectToPKCS11Module(driverName);
                    checkedProviders.add(driverName);
                    logger.info("Znaleziono w systemie sterownik: " + driverName);
                }

            } catch (Throwable e) {
                // Nie odnaleziono biblioteki w sciezkach systemowych
                if (logger.isDebugEnabled()) {
                    // Throwable is caught because native load failures surface as errors rather
                    // than exceptions; the stack trace is logged only at debug level.
                    logger.debug("Nie udało się wczytać z systemu sterownika: " + driverName, e);
                } else {
                    logger.info("Nie udało się wczytać z systemu sterownika: " + driverName);
                }
                logger.info("Szukanie sterownika " + driverName + " w java.library.path");


                // Second attempt by full path; a failure here is logged and the driver is skipped.
                String pkcs11driverPath = LibraryLocator.findLibraryPathByName(driverName);


                if (pkcs11driverPath != null) {
                    try {
                        logger.info("Odnaleziono sterownik " + driverName + " w ścieżce: " + pkcs11driverPath);
                        iaik.pkcs.pkcs11.wrapper.PKCS11Connector.connectToPKCS11Module(pkcs11driverPath);
                        checkedProviders.add(pkcs11driverPath);
                        logger.info("Załadowano sterownik: " + pkcs11driverPath);
                    } catch (Throwable error) {
                        logger.error("Błąd podczas ładowania sterownika: " + driverName, error);
                    }
                } else {
                    logger.info("Nie odnaleziono sterownika " + driverName + " w java.library.path");
                }


            }
        }
        return checkedProviders;
    }

    /**
     * Wyszukuje katalog instalacji CryptoCard Suite (rejestr systemu Windows, a następnie domyślna ścieżka).
     *
     * @return katalog instalacji lub null
     */
    public static File getCryptoCardSuiteHome() {

        //Na systemach innych niż Windows repozytorium rejestru nie istnieje

        if (!SystemUtils.IS_OS_WINDOWS) {
            // Outside Windows neither the registry nor the default folder applies, so there is no
            // folder.
            return null;
        }

        File ccProductFolder = null;

        try {
            //Odnalezienie plików CryptoCard Suite zainstalowanych na systemie
            //wykorzystuje zapytanie do rejestru
            String c = "CP852";
            String p = "reg query \"%s\" /v \"%s\"";
            String hklmFolder = "HKEY_LOCAL_MACHINE\\SOFTWARE\\CryptoTech\\CCSuite";
            String ccProductFolderRegKey = "ProductFolder";
            // Gives a command of the form reg query "<key>" /v "<value>", asking for one named
            // value under the machine-wide software key.
            String reg = String.format(p, hklmFolder, ccProductFolderRegKey);

            Process exec = Runtime.getRuntime().exec(reg);

            // Waits for the command to exit before reading its output; any text on stderr, such as
            // when the key is absent, becomes an IOException and lands in the catch, leaving the
            // folder null.
            exec.waitFor();

            String erred = IOUtils.toString(exec.getErrorStream(), c);

            if (StringUtils.isNotBlank(erred)) {
                throw new IOException(erred);
            }
            String eval = IOUtils.toString(exec.getInputStream(), c);


            // Odczytanie wyników zapytania do rejestru.

            LineIterator it = new LineIterator(new StringReader(eval));
            boolean registryKeyFound = false;
            String registryKeyLocationRow;
            String registryKeyLocation = null;
            // Skips output lines until one equals the queried key path exactly; the value line is
            // expected right after it.
            while (it.hasNext()) {
                registryKeyLocationRow = it.nextLine();
                if (registryKeyLocationRow.equals(hklmFolder)) {
                    registryKeyFound = true;
                    break;
                }
            }
            if (registryKeyFound) {
                if (it.hasNext()) {
                    registryKeyLocation = it.nextLine();
                    // Strips the value name and the type marker, so a row like "ProductFolder
                    // REG_SZ    C:\Dir" becomes C:\Dir after trimming.
                    registryKeyLocation = registryKeyLocation.replaceAll(ccProductFolderRegKey, "");
                    registryKeyLocation = registryKeyLocation.replaceAll("REG_SZ", "");
                    registryKeyLocation = registryKeyLocation.trim();
                    ccProductFolder = new File(registryKeyLocation);
                }
            }
        } catch (Exception e) {

            // Registry errors are swallowed and logged only at debug level, so the default folder
            // is still tried.
            if (logger.isDebugEnabled()) {
                logger.debug("Błąd podczas wyszukiwania instalacji oprogramowania CryptoCard Suite", e);
            }
        }
        if (ccProductFolder == null || !ccProductFolder.exists()) {
            logger.debug("Nie znaleziono w rejestrze informacji o instalacji oprogramowania CryptoCard Suite");
            logger.debug("Wyszukiwanie oprogramowania CryptoCard Suite w domyślnej ścieżce instalacji");

            // Fallback when the registry gave no folder or one that does not exist: a fixed
            // subfolder of the directory named by the PROGRAMFILES environment variable.
            File cryptoTech = AccessController.doPrivileged(
                    new PrivilegedAction<File>() {
                        public File getCryptoTechFolder() {
                            return new File(System.getenv("PROGRAMFILES"), "CryptoTech");
                        }

                        @Override
                        public File run() {
                            return getCryptoTechFolder();
                        }
                    });


            ccProductFolder = new File(cryptoTech, "CryptoCard");
        }
        // The result is non-null only when the chosen folder exists on disk.
        if (ccProductFolder != null && ccProductFolder.exists()) {
            logger.info("Odnaleziono oprogramowanie CryptoCard Suite zainstalowane w ścieżce: " + ccProductFolder);
        } else {
            logger.info("Nie odnaleziono oprogramowania CryptoCard Suite");
            ccProductFolder = null;
        }
        return ccProductFolder;

    }
}
