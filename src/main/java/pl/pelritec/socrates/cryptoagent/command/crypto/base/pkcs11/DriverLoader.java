/*
 * Loads PKCS#11 driver libraries at construction and keeps those that PKCS11Connector accepts, so
 * that later calls can map a card type and certificate type to a driver path. The constructor
 * loads the wrapper library first. It then loads candidate drivers, chosen by whether a marker
 * class is on the classpath, and then vendor drivers from fixed Windows directories or fixed
 * /usr/local/lib files on macOS, recording each name it tried. registerDrivers connects the
 * recorded names and keeps the working ones in driverPaths. getCardType maps a token model to a
 * CardType, and getDriver turns that type and a CertificateType into a stored path or fails.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.LibraryLocator;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.exception.UnsupportedCardException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.library.LibraryPaths;

/**
 * Klasa ładująca sterowniki PKCS11.
 */
@Singleton
public class DriverLoader {

    /*
	 * Partial models of loaded cards
	 */
	private static final String CERTUM_3_MODEL_PREFIX = "cryptoCertum 3";
	/**
	 * These prefixes are compared with startsWith against the token model in getCardType.
	 */
	private static final String COSMO_MODEL_PREFIX = "Cosmo v";
	private static final String ID_PRIME_MODEL_PREFIX = "ID Prime .NET";
	private static final String SIMPLYSIGN_MODEL_PREFIX = "SimplySign";

	/*
	 * Drivers
	 */
	private static final String CERTUM3_RGKP_DRIVER = "cryptoCertum3PKCS_rgkp";
	/**
	 * These are library base names. loadLibrary and connectToPKCS11Module receive them bare, while
	 * directory loads append .dll. The 64 variants are chosen whenever isX86Windows is false.
	 */
	private static final String CERTUM3_DRIVER = "cryptoCertum3PKCS";
	public static final String DRIVER_NAME_GRAPHYTE = "Graphitep11";
	public static final String DRIVER_NAME_GRAPHYTE_64 = "Graphitep1164";
	private static final String ASEPKCS_DRIVER = "asepkcs";
	private static final String CRYPTO_CLOUD_DRIVER = "cryptoCloudPKCS";
	private static final String SIMPLYSIGN_DRIVER = "SimplySignPKCS";
	private static final String SIMPLYSIGN_DRIVER_ALT = "SimplySignPKCS";
	private static final String CRYPTO3_DRIVER = "crypto3PKCS";
	private static final String IDPRIME_DRIVER = "IDPrimePKCS11";
	private static final String IDPRIME_DRIVER_64 = "IDPrimePKCS1164";
	private static final String OBERTHUR_DRIVER = "OCSCryptoki";
	public static final String DRIVER_NAME_CRYPTOCARD = "CCPkiP11";
	public static final String DRIVER_NAME_CRYPTOCARD_64 = "CCP1164";
	private static final String ENIGMA_DRIVER = "enigmap11";
	private static final String ENIGMA_DRIVER_64 = "enigmap11-x64";
	private static final String CM_DRIVER = "cmP11";
	private static final String CM_DRIVER_64 = "cmP1164";
    private static final String PKCS11_WRAPPER_LIBRARY = "pkcs11wrapper";

    // Katalogi sterowników w systemie Windows
    private static final String GEMALTO_DIR = "c:\\Program Files (x86)\\Gemalto\\IDGo 800 PKCS#11\\";
	/**
	 * Each directory ends with a backslash because loadDriverFrom appends the file name directly,
	 * e.g. SYSTEM32_DIR with cmP11 gives c:\Windows\System32\cmP11.dll.
	 */
	private static final String OBERTHUR_DIR_X86 = "c:\\Program Files (x86)\\Oberthur Technologies\\AWP\\DLLs\\";
	private static final String OBERTHUR_DIR = "c:\\Program Files\\Oberthur Technologies\\AWP\\DLLs\\";
	private static final String CRYPTOCARD_DIR_X86 = "c:\\Program Files (x86)\\CryptoTech\\CryptoCard\\";
	private static final String CRYPTOCARD_DIR = "c:\\Program Files\\CryptoTech\\CryptoCard\\";
	private static final String ENCARD_DIR_X86 = "c:\\Program Files (x86)\\ENCARD\\";
	private static final String ENCARD_DIR = "c:\\Program Files\\ENCARD\\";
	private static final String SYSTEM32_DIR = "c:\\Windows\\System32\\";
	private static final String KIR_DIR_X86 = "c:\\Program Files (x86)\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator\\";
	private static final String KIR_DIR = "c:\\Program Files\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator\\";
	private static final String SYSTEM32_DIR_ALT = SYSTEM32_DIR;
	private static final String SYSWOW64_DIR = "c:\\Windows\\SysWOW64\\";

	private final Logger log = LoggerFactory.getLogger(DriverLoader.class);
	
	// lista bibliotek sterowników, które próbowano załadować
	private final List<String> attemptedDrivers = new ArrayList<>();
	// lista ścieżek do zarejestrowanych sterowników
	private final Map<String, String> driverPaths = new HashMap<>();
	
	/**
	 * registerDrivers must follow loadAll because it walks the names that loadAll recorded in
	 * attemptedDrivers; all native loading happens here, before any getDriver call.
	 */
	@Inject
	public DriverLoader() {
		log.debug("Library path: {}", System.getProperty("java.library.path"));
		
		loadAll();
		registerDrivers();
	}
	
	private void loadAll() {
		loadPkcs11Wrapper();
		loadCandidateDrivers();
		loadVendorDrivers();
	}

	private void loadPkcs11Wrapper() {
		// ładowanie zależności dla sterowników
		try {
			log.trace("Ładowanie sterownika: {}", PKCS11_WRAPPER_LIBRARY);
			System.loadLibrary(PKCS11_WRAPPER_LIBRARY);
		} catch (Exception | UnsatisfiedLinkError e) {
			log.error("Nie udało się załadować obsługi kart PKCS #11", e);
		}
	}

	private void loadCandidateDrivers() {
		for (String driver : candidateDriverNames())
			loadDriver(driver);
	}

	/*
	 * Lista bibliotek sterownika dla Certum
	 */
	private List<String> candidateDriverNames() {
		List<String> drivers = new ArrayList<>();
		// With the marker class present, only CERTUM3_RGKP_DRIVER is tried; without it,
		// CRYPTO3_DRIVER and CERTUM3_DRIVER are. A V_3_0 card with a qualified certificate can
		// therefore get a path from getDriver only in the first case, and one with a non-qualified
		// certificate only in the second.
		if (hasQualifiedFeature())
			drivers.add(CERTUM3_RGKP_DRIVER);
		else {
			drivers.add(CRYPTO3_DRIVER);
			drivers.add(CERTUM3_DRIVER);
		}
		
		return drivers;
	}
	
	private void loadDriver(String driver) {
		loadDriverFrom(driver, null);
	}
	
	/*
	 * Jeśli dir = blank, to plik ładowany jest po nazwie
	 */
	private void loadDriverFrom(String driver, String dir) {
		// The name is recorded before loading, so registerDrivers also tries drivers whose load
		// failed here, and its own fallback search may still find them.
		attemptedDrivers.add(driver);
		
		try {
			log.trace("Ładowanie sterownika: {}", driver);
			// A blank dir means loadLibrary, which searches java.library.path by bare name;
			// otherwise System.load needs a file path, built as dir + name + .dll.
			if (StringUtils.isBlank(dir))
				System.loadLibrary(driver);
			else
				System.load(dir + driver + ".dll");
		} catch (Exception | UnsatisfiedLinkError e) {
			log.warn("Nie udało się pobrać sterownika " + driver);
			log.trace("Nie udało się pobrać sterownika " + driver, e);
		}
	}
	
	/**
	 * Like loadDriverFrom, but the load error reaches the caller. Each attempt records the name,
	 * so a retried driver appears twice in attemptedDrivers and is registered twice under one key.
	 */
	private void loadDriverStrict(String driver, String dir) {
		attemptedDrivers.add(driver);
		
		log.trace("Ładowanie sterownika: {}", driver);
		if (StringUtils.isBlank(dir))
			System.loadLibrary(driver);
		else
			System.load(dir + driver + ".dll");
	}
	
	private void loadVendorDrivers() {
		loadGemaltoDriver();
		loadOberthurDriver();
		loadCryptoCardDriver();
		loadEncardDriver();
		loadCmDriver();
		loadSimplySignDriver();
		loadKirDriver();
		loadAsepDriver();
	}

	private void loadKirDriver() {
        // The first try always uses KIR_DIR. On failure, the retry uses KIR_DIR when is64Bit is
        // false and KIR_DIR_X86 when it is true.
        final String filename = isX86Windows() ? DRIVER_NAME_GRAPHYTE : DRIVER_NAME_GRAPHYTE_64;
        final String path = KIR_DIR;

		try {
			loadDriverStrict(filename, path);
		} catch (Exception | UnsatisfiedLinkError e) {
			log.warn("Nie udało się pobrać sterownika " + path + "\\" + filename);
			log.trace("Nie udało się pobrać sterownika " + path + "\\" + filename, e);

			loadDriverFrom(filename, 
					!is64Bit() ? KIR_DIR : KIR_DIR_X86);
		}
	}

	private void loadAsepDriver() {
		// SYSWOW64_DIR is used only when an x86 JVM runs on 64-bit Windows; any other combination
		// uses SYSTEM32_DIR.
		String dir =
				isX86Windows() && is64Bit()
					? SYSWOW64_DIR
					: SYSTEM32_DIR;
		
		loadDriverFrom(ASEPKCS_DRIVER, dir);
	}

	private void loadGemaltoDriver() {
		String driver = isX86Windows() ? IDPRIME_DRIVER : IDPRIME_DRIVER_64;
		String dir = GEMALTO_DIR;
		
		loadDriverFrom(driver, dir);
	}

	private void loadOberthurDriver() {
		String driver = OBERTHUR_DRIVER;
		String dir =
				isX86Windows()
					? OBERTHUR_DIR_X86
					: OBERTHUR_DIR;
		
		loadDriverFrom(driver, dir);
	}

	private void loadCryptoCardDriver() {
        final String driver = isX86Windows() ? DRIVER_NAME_CRYPTOCARD : DRIVER_NAME_CRYPTOCARD_64;
        final String dir = isX86Windows() ? CRYPTOCARD_DIR_X86 : CRYPTOCARD_DIR;

		loadDriverFrom(driver, dir);
	}

	private void loadEncardDriver() {
		String driver =
				isX86Windows() 
					? ENIGMA_DRIVER 
					: ENIGMA_DRIVER_64;
		String dir = 
				isX86Windows()
					? ENCARD_DIR_X86
					: ENCARD_DIR;
		
		loadDriverFrom(driver, dir);
	}

	private void loadCmDriver() {
		String driver =
				isX86Windows()
					? CM_DRIVER
					: CM_DRIVER_64;
		String dir = SYSTEM32_DIR_ALT;
		
		loadDriverFrom(driver, dir);
	}

	private void loadSimplySignDriver() {
		// The first file is tried, and the second only when the first fails to link. Unlike
		// loadDriverFrom, a name is recorded only after its load succeeds, which tells
		// pickByCardType which driver to use for SIMPLY_SIGN.
		if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC) {
			try {
				// try simply sign
				try {
					System.load("/usr/local/lib/libSimplySignPKCS.dylib");
					attemptedDrivers.add(SIMPLYSIGN_DRIVER);
				} catch (UnsatisfiedLinkError e) {
					// try cryptocloud simply API
					System.load("/usr/local/lib/libcryptoCloudPKCS.dylib");
					attemptedDrivers.add(CRYPTO_CLOUD_DRIVER);
				}
				
				log.info("Wczytano sterownik SimplySign dla OS X");
			} catch (final UnsatisfiedLinkError e) {
				log.warn("Nie udało się wczytać sterownika SimplySign dla OS X");
			} catch (Exception e) {
				log.warn("Nie udało się wczytać sterownika SimplySign dla OS X. Błąd: {}", e.getMessage());
				log.trace("", e);
			}
		} else if (SystemUtils.IS_OS_WINDOWS) {
			// On Windows the driver is loaded by bare name through java.library.path; other
			// systems load nothing here.
			loadDriver(SIMPLYSIGN_DRIVER);
		}
	}

    /**
     * Returns false on every non-Windows system, so there the 64 name variants and non-x86
     * directories are chosen; an os.arch of x86 gives true and amd64 gives false.
     */
    private boolean isX86Windows() {
        // istotne, czy używamy 32-bitowej wersji
        // aby wybrać odpowiednie sterowniki
        // do dodawania ścieżek
        // zgodnych z postfiksem _64 (np. IDPrimePKCS1164)
		return SystemUtils.IS_OS_WINDOWS
				&& SystemUtils.OS_ARCH.contains("x86");
	}
	
	/**
	 * Connects each recorded name and stores a name-to-path entry in driverPaths.
	 * DRIVER_NAME_CRYPTOCARD is connected from its .dll file under the home returned by
	 * Pkcs11DriverLocator. On Windows, other names go to the connector bare and are stored as
	 * their own path. Elsewhere, the path comes from LibraryPaths or else LibraryLocator, and a
	 * name with no path is skipped.
	 */
	private void registerDrivers() {
		driverPaths.clear();
		for (String listed : attemptedDrivers)
			try {
				if (listed.equalsIgnoreCase(DRIVER_NAME_CRYPTOCARD)) {
					File sub = pl.pelritec.procertum.entry.Pkcs11DriverLocator.getCryptoCardSuiteHome();
					String path = new File(sub, DRIVER_NAME_CRYPTOCARD + ".dll").getAbsolutePath();

					PKCS11Connector.connectToPKCS11Module(path);
					driverPaths.put(listed, path);

					log.info("Załadowano sterownik " + path + listed + " z katalogu: " + path);
				} else {
					if (SystemUtils.IS_OS_WINDOWS) {
						PKCS11Connector.connectToPKCS11Module(listed);
						driverPaths.put(listed, listed);
					} else {
						// orElseGet calls LibraryLocator only when LibraryPaths has no path, which
						// is also the case when the reflective locator could not be built.
						String path = LibraryPaths.getLibraryPath(listed).map(File::toString).orElseGet(() -> LibraryLocator.findLibraryPathByName(listed));
						if (path == null) {
							log.info("Nie znaleziono sterownika dla {}", listed);
							continue;
						}
						
						PKCS11Connector.connectToPKCS11Module(path);
						driverPaths.put(listed, path);
						log.info("Odnaleziono sterownik {} w ścieżce: {}", listed, path);
						log.info("Załadowano sterownik: {}", path);
					}

					log.info("Załadowano sterownik: {}", listed);
				}
			} catch (Exception | UnsatisfiedLinkError e) {
				log.warn("Nie udało się załadować z systemu sterownika: {}. Przyczyna wystąpienia błędu: {}", listed, e.getMessage());
				log.trace("", e);

				log.info("Szukanie sterownika {} w java.library.path", listed);
				String path = LibraryLocator.findLibraryPathByName(listed);
				if (path != null) {
					try {
						log.info("Odnaleziono sterownik {} w ścieżce: {}", listed, path);
						PKCS11Connector.connectToPKCS11Module(path);
						driverPaths.put(listed, path);
						log.info("Załadowano sterownik: {}", path);
					} catch (Exception | UnsatisfiedLinkError e2) {
						log.warn("Nie udało się załadować sterownika: {}. Przyczyna wystąpienia błędu: {}", listed, e2.getMessage());
						log.trace("", e2);
					}
				} else
					log.info("Nie odnaleziono sterownika {} w java.library.path", listed);
			}
		
		log.debug("Załadowano następujące sterowniki: {}", driverPaths);
	}
	
	/**
	 * Both arguments must be non-null. The method throws IllegalStateException when the chosen
	 * name never registered, e.g. a GEMALTO card on 64-bit Windows needs IDPRIME_DRIVER_64 in
	 * driverPaths.
	 */
	public String getDriver(CardType type, CertificateType cert) {
		Objects.requireNonNull(type);
		Objects.requireNonNull(cert);
		
		String driver = pickByCardType(type, cert);
		if (driverPaths.containsKey(driver))
			return driverPaths.get(driver);
		else
			throw new IllegalStateException("Sterownik nie został odnaleziony w systemie użytkownika: " + driver);
	}
	
	private String pickByCardType(CardType type, CertificateType cert) {
		switch (type) {
			case V_3_0:
				return pickByCertificateType(cert, CERTUM3_RGKP_DRIVER, CRYPTO3_DRIVER);
			case GEMALTO:
				return isX86Windows() ? IDPRIME_DRIVER : IDPRIME_DRIVER_64;
			case OBERTHUR:
				return OBERTHUR_DRIVER;
			case SIMPLY_SIGN:
				if (SystemUtils.IS_OS_WINDOWS) {
					return SIMPLYSIGN_DRIVER;
				} else {
					// Off Windows, this uses whichever macOS driver loadSimplySignDriver recorded;
					// when neither loaded, CRYPTO_CLOUD_DRIVER is returned and getDriver then
					// fails for it.
					return attemptedDrivers.contains(SIMPLYSIGN_DRIVER) ? SIMPLYSIGN_DRIVER : CRYPTO_CLOUD_DRIVER;
				}
		}
		
		// Any CardType not handled by the switch reaches this throw.
		throw new IllegalArgumentException("Nieobsługiwany format karty CertumCardType=" + type + ", CertificateType=" + cert);
	}

	private String pickByCertificateType(CertificateType cert, String qualified, String nonQualified) {
		switch (cert) {
			case qualified:
				return qualified;
			case nonQualified:
				return nonQualified;
		}
		
		throw new IllegalArgumentException("Nieobsługiwany typ certyfikatu: " + cert);
	}
	
	/**
	 * Returns the registered paths rather than the names, in HashMap order, as a new array on each
	 * call.
	 */
	public String[] getLoadedDrivers() {
		Collection<String> values = driverPaths.values();
		return values.toArray(new String[values.size()]);
	}
	
	/*
	 * Gets card model
	 */
	public CardType getCardType(TokenInfo info) throws UnsupportedCardException {
		// The checks run in order and the first matching prefix wins, e.g. a model of Cosmo v8
		// gives OBERTHUR; a model that matches no prefix is logged and raises
		// UnsupportedCardException.
		String model = info.getModel();
		if (model.startsWith(COSMO_MODEL_PREFIX))
			return CardType.OBERTHUR;
		else if (model.startsWith(ID_PRIME_MODEL_PREFIX))
			return CardType.GEMALTO;
		else if (model.startsWith(CERTUM_3_MODEL_PREFIX))
			return CardType.V_3_0;
		else if (model.startsWith(SIMPLYSIGN_MODEL_PREFIX))
			return CardType.SIMPLY_SIGN;
		else {
			log.error("Nieobsługiwany typ karty: Model={}, ManufacturerID={}", model, info.getManufacturerID());
			throw new UnsupportedCardException("Nieobsługiwany typ karty: Model=" + model + ", ManufacturerID=" + info.getManufacturerID());
		}
	}
	
	/*
	 * Checks whether the QualifiedDriversFeature marker class is on the classpath
	 */
	private boolean hasQualifiedFeature() {
		// Class.forName loads and initialises the class; LinkageError is caught too, so a marker
		// class that fails to link counts as absent.
		try {
			Class.forName("pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.QualifiedDriversFeature");
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

    /*
	 * Checks whether the operating system is 64-bit
	 */
	private boolean is64Bit() {
		// On Windows, a system counts as 64-bit when the ProgramFiles(x86) variable exists, which
		// it does on 64-bit Windows even under a 32-bit JVM. Elsewhere, an os.arch containing 64,
		// such as amd64 or aarch64, counts as 64-bit.
		final boolean is64bit;
		if (System.getProperty("os.name").contains("Windows"))
			is64bit = (System.getenv("ProgramFiles(x86)") != null);
		else
			is64bit = (System.getProperty("os.arch").indexOf("64") != -1);
		
		return is64bit;
	}

}
