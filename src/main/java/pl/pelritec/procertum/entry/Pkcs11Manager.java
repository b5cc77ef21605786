/*
 * Drives one native PKCS#11 driver through the IAIK wrapper. It loads and initializes the module,
 * lists the slots that hold a token, and registers one IAIKPkcs11 JCA provider per slot in
 * java.security.Security. Public operations initialize lazily through ensureInitialized, get the
 * current slots from findSlots, then open sessions (optionally cached per Token) to find
 * certificates and keys, log in by PIN or PIN pad, set or change PIN and PUK codes, and generate,
 * import or delete keys and certificates. Many operations synchronize on Pkcs11Manager.class, so
 * work on every manager instance is serialized. deinitialize closes cached sessions, unregisters
 * the providers and finalizes the module. In single-instance mode getInstance shares one manager
 * per driver string and counts its users.
 */
package pl.pelritec.procertum.entry;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.utils.RFC2253NameParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.desktop.DesktopLauncher;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.keys.KeyPairUtils;

public class Pkcs11Manager {
    /**
     * Bundle for user-facing exception texts. Several keys are whole Polish sentences, so a
     * message and its key must change together; a missing key makes ResourceBundle.getString throw
     * MissingResourceException instead of the intended TokenException.
     */
    private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/Messages");
    private static final Logger log = LoggerFactory.getLogger(Pkcs11Manager.class);
    /**
     * Set by initialize and reset to null by deinitialize when the module is finalized; until
     * initialize runs, getModule returns null.
     */
    private Module module = null;
    /**
     * Slot-to-provider map filled by createProviders at initialization and by getOrCreateProvider
     * later, and emptied by removeProviders. Some methods read it with providers.get and others
     * through getOrCreateProvider, which also registers a provider for a slot that appeared after
     * initialization.
     */
    private Map<Slot, IAIKPkcs11> providers = new HashMap<>();
    private String driverName = null;
    /**
     * Defaultowa pozycja providera. Z niej korzysta przy rejestracji (-1 - dodanie na koniec listy)
     */
    protected static int defaultProviderPosition = DesktopLauncher.IS_JAVA_VENDOR_IBM ? -1 : 2;
    
    /**
     * Sentinel for selectedSlot: while it holds -1, findSlots keeps every slot with a token; any
     * other value restricts findSlots to the slot with that PKCS#11 slot ID.
     */
    public static long NO_SLOT_SELECTED = -1;
    /**
     * Read on every findSlots call, so a change made with setSelectedSlot applies to the next
     * operation. Providers already registered for other slots stay registered.
     */
    private long selectedSlot = NO_SLOT_SELECTED;
    /**
     * Built on the first createProvider call and reused afterwards. SLOT_ID is overwritten for
     * each new provider, so the object always carries the slot ID of the provider created last.
     */
    private Properties providerProperties = null;
    /**
     * Slot snapshot taken by initialize and used only by createProviders; every other operation
     * calls findSlots again to see cards inserted or removed since then.
     */
    private List<Slot> slots;
    /**
     * Managers keyed by the exact driver string passed to getInstance. Entries are added only in
     * single-instance mode and removed when deinitialize finalizes the module.
     */
    private static Map<String, Pkcs11Manager> instances = new HashMap<>();
    /**
     * Set only after the native module has initialized and before slots are listed;
     * ensureInitialized and deinitialize test it, and deinitialize clears it first so a later call
     * initializes again.
     */
    private boolean initialized = false;
    /**
     * Incremented once per getInstance call that returns this manager; deinitialize uses it to
     * decide whether other users still hold a shared manager.
     */
    private int useCount = 0;
    /**
     * Read from configuration in the constructor and changeable through setCacheSession. When
     * true, sessions stay open in the sessions map and releaseSession leaves them open.
     */
    private boolean cacheSession = false;
    /**
     * At most one cached session per Token; openSessionWithMode fills and replaces entries, and
     * deinitialize closes and clears them all.
     */
    private Map<Token, Session> sessions = new HashMap<>();

    /**
     * Okreslenie czy tworzyc wiele instancji, czy tylko jedna
     */
    private static boolean useSingleInstance = false;

    /**
     * Returns a manager for the driver without initializing it; the module loads on initialize or
     * on the first operation that calls ensureInitialized. Outside single-instance mode each call
     * builds a fresh manager, so two calls for the same driver give two managers that register
     * separate providers.
     */
    public synchronized static Pkcs11Manager getInstance(String pkcs11driver) {
        Pkcs11Manager instance = null;

        // True only in single-instance mode when a manager for this driver string already exists;
        // a key that differs in case or spacing counts as a new driver.
        boolean exist = false;

        if (useSingleInstance) {
            exist = instances.containsKey(pkcs11driver);
            instance = instances.get(pkcs11driver);
        }

        // A new manager is built either because sharing is off or because no shared manager exists
        // yet; the constructor rejects a null or blank driver with IllegalArgumentException.
        if (false == exist) {
            log.info("Tworzenie nowej instancji dla sterownika {}", pkcs11driver);
            instance = new Pkcs11Manager(pkcs11driver);
            if (useSingleInstance) {
                instances.put(pkcs11driver, instance);
            }
        } else {
            log.debug("Instancja dla sterownika {} jest ju\u017c utworzona", pkcs11driver);
        }

        // In single-instance mode useCount counts the users of the shared manager. Otherwise the
        // manager is always new, so its first increment gives 1.
        if (useSingleInstance) {
            instance.useCount++;
        } else {
            instance.useCount++;
        }

        return instance;
    }

    private  boolean isInitialized() {
        return initialized;
    }

    public Module getModule() {
        return module;
    }

    private Pkcs11Manager(String driverName) {
        // A blank driver is refused here because initialize passes the name to the module loader
        // and isSoftokenDriver calls toLowerCase on it.
        if (driverName == null || driverName.trim().equals(""))
            throw new IllegalArgumentException("driver is null or empty");

            this.driverName = driverName;
            // BooleanUtils.toBoolean accepts "true", "on" and "yes" in any case; any other value,
            // including an absent property with its "false" default, turns caching off.
            cacheSession = BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.pkcs11.cacheSession", "false"));
    }

    /**
     * Locks both the instance and the class, so initialization never runs beside another manager's
     * search or teardown. On success the module is loaded, slots with a token are listed and a
     * provider is registered for each of them.
     */
    public synchronized void initialize() throws PKCS11Exception, IOException {
        synchronized (Pkcs11Manager.class) {
            log.info("Inicjalizacja dla sterownika: {}", driverName);

            log.debug("Tworzenie obiektu Module");
            Properties props = new Properties();
            // PKCS11_NATIVE_MODULE names the native library to load; MODULE_ALREADY_INITIALIZED
            // set to "ignore" lets the wrapper reuse a module that another manager or provider
            // already initialized.
            props.put("PKCS11_NATIVE_MODULE", driverName);
            props.put("MODULE_ALREADY_INITIALIZED", "ignore");
            // Driver names starting with softokn3 get extra initialization parameters pointing at
            // a database directory read from configuration, formatted with empty certificate and
            // key prefixes.
            if (isSoftokenDriver(driverName)) {
                String path = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.pkcs11.mozilla.store", "c:/firefox-certstore");
                props.put("MODULE_INITIALIZATION_PARAMETERS", String.format("configdir='%s' certPrefix='' keyPrefix='' secmod='secmod.db'", path));
            }

            module = IAIKPkcs11.getModule(props);

            try {
                log.debug("Inicjalizacja modu\u0142u PKCS#11");
                // A PKCS11Exception with CKR_CRYPTOKI_ALREADY_INITIALIZED is accepted, because
                // another manager in the same process may share the native module.
                module.initialize(null);
                log.debug("Inicjalizacja modu\u0142u PKCS#11 zako\u0144czona");
            } catch (PKCS11Exception ex) {
                // Any other error code propagates and initialized stays false, so the next call to
                // ensureInitialized tries the whole sequence again.
                if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                    throw ex;
                }
            }

            // Must be set before findSlots, since findSlots calls ensureInitialized, which would
            // otherwise call initialize again from inside itself.
            initialized = true;

            // Providers are created only for slots holding a token at this moment; slots that show
            // up later get one through getOrCreateProvider.
            slots = findSlots();
            createProviders();
        }
    }

    private boolean isSoftokenDriver(String driverName1) {
        // Case-insensitive prefix test on the whole string: "softokn3.dll" and "SOFTOKN3" match,
        // while a path such as "lib/softokn3.so" does not because it starts with the directory.
        return driverName1.toLowerCase().startsWith("softokn3");
    }

    private synchronized void createProviders() {
        // Registers a provider per listed slot; each createProvider call also inserts the provider
        // into java.security.Security, so the order of this loop decides the order of
        // registration.
        log.debug("Inicjalizacja provider\u00f3w dla wszystkich znalezionych slot\u00f3w");
        for (Slot s : slots) {
            IAIKPkcs11 provider = createProvider(s);
            providers.put(s, provider);
        }
        log.debug("Inicjalizacja zako\u0144czona");
    }
    
    /**
     * Stworzenie i zarejestrowanie providera
     *
     * @param slot - dla ktorego providera tworzyc
     * @return Provider ktory zostal utworzony
     */
    private IAIKPkcs11 createProvider(Slot slot) {
        // The shared property set is created once per manager; KEY_STORE_SUPPORT_PROVIDER,
        // mechanism checks, session pool size and multi-thread initialization are identical for
        // every slot of the driver.
        if (null == providerProperties) {
            providerProperties = new Properties();
            providerProperties.setProperty("PKCS11_NATIVE_MODULE", driverName);
            providerProperties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
            providerProperties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
            providerProperties.setProperty("SESSION_POOL_MAX_SIZE", "100");
            providerProperties.setProperty("MULTI_THREAD_INIT", "true");
            providerProperties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false");
        }

        String slotID = Long.toString(slot.getSlotID());
        // Only SLOT_ID differs between providers of one manager; it is written into the shared
        // properties just before the provider is constructed from them.
        providerProperties.setProperty("SLOT_ID", slotID);

        log.debug("Tworzenie providera dla slotu {}", slot.getSlotID());
        IAIKPkcs11 provider = new IAIKPkcs11(providerProperties);
        log.debug("Tworzenie providera dla slotu {} zako\u0144czone", slot.getSlotID());

        // Tells the provider not to fail when the native module is already initialized, which is
        // always the case here because initialize ran before any provider is built.
        provider.setModuleAlreadyInitialized("ignore");

        // Settings for the library's default login manager: the prompt dialog class, the Polish
        // prompt and wrong-PIN texts (with the $(TRIALS_LEFT) placeholder) and the protected
        // authentication path switched off for it.
        Properties properties = new Properties();
        properties.put("DEFAULT_PROMPT_DIALOG", "iaik.apps.util.passphrase.PassphraseDialog");
        properties.put("DEFAULT_PROMPT_MESSAGE_PREFIX", "Prosz\u0119 poda\u0107 PIN");
        properties.put("WRONG_PIN_WARNING", "B\u0142\u0119dny PIN! Pozosta\u0142o $(TRIALS_LEFT) pr\u00f3b");
        properties.put("USE_PROTECTED_AUTHENTICATION_PATH", "false");
        properties.put("FORCE_PROTECTED_AUTHENTICATION_PATH", "false");
        DefaultLoginManager loginManager = new DefaultLoginManager(properties);

        provider.setLoginManager(loginManager);

        /**
         * Pozycja providera. W przypadku IBMJRE uzywamy -1(na koncu),
         * w pozostalych przypadkach 2.
         * Mozliwa zmiana za pomoca parametru w pliku konfiguracyjnym.
         */
        int position = defaultProviderPosition;
        // A non-blank configured position overrides the default. Example: "3" inserts the provider
        // at position 3, "-1" appends it, and "abc" fails parsing, logs an error and falls back to
        // defaultProviderPosition.
        if (!ConfigManager.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim().equals("")) {
            try {
                String propPosition = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim();
                position = Integer.parseInt(propPosition);
            } catch (Exception ex) {
                log.error("z\u0142a warto\u015b\u0107 parametru pl.pelritec.procertum.pkcs11.defaultProviderPosition");
                position = defaultProviderPosition;
            }
        }

        log.info("Rejestrowanie providera {} na pozycji {}", provider.getName(), position);

        // Security.insertProviderAt counts from 1, and a position below 1 or beyond the list
        // length appends, so 0 behaves like -1. When a provider with the same name is already
        // installed, neither call adds this one.
        if (position >= 0) {
            Security.insertProviderAt(provider, position);
        } else {
            Security.addProvider(provider);
        }

        return provider;
    }
    
    /**
     * Overloads rather than overrides Object.finalize, because it takes a parameter, so the
     * garbage collector never calls it; it is an explicit way to run deinitialize(true) with the
     * argument ignored.
     */
    public void finalize(iaik.pkcs.pkcs11.objects.Object obj) {
        deinitialize(true);
    }

    /**
     * @param insync - czy finalizowac modul PKCS#11
     */
    public void deinitialize(boolean insync) {
        // Does nothing when the manager was never initialized or is already torn down, so repeated
        // calls are harmless.
        if (!initialized) {
            return;
        }

        // A shared manager still used elsewhere only loses one user. Example: three getInstance
        // calls give useCount 3; the first two deinitialize calls drop it to 1 and return, and the
        // third performs the teardown.
        if (isUseSingleInstance() && useCount > 1) {
            useCount--;
            return;
        }

        // Taken on the class so no search or key operation on any manager runs while sessions and
        // providers are being removed.
        synchronized (Pkcs11Manager.class) {
            // Cleared before the cleanup so a failure further down still leaves the manager marked
            // uninitialized, and the next ensureInitialized rebuilds everything.
            initialized = false;

            /**
             * zamykanie sesji
             */
            for (Map.Entry<Token, Session> e : sessions.entrySet()) {
                // A failure to close one cached session is logged and the loop goes on, so the
                // remaining sessions are still closed before the map is cleared.
                Session ses = e.getValue();
                try {
                    if (ses != null) {
                        ses.closeSession();
                    }
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
            sessions.clear();

            /**
             * Usuwanie utworzonych providerow
             */
            removeProviders();

            // The native module is finalized only when insync is true and no other user remains;
            // with insync false, sessions and providers are gone but the module stays initialized,
            // and the next initialize passes through the already-initialized path.
            if (insync && useCount <= 1) {
                /**
                 * Deinicjalizacja modulu pkcs11
                 */
                try {
                    if (module != null) {
                        module.finalize(null);
                        module = null;
                    }
                } catch (TokenException e) {
                    // A wrapped PKCS11Exception with code 400 is logged as a warning; any other
                    // PKCS#11 code passes without a log entry, and non-PKCS#11 causes are logged
                    // as errors. No failure here stops the teardown.
                    if (e.getEncapsulatedException() instanceof PKCS11Exception) {
                        // 400 = CKR_CRYPTOKI_NOT_INITIALIZED
                        if (((PKCS11Exception) e.getEncapsulatedException()).getErrorCode() == 400L) {
                            log.warn("", e);
                        }
                    } else {
                        log.error("", e);
                    }
                } catch (Exception e) {
                    log.error("", e);
                }

                // Removes the shared entry so a later getInstance builds a new manager instead of
                // returning this torn-down one.
                instances.remove(driverName);

                // After this decrement a manager that had a single user reaches 0; a later
                // getInstance on the same object cannot happen because the instances entry is
                // gone.
                useCount--;
            }
        }
    }

    private void removeProviders() {
        log.debug("Usuwanie provider\u00f3w");
        // The provider's session pool is cleared before the provider is removed from Security by
        // name, so pooled sessions are not left behind for a provider that can no longer be looked
        // up.
        for (IAIKPkcs11 provider : providers.values()) {
            provider.getTokenManager().clearSessionPool(true);
            log.info("Usuwanie providera {}", provider.getName());
            Security.removeProvider(provider.getName());
        }
        providers.clear();
        log.debug("Usuwanie provider\u00f3w zako\u0144czone");
    }

    /**
     * Pobiera liste slotow z modulu.
     *
     * @return zwraca liste slotow.
     */
    private List<Slot> findSlots() {
        // getSlotList(true) asks the module only for slots with a token present. A TokenException
        // is logged and an empty list returned, so callers report "no cards" instead of seeing the
        // module error.
        log.debug("Pobieranie listy slot\u00f3w");

        List<Slot> listSlots = new ArrayList<Slot>();

        try {
            // Safe to reach from initialize because initialized is already true there; from any
            // other caller this triggers lazy initialization.
            ensureInitialized();
            Slot[] slots = module.getSlotList(true);
            for (int i = 0; i < slots.length; i++) {
                Slot tmpslot = slots[i];

                // Example: module slots with IDs 0, 1 and 3 and selectedSlot 1 give a one-element
                // list holding slot 1; with selectedSlot left at -1 all three are returned in
                // module order.
                if (selectedSlot != NO_SLOT_SELECTED) {
                    if (tmpslot.getSlotID() == selectedSlot) {
                        log.debug("Znaleziono slot: {}", tmpslot.getSlotID());

                        listSlots.add(tmpslot);
                    } else {
                        log.debug("Slot: {} pomini\u0119ty", tmpslot.getSlotID());
                    }
                } else {
                    log.debug("Znaleziono slot: {}", tmpslot.getSlotID());

                    listSlots.add(tmpslot);
                }
            }
        } catch (TokenException e) {
            log.error("B\u0142\u0105d podczas pobierania listy slot\u00f3w", e);
        }

        log.debug("Pobieranie listy slot\u00f3w zako\u0144czone. Liczba slot\u00f3w: {}", listSlots.size());

        return listSlots;
    }

    public synchronized List<X509Certificate> getCertificates() throws TokenException {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();

        List<CertificateEntry> cef = null;
        // Both branches reach the same result, because getCertificatesExt itself forwards softoken
        // drivers to getCertificatesExt2; only the X509Certificate of each CertificateEntry is
        // kept, without its token data.
        if (isSoftokenDriver(driverName)) {
            cef = getCertificatesExt2();
        } else {
            cef = getCertificatesExt();
        }
        for (CertificateEntry exCertificate : cef) {
            certificates.add(exCertificate.getCertificate());
        }

        return certificates;
    }

    /**
     * Reads certificates through each slot's provider key store rather than through raw object
     * searches, the route used for softoken drivers. Any failure on any slot discards the partial
     * list and is rethrown as a TokenException.
     */
    public List<CertificateEntry> getCertificatesExt2() throws TokenException {
        log.debug("Wyszukiwanie certyfikat\u00f3w");

        List<CertificateEntry> certificates = new ArrayList<CertificateEntry>();

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();
            try {
                Slot[] slots = findSlots().toArray(new Slot[0]);
                for (int i = 0; i < slots.length; i++) {
                    Slot slot = slots[i];
                    // Read directly from the map, so only slots that already have a provider can
                    // be read here.
                    IAIKPkcs11 pkcs11Provider = providers.get(slot);
                    TokenKeyStore keystore = pkcs11Provider.getTokenManager().getKeyStore();
                    String providerName = pkcs11Provider.getName();

                    // The load stream carries the provider's name in UTF-8 and the password is
                    // null, so no login is done and only entries visible without a PIN are listed.
                    // The same stream pattern with a PIN is used in loginToken and the import
                    // methods.
                    InputStream stream = new ByteArrayInputStream(providerName.getBytes("UTF-8"));
                    keystore.load(stream, null);

                    Enumeration labels = keystore.aliases();
                    while (labels.hasMoreElements()) {
                        String label = (String) labels.nextElement();
                        Certificate cert = keystore.getCertificate(label);

                        // Non-X.509 entries are skipped. Entries are built with token info only,
                        // unlike getCertificatesExt, which also stores the Token itself.
                        if (cert instanceof X509Certificate) {
                            X509Certificate c509 = (X509Certificate) cert;
                            certificates.add(new CertificateEntry(c509, slot.getToken().getTokenInfo()));
                        }
                    }

                    // Logs the key store out after each slot so the next slot starts without a
                    // session left over from this one.
                    keystore.logout();
                }
            } catch (Exception ex) {
                log.error("", ex);
                throw new TokenException(ex);
            }

            log.debug("Wyszukiwanie certyfikat\u00f3w zako\u0144czone. Znaleziono {} certyfikat\u00f3w", certificates.size());
        }

        return certificates;
    }

    /**
     * slotId is an index into the current findSlots list, not a PKCS#11 slot ID. Example: slots
     * with IDs 2 and 5 make index 1 select ID 5; index 2 raises ArrayIndexOutOfBoundsException,
     * which the catch below turns into a TokenException.
     */
    public List<CertificateEntry> getCertificatesExt2(int slotId) throws TokenException {
        log.debug("Wyszukiwanie certyfikat\u00f3w");

        List<CertificateEntry> certificates = new ArrayList<CertificateEntry>();
        
        synchronized (Pkcs11Manager.class) {
            ensureInitialized();
            try {
                Slot[] allSlots = findSlots().toArray(new Slot[0]);
                if (allSlots[slotId] == null)  {
                    throw new TokenException("Brak slotu o zadanym ID: " + slotId);
                }

                Slot slot = allSlots[slotId];
                IAIKPkcs11 pkcs11Provider = providers.get(slot);
                TokenKeyStore keystore = pkcs11Provider.getTokenManager().getKeyStore();
                String providerName = pkcs11Provider.getName();

                InputStream stream = new ByteArrayInputStream(providerName.getBytes("UTF-8"));
                keystore.load(stream, null);

                Enumeration labels = keystore.aliases();
                while (labels.hasMoreElements()) {
                    String label = (String) labels.nextElement();
                    Certificate cert = keystore.getCertificate(label);

                    if (cert instanceof X509Certificate) {
                        X509Certificate c509 = (X509Certificate) cert;
                        certificates.add(new CertificateEntry(c509, slot.getToken().getTokenInfo()));
                   }
                }

                keystore.logout();
            } catch (Exception ex) {
                log.error("", ex);
                throw new TokenException(ex);
            }

            log.debug("Wyszukiwanie certyfikat\u00f3w zako\u0144czone. Znaleziono {} certyfikat\u00f3w", certificates.size());
        }

        return certificates;
    }

    public List<CertificateEntry> getCertificatesExt() throws TokenException {
        // Softoken drivers are routed to the key store based reader; every other driver is read
        // through raw object searches in a session.
        if (isSoftokenDriver(driverName)) {
            return getCertificatesExt2();
        }

        log.debug("Wyszukiwanie certyfikat\u00f3w");

        List<CertificateEntry> certificates = new ArrayList<CertificateEntry>();

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();
            Slot[] slots = findSlots().toArray(new Slot[0]);

            for (int i = 0; i < slots.length; i++) {
                // For each slot a read-only session is opened and every certificate object is
                // read. Slots whose token is unrecognized (225) or absent (224) are skipped; any
                // other open error propagates and ends the whole search.
                Token token = slots[i].getToken();
                if (null == token) {
                    continue;
                }
                Session session;
                try {
                    session = openSession(token);
                } catch (PKCS11Exception e) {
                    // 225 = CKR_TOKEN_NOT_RECOGNIZED, 224 = CKR_TOKEN_NOT_PRESENT
                    if (e.getErrorCode() == 225L) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                    } else if (e.getErrorCode() == 224L) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), e);
                        throw e;
                    }
                    continue;
                }

                // Starts a search whose template matches X.509 public-key certificate objects;
                // only one search can be active per session, so it is closed before the session is
                // released.
                session.findObjectsInit(new X509PublicKeyCertificate());

                // Objects are fetched one at a time; an empty array marks the end of the search.
                Object[] objs = session.findObjects(1);

                while (objs.length > 0) {
                    byte[] b = ((X509PublicKeyCertificate) objs[0]).getValue().getByteArrayValue();
                    iaik.x509.X509Certificate cert;
                    try {
                        // A certificate whose stored value cannot be parsed ends the whole search:
                        // the search is finished and the session released before the error is
                        // rethrown as a TokenException, so no partial list is returned.
                        cert = new iaik.x509.X509Certificate(b);
                    } catch (CertificateEncodingException e) {
                        try {
                            // findObjectsFinal sits in a try with releaseSession in finally, so
                            // the session is still released when ending the search fails.
                            session.findObjectsFinal();
                        } finally {
                            releaseSession(session);
                        }
                        throw new TokenException(e);
                    }

                    certificates.add(new CertificateEntry(cert, token, token.getTokenInfo()));

                    objs = session.findObjects(1);
                }

                // Failures while ending the search or releasing the session are only logged here,
                // so certificates already collected are still returned.
                try {
                    session.findObjectsFinal();
                } catch (Exception e) {
                    log.error("B\u0142\u0105d podczas zamykania sesji", e);
                }

                try {
                    releaseSession(session);
                } catch (Exception e) {
                    log.error("B\u0142\u0105d podczas zamykania sesji", e);
                }

            }

            log.debug("Wyszukiwanie certyfikat\u00f3w zako\u0144czone. Znaleziono {} certyfikat\u00f3w", certificates.size());
        }

        return certificates;
    }

    public List<CertificateEntry> getCertificatesExt(int slotId) throws TokenException {
        // Like the list version, but one slot chosen by index. Here an unrecognized or absent
        // token becomes a TokenException instead of being skipped, and an index outside the slot
        // list throws ArrayIndexOutOfBoundsException, because the array access is outside any try.
        if (isSoftokenDriver(driverName)) {
            return getCertificatesExt2(slotId);
        }

        log.debug("Wyszukiwanie certyfikat\u00f3w");

        List<CertificateEntry> certificates = new ArrayList<CertificateEntry>();

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();
            Slot[] slots = findSlots().toArray(new Slot[0]);
            
            Token token = slots[slotId].getToken();
            if (null == token) {
                throw new TokenException("brak tokenu dla slotu: " + slotId);
            }
            Session session;

            try {
                session = openSession(token);
            } catch (PKCS11Exception ex) {
                if (ex.getErrorCode() == 225L) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                    throw new TokenException("Nierozpoznany token: " + token.toString());
                } else if (ex.getErrorCode() == 224L) {
                    log.debug("Nieobecny token: {}", token.toString());
                    throw new TokenException("Nieobecny token: " + token.toString());
                } else {
                    log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), ex);
                    throw ex;
                }
            }

            session.findObjectsInit(new X509PublicKeyCertificate());

            Object[] objs = session.findObjects(1);

            while (objs.length > 0) {
                byte[] b = ((X509PublicKeyCertificate) objs[0]).getValue().getByteArrayValue();
                iaik.x509.X509Certificate cert;
                try {
                    cert = new iaik.x509.X509Certificate(b);
                } catch (CertificateEncodingException e) {
                    try {
                        session.findObjectsFinal();
                    } finally {
                        releaseSession(session);
                    }
                    throw new TokenException(e);
                }

                certificates.add(new CertificateEntry(cert, token, token.getTokenInfo()));

                objs = session.findObjects(1);
            }

            try {
                session.findObjectsFinal();
            } catch (Exception e) {
                log.error("B\u0142\u0105d podczas zamykania sesji", e);
            }

            try {
                releaseSession(session);
            } catch (Exception e) {
                log.error("B\u0142\u0105d podczas zamykania sesji", e);
            }

            log.debug("Wyszukiwanie certyfikat\u00f3w zako\u0144czone. Znaleziono {} certyfikat\u00f3w", certificates.size());
        }

        return certificates;
    }

    /**
     * Funkcja inicjalizujaca modul i providery {@link IAIKPkcs11} jesli jeszcze nie
     * zainicjalizowane
     */
    private void ensureInitialized() throws TokenException {
        // Used by most public operations before touching slots. Any failure of initialize, checked
        // or not, is wrapped in a TokenException, and initialized stays false so the next call
        // retries.
        if (!isInitialized()) {
            try {
                initialize();
            } catch (Exception ex) {
                log.error("B\u0142\u0105d podczas inicjowania UniPkcs11", ex);
                throw new TokenException(ex);
            }
        }
    }

    /**
     * Funkcja zwalniajaca sesje (zamyka ja, gdy sesje nie sa cache'owane)
     *
     * @param session {@link Session}
     */
    private void releaseSession(Session session) throws TokenException {
        // With caching on, the session stays open and stays in the sessions map for the next
        // openSessionWithMode call on the same token; otherwise it is closed here.
        if (false == cacheSession) {
            session.closeSession();
        }
    }

    /**
     * Funkcja otwierajaca sesje do podanego {@link Token}
     *
     * @param token
     * @return {@link Session}
     */
    private Session openSession(Token token) throws TokenException {
        // Read-only sessions suffice for searching and reading; write operations call
        // openSessionWithMode with rwmode true.
        return openSessionWithMode(token, false);
    }

    /**
     * Funkcja otwierajaca sesje do podanego {@link Token}
     *
     * @param token
     * @param rwmode - true - sesja do odczytu i zapisu,
     * false - sesja tylko do odczytu
     * @return {@link Session}
     */
    private Session openSessionWithMode(Token token, boolean rwmode) throws TokenException {
        // token.openSession(true, rwmode, null, null) opens a serial session with no application
        // object and no notify callback. When caching is on, the opened session is stored per
        // Token for reuse.
        log.debug("Pobieranie sesji");

        if (cacheSession) {
            // A cached session is returned unless a read-write session is requested and the cached
            // one is read-only. In that case a read-write session is opened and replaces it.
            if (sessions.containsKey(token) && (!rwmode || sessions.get(token).getSessionInfo().isRwSession())) {
                log.debug("Sesja pobrana z cache");

                return sessions.get(token);
            }
        }

        log.debug("Otwieranie sesji tokenu: {}", token.toString());

        Session session = null;
        if (rwmode) {
            session = token.openSession(true, true, null, null);
        } else {
            session = token.openSession(true, false, null, null);
        }

        log.debug("Otwieranie sesji zako\u0144czone");

        if (cacheSession) {
            // Map.put returns the session it replaced; that session is closed so only one cached
            // session per token stays open, and a close failure is only logged.
            Session previous = sessions.put(token, session);
            if (previous != null) {
                try {
                    previous.closeSession();
                } catch (TokenException e) {
                    log.error("", e);
                }
            }
        }

        return session;
    }

    /**
     * Funkcja wyszukujaca klucz prywatny w znalezionych slotach
     *
     * @param publicKey
     * @param pin
     * @return
     * @throws TokenException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public PrivateKey getPrivateKey(PublicKey publicKey, char[] pin) throws TokenException, IOException, NoSuchAlgorithmException, CertificateException {
        // Tries every slot in findSlots order and returns the first private key whose pair test
        // succeeds; null means no slot produced one. The session for each slot is released in
        // finally, including on the returning path.
        if (publicKey == null) {
            throw new IllegalArgumentException("publicKey is null");
        }

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();

            log.debug("Wyszukiwanie klucza prywatnego dla klucza publicznego: {}", publicKey.getAlgorithm());

            List<Slot> slots = findSlots();

            for (Slot slot : slots) {
                Session session = null;
                Token token = null;
                try {
                    token = slot.getToken();

                    try {
                        // Unrecognized (225) and absent (224) tokens are skipped with continue;
                        // every other PKCS#11 error is logged and rethrown, ending the search over
                        // the remaining slots.
                        session = openSession(token);
                    } catch (PKCS11Exception e) {
                        if (e.getErrorCode() == 225L) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                        } else if (e.getErrorCode() == 224L) {
                            log.debug("Nieobecny token: {}", token.toString());
                        } else {
                            log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), e);
                            throw e;
                        }
                        continue;
                    }
                } catch (TokenException ex) {
                    log.error("", ex);
                    throw ex;
                }

                try {
                    // Exceptions from the per-slot search are logged and rethrown unchanged; the
                    // finally block still releases the session first.
                    PrivateKey result = findPrivateKeyByPublicKey(token, session, slot, publicKey, pin);
                    if (result != null) {
                        return result;
                    }
                } catch (TokenException ex) {
                    log.error("", ex);
                    throw ex;
                } catch (Exception ex) {
                    log.error("", ex);
                    throw ex;
                } finally {
                    try {
                        releaseSession(session);
                    } catch (TokenException e) {
                        log.error("B\u0142\u0105d podczas zamykania sesji", e);
                    }
                }
            }

            return null;
        }
    }
    
    public PrivateKey getPrivateKey(PublicKey publicKey, String cardSerialNumber, char[] pin) throws TokenException, IOException, NoSuchAlgorithmException, CertificateException {
        // Same slot walk as the overload without a card number, but only tokens whose serial
        // matches cardSerialNumber are opened and searched.
        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("card serial number cannot be empty or null");
        }

        if (publicKey == null) {
            throw new IllegalArgumentException("publicKey is null");
        }

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();

            log.debug("Wyszukiwanie klucza prywatnego dla klucza publicznego: {}", publicKey.getAlgorithm());

            List<Slot> slots = findSlots();

            for (Slot slot : slots) {

                Session session = null;
                Token token = null;
                try {
                    token = slot.getToken();
                    
                    // matchesCardNumber compares only after trimming, while other methods use
                    // cardNumberEquals. Example: " 123 " matches a token serial "123", but "0123"
                    // does not, although cardNumberEquals would accept it.
                    if (!matchesCardNumber(cardSerialNumber, token.getTokenInfo().getSerialNumber())) {
                        continue;
                    }

                    try {
                        session = openSession(token);
                    } catch (PKCS11Exception e) {
                        if (e.getErrorCode() == 225L) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                        } else if (e.getErrorCode() == 224L) {
                            log.debug("Nieobecny token: {}", token.toString());
                        } else {
                            log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), e);
                            throw e;
                        }
                        continue;
                    }
                } catch (TokenException ex) {
                    log.error("", ex);
                    throw ex;
                }

                try {
                    PrivateKey result = findPrivateKeyByPublicKey(token, session, slot, publicKey, pin);
                    if (result != null) {
                        return result;
                    }
                } catch (TokenException ex) {
                    log.error("", ex);
                    throw ex;
                } catch (Exception ex) {
                    log.error("", ex);
                    throw ex;
                } finally {
                    try {
                        releaseSession(session);
                    } catch (TokenException e) {
                        log.error("B\u0142\u0105d podczas zamykania sesji", e);
                    }
                }
            }
        }

        return null;
    }

    private boolean matchesCardNumber(String cardSerialNumber, String serialNumber) {
        // trimToEmpty and trimToNull differ on purpose in effect: a blank token serial becomes
        // null and never equals the non-blank card number the caller validated, so tokens with no
        // serial are skipped.
        return StringUtils.trimToEmpty(cardSerialNumber).equals(StringUtils.trimToNull(serialNumber));
    }

    /**
     * Funkcja wyszukujaca klucz prywatny na podstawie klucza publicznego
     *
     * @param token  aktualnie wybrany token
     * @param session sesja pkcs
     * @param slot aktualnie wybrany slot
     * @param publicKey klucz publiczny, ktorego klucz prywatny poszukujemy
     * @param pin kod pin
     * @return {@link PrivateKey}
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private PrivateKey findPrivateKeyByPublicKey(Token token, Session session, Slot slot, PublicKey publicKey, char[] pin) throws TokenException, IOException, NoSuchAlgorithmException, CertificateException {
        // destroy tracks whether a search is active in the session, so exactly one
        // findObjectsFinal runs, either on the way or in the finally block; loginDone keeps the
        // token from being logged in twice within one call.
        boolean destroy = false;
        boolean loginDone = false;
        try {
            IAIKPkcs11 provider = getOrCreateProvider(slot);

            // A bare PublicKey template matches every public-key object on the token; the loop
            // compares each one with the wanted key.
            iaik.pkcs.pkcs11.objects.Object t = new iaik.pkcs.pkcs11.objects.PublicKey();

            /**
             * Inicjalizacja wyszukiwania
             */
            session.findObjectsInit(t);
            destroy = true;

            /**
             * Wyszukiwanie
             */
            log.debug("Wyszukiwanie klucza publicznego {} w slocie {}", publicKey.getAlgorithm(), slot.getSlotID());
            Object[] objs = session.findObjects(1);
            // After a match the session's active search becomes the private-key search, so the
            // next findObjects call draws from it and this condition, which needs a PublicKey,
            // ends the scan; only the first equal public key is followed.
            while (objs.length > 0 && objs[0] instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
                iaik.pkcs.pkcs11.objects.PublicKey puk = (iaik.pkcs.pkcs11.objects.PublicKey) objs[0];
                log.debug("Znaleziono klucz publiczny o CKA_ID {}", puk.getId());

                try {
                    // The token object is wrapped as a provider key to obtain its encoding; a
                    // wrapping failure (IAIKPkcs11Exception) is logged and that object is skipped.
                    IAIKPKCS11PublicKey providerPuk = IAIKPKCS11PublicKey.create(provider.getTokenManager(), puk);

                    // Equality is a byte comparison of the two getEncoded results, so both keys
                    // must produce the same encoded form; a key with the same value but another
                    // encoding does not match.
                    if (providerPuk != null && Arrays.equals(providerPuk.getEncoded(), publicKey.getEncoded())) {
                        log.debug("Klucz publiczny jest taki sam jak poszukiwany klucz");
                        if (destroy) {
                            // The public-key search must be finished before a new search starts in
                            // the same session, since PKCS#11 allows one active find operation per
                            // session.
                            session.findObjectsFinal();
                            destroy = false;
                        }

                        log.debug("Wyszukiwanie klucza prywatnego o CKA_ID {}", puk.getId());
                        iaik.pkcs.pkcs11.objects.PrivateKey t2 = new iaik.pkcs.pkcs11.objects.PrivateKey();
                        // The private key is looked up by the CKA_ID copied from the matched
                        // public key, the usual link between the two halves of a pair on a token.
                        t2.getId().setByteArrayValue(puk.getId().getByteArrayValue());

                        if (!loginDone) {
                            // Login happens before the private-key search because private objects
                            // are visible only after the user has logged in.
                            loginToken(provider, session, pin);
                            loginDone = true;
                        }

                        session.findObjectsInit(t2);
                        destroy = true;

                        Object[] objs2 = session.findObjects(1);
                        if (objs2.length > 0 && objs2[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                            IAIKPKCS11PrivateKey key = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) objs2[0]);

                            byte[] id = key.getKeyID();
                            // The CKA_ID link alone is not trusted; the found key is returned only
                            // when KeyPairUtils.isKeyPair confirms it belongs to the wanted public
                            // key. Otherwise an error is logged and null is returned unless the
                            // fallback below finds one.
                            if (KeyPairUtils.isKeyPair(key, publicKey)) {
                                log.debug("Znaleziono klucz prywatny, kt\u00f3ry pasuje do klucza publicznego. CKA_ID = {}", HexUtils.bytesToHex(id));

                                return key;
                            } else {
                                log.error("Klucze oznaczone tymi samymi ID nie stanowi\u0105 pary kluczy! CKA_ID = {}", HexUtils.bytesToHex(id));
                            }
                        } else {
                            log.warn("Klucz prywatny odpowiadaj\u0105cy kluczowi publicznemu o CKA_ID {} nie zosta\u0142 odnaleziony", HexUtils.bytesToHex(puk.getId().getByteArrayValue()));
                        }
                    } else {
                        log.debug("Klucz publiczny nie jest taki sam jak poszukiwany klucz");
                    }

                } catch (IAIKPkcs11Exception ex) {
                    log.error("Blad podczas tworzenia klucza publicznego IAIK ", ex);
                }

                objs = session.findObjects(1);
            }

            if (destroy) {
                session.findObjectsFinal();
                destroy = false;
            }

            // Optional fallback, off unless the configuration enables it: log in and test every
            // private key on the token against the public key, returning the first that forms a
            // pair.
            if (BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.pkcs11.find.checkAllPrivateKeys", "false"))) {
                if (!loginDone) {
                    loginToken(provider, session, pin);
                    loginDone = true;
                }

                t = new iaik.pkcs.pkcs11.objects.PrivateKey();
                session.findObjectsInit(t);
                destroy = true;

                log.debug("Przeszukiwanie wszytkich kluczy prywatnych odpowiadajcych kluczowi publicznemu {} w slocie {}", publicKey.getAlgorithm(), slot.getSlotID());

                objs = session.findObjects(1);
                // Unlike the public-key loop, no exception handling is done per object here, so a
                // key that cannot be wrapped ends the search with that exception.
                while (objs.length > 0 && objs[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                    iaik.pkcs.pkcs11.objects.PrivateKey pukey = (iaik.pkcs.pkcs11.objects.PrivateKey) objs[0];

                    IAIKPKCS11PrivateKey key = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), pukey);

                    byte[] id = key.getKeyID();

                    if (KeyPairUtils.isKeyPair(key, publicKey)) {
                        log.debug("Znaleziono klucz prywatny, kt\u00f3ry pasuje do klucza publicznego. CKA_ID = {}", HexUtils.bytesToHex(id));

                        return key;
                    }

                    objs = session.findObjects(1);
                }
            }

            log.debug("Klucz prywatny odpowiadaj\u0105c kluczowi publicznemu {} nie zosta\u0142 odnaleziony w slocie {}", publicKey.getAlgorithm(), slot.getSlotID());
        } finally {
            // Finishes any search still active when the method returns early or throws; a failure
            // here is only logged so the original result or exception is kept.
            if (destroy) {
                try {
                    session.findObjectsFinal();
                } catch (TokenException e) {
                    log.error("B\u0142\u0105d podczas wywo\u0142ania findObjectsFinal()", e);
                }
            }
        }

        return null;
    }

    /**
     * Funkcja wyszukuje klucz prywatny na podstawie certyfikatu i wybranego slotu.
     *
     * @param cert {@link X509Certificate}
     * @param label etykieta tokenu w slocie
     * @param pin kod PIN
     * @return {@link PrivateKey}
     * @throws CodingException
     * @throws TokenException
     * @throws RFC2253NameParserException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public PrivateKey getPrivateKey(X509Certificate cert, String label, char[] pin) throws CodingException, TokenException, RFC2253NameParserException, IOException, NoSuchAlgorithmException, CertificateException {
        // Returns the result for the first slot whose trimmed token label equals label, even when
        // that result is null; later slots with the same label are not tried. An empty slot list
        // raises IllegalArgumentException.
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        if (label == null || label.equals("")) {
            throw new IllegalArgumentException("label is null");
        }

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();

            log.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}, oraz slotu: {}", CertificateStrings.getSubjectAndSerialNumberString(cert), label);

            List<Slot> slots = findSlots();
            if (CollectionUtils.isEmpty(slots)) {
                throw new IllegalArgumentException("slot list is empty");
            }

            for (int i = 0; i < slots.size(); i++) {
                Slot tmpslot = slots.get(i);
                // Only the token label is trimmed, not the argument. Example: a token label "Sig "
                // matches "Sig" but not "Sig ".
                if (tmpslot.getToken().getTokenInfo().getLabel().trim().equals(label)) {
                    log.debug("Znaleziono pasujacy slot, Label: {}", label);
                    return findPrivateKeyInSlot(tmpslot, cert, pin);
                }
            }
        }

        return null;
    }

    /**
     * Funkcja wyszukujaca klucz prywatny na podstawie certyfikatu
     *
     * @param cert {@link X509Certificate}
     * @param pin
     * @return {@link PrivateKey}
     * @throws CodingException
     * @throws TokenException
     * @throws RFC2253NameParserException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws CodingException, TokenException, RFC2253NameParserException, IOException, NoSuchAlgorithmException, CertificateException {
        // Searches slot by slot and returns the first key found; null when no slot yields one.
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();

            log.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}", CertificateStrings.getSubjectAndSerialNumberString(cert));

            List<Slot> slots = findSlots();

            for (Slot slot : slots) {
                PrivateKey pKey = findPrivateKeyInSlot(slot, cert, pin);
                if (null != pKey) {
                    return pKey;
                }
            }
        }

        return null;
    }

    /**
     * Funkcja wyszukuje klucz prywatny w podanym slocie
     *
     * @param slot {@link Slot}
     * @param cert {@link X509Certificate}
     * @param pin
     * @return {@link PrivateKey}
     * @throws CodingException
     * @throws TokenException
     * @throws RFC2253NameParserException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private PrivateKey findPrivateKeyInSlot(Slot slot, X509Certificate cert, char[] pin) throws CodingException, TokenException, RFC2253NameParserException, IOException, NoSuchAlgorithmException, CertificateException {
        // Opens a read-only session for one slot and runs the certificate-based search. An
        // unrecognized or absent token yields null, other open errors propagate, and the session
        // is released in finally.
        Session session = null;
        Token token = null;
        try {
            token = slot.getToken();

            try {
                session = openSession(token);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() == 225L) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                } else if (e.getErrorCode() == 224L) {
                    log.debug("Nieobecny token: {}", token.toString());
                } else {
                    log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), e);
                    throw e;
                }

                return null;
            }
        } catch (TokenException ex) {
            log.error("", ex);
            throw ex;
        }

        try {

            PrivateKey result = findPrivateKeyByCertificate(token, session, slot, cert, pin);
            if (result != null) {
                return result;
            }

        } catch (TokenException ex) {
            log.error("", ex);
            throw ex;
        } catch (Exception ex) {
            log.error("", ex);
            throw ex;
        } finally {
            try {
                releaseSession(session);
            } catch (TokenException e) {
                log.error("B\u0142\u0105d podczas zamykania sesji", e);
            }
        }

        return null;
    }

    private PrivateKey findPrivateKeyByCertificate(Token token, Session session, Slot slot, X509Certificate cert, char[] pin) throws CodingException, TokenException, RFC2253NameParserException, IOException, NoSuchAlgorithmException, CertificateException {
        // Strategy: find the certificate object by issuer and serial, follow its CKA_ID to a
        // private key and confirm the pair; if that gives nothing, fall back to the public-key
        // search with the certificate's public key.
        boolean destroy = false;
        boolean loginDone = false;

        try {
            IAIKPkcs11 provider = getOrCreateProvider(slot);

            X509PublicKeyCertificate t = new X509PublicKeyCertificate();

            Name subjectName = null;

            try {
                // The issuer (held in subjectName) is re-encoded through the IAIK Name class so
                // the template carries that encoding of the issuer DN.
                subjectName = new Name(cert.getIssuerX500Principal().getEncoded());
            } catch (CodingException e) {
                log.error("B\u0142\u0105d dekodowania certyfikatu", e);
                throw new TokenException(e);
            }
            t.getIssuer().setByteArrayValue(subjectName.getEncoded());

            // BigInteger.toByteArray gives the minimal two's-complement big-endian form. Example:
            // serial 1 becomes {0x01} and serial 255 becomes {0x00, 0xFF}, because the leading
            // zero keeps the value positive.
            t.getSerialNumber().setByteArrayValue(cert.getSerialNumber().toByteArray());

            /**
             * Dla certyfikatow wystawionych przez PWPW wyszukiwanie bez atrybutu wystawcy
             */
            if (cert.getIssuerX500Principal().getName().contains("Polska Wytw\u00f3rnia Papier\u00f3w Warto\u015bciowych S.A.")) {
                t.getIssuer().setPresent(false);
            }

            /**
             * Inicjacja wyszukiwania
             */
            session.findObjectsInit(t);
            destroy = true;

            /**
             * pobranie listy obiektow
             */
            log.debug("Wyszukiwanie certyfikatu {} w slocie {}", CertificateStrings.getSubjectAndSerialNumberString(cert), slot.getSlotID());

            // Only the first object of the search is examined; a second certificate with the same
            // issuer and serial is not considered.
            Object[] objs = session.findObjects(1);
            if (objs.length > 0 && objs[0] instanceof X509PublicKeyCertificate) {
                X509PublicKeyCertificate props = (X509PublicKeyCertificate) objs[0];

                byte[] value = props.getValue().getByteArrayValue();
                // A stored certificate that cannot be parsed throws CertificateException out of
                // the method; the finally block still ends the search.
                X509Certificate objCert = new iaik.x509.X509Certificate(value);

                Name found = new Name(objCert.getIssuerX500Principal().getEncoded());
                String foundIssuer = found.getRFC2253String();
                BigInteger foundSerialNumber = objCert.getSerialNumber();
                byte[] serialNumber = t.getSerialNumber().getByteArrayValue();
                Name expected = new Name(t.getIssuer().getByteArrayValue());
                String expectedIssuer = expected.getRFC2253String();

                // Even when the issuer was left out of the template, the found certificate's
                // issuer, compared as an RFC 2253 string, must equal the wanted one along with the
                // serial bytes before its CKA_ID is trusted.
                if (foundIssuer.equals(expectedIssuer) && Arrays.equals(foundSerialNumber.toByteArray(), serialNumber)) {
                    if (destroy) {
                        session.findObjectsFinal();
                        destroy = false;
                    }

                    iaik.pkcs.pkcs11.objects.PrivateKey t2 = null;

                    log.debug("Wyszukiwanie klucza prywatnego o CKA_ID {}", props.getId());
                    t2 = new iaik.pkcs.pkcs11.objects.PrivateKey();
                    t2.getId().setByteArrayValue(props.getId().getByteArrayValue());

                    if (!loginDone) {
                        loginToken(provider, session, pin);
                        loginDone = true;
                    }

                    session.findObjectsInit(t2);
                    destroy = true;

                    Object[] objs2 = session.findObjects(1);
                    if (objs2.length > 0 && objs2[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                        IAIKPKCS11PrivateKey key = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) objs2[0]);
                        byte[] id = key.getKeyID();

                        // The pair test uses the certificate's public key, so a private key
                        // sharing the CKA_ID but not the key material is rejected and logged.
                        if (KeyPairUtils.isKeyPair(key, cert.getPublicKey())) {
                            log.debug("Znaleziono klucz prywatny, kt\u00f3ry pasuje do klucza publicznego certyfikatu. CKA_ID = {}", HexUtils.bytesToHex(id));

                            return key;
                        } else {
                            log.error("Klucze oznaczone tymi samymi ID nie stanowi\u0105 pary kluczy! CKA_ID = {}", HexUtils.bytesToHex(id));
                        }
                    } else {
                        log.warn("Klucz prywatny odpowiadaj\u0105cy certyfikatowi o CKA_ID {} nie zosta\u0142 odnaleziony", HexUtils.bytesToHex(props.getId().getByteArrayValue()));
                    }
                }
            } else {
                log.debug("Certyfikat {} nie zosta\u0142 odnaleziony w slocie {}", CertificateStrings.getSubjectAndSerialNumberString(cert), slot.getSlotID());
            }

            // The search must be finished here because the fallback below starts its own searches
            // in the same session.
            if (destroy) {
                session.findObjectsFinal();
                destroy = false;
            }

            /**
             * Wyszukiwanie po kluczu publicznym
             */
            PrivateKey retKey = findPrivateKeyByPublicKey(token, session, slot, cert.getPublicKey(), pin);

            if (retKey != null) {
                return retKey;
            }

            log.debug("Klucz prywatny odpowiadaj\u0105c certyfikatowi {} nie zosta\u0142 odnaleziony w slocie {}", CertificateStrings.getSubjectAndSerialNumberString(cert), slot.getSlotID());
        } finally {
            if (destroy) {
                try {
                    session.findObjectsFinal();
                } catch (TokenException exc) {
                    log.error("B\u0142\u0105d podczas wywo\u0142ania findObjectsFinal()", exc);
                }
            }
        }

        return null;
    }

    private void loginToken(IAIKPkcs11 provider, Session session, char[] pin) throws TokenException, IOException, NoSuchAlgorithmException, CertificateException {
        // usePinPad defaults to true, so the PIN pad is used whenever the token offers a protected
        // authentication path and requires login, unless the configuration turns it off.
        Boolean usePinPad = BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.pkcs11.usePinPad", "true"));
        /**
         * Logowanie przez chroniona sciezke uwierzytelniania (PIN pad) tylko gdy
         * jest wlaczone w konfiguracji, a token ja udostepnia i wymaga logowania.
         * W przeciwnym razie logowanie przez magazyn kluczy providera.
         */
        log.debug("Login to token: {}, slot: {}", session.getToken().getTokenID(), session.getToken().getSlot().getSlotID());
        // Example: a token with a protected path that requires login and the default configuration
        // logs in through the reader's keypad with a null PIN; a token without the path has the
        // PIN loaded into the provider's key store.
        if (usePinPad && session.getToken().getTokenInfo().isProtectedAuthenticationPath() && session.getToken().getTokenInfo().isLoginRequired()) {
            session.login(true, null);
        } else {
            KeyStore keystore = provider.getTokenManager().getKeyStore();
            String providerName = provider.getName();

            // The provider keeps the PIN and the key store is loaded with it, which logs the user
            // in on the token; in PKCS#11 a login applies to all of the application's sessions
            // with that token, so the passed session then also sees private objects.
            provider.setUserPIN(pin);
            InputStream stream = new ByteArrayInputStream(providerName.getBytes("UTF-8"));
            keystore.load(stream, pin);
        }
    }

    /**
     * Funkcja zwraca {@link IAIKPkcs11} dla danego slotu. Jesli nie istnieje,
     * zostaje stworzony
     *
     * @param slot
     * @return {@link IAIKPkcs11}
     */
    private IAIKPkcs11 getOrCreateProvider(Slot slot) {
        // Creates and registers a provider on first use for a slot that was not present at
        // initialization, and stores it so later calls reuse it.
        IAIKPkcs11 provider = providers.get(slot);
        if (provider == null) {
            provider = createProvider(slot);
            providers.put(slot, provider);
        }
        return provider;
    }

    public Map<Slot, IAIKPkcs11> getPkcs11Providers() {
        // Returns the live map, not a copy, so callers see later changes and their changes affect
        // this manager.
        return providers;
    }

    public static void printListOfProviders()
    {
        System.out.println("----------------------------------------------------");
        Provider [] providerList = Security.getProviders();
        for (int i = 0; i < providerList.length; i++)
        {
          System.out.println ("Provider #" + i  + " -> " + providerList[i].getInfo ());
        }
        System.out.println("----------------------------------------------------");
    }
  
    public boolean isCacheSession() {
        return cacheSession;
    }

    public void setCacheSession(boolean cacheSession) {
        // Turning caching off leaves sessions already in the map open until deinitialize closes
        // them; turning it on affects only sessions opened afterwards.
        this.cacheSession = cacheSession;
    }

    public Date getTime() {
        // Returns the clock of the first token that has one and null if none does. It does not
        // lock the class, and initialization happens through findSlots' own ensureInitialized
        // call.
        Slot[] slots = findSlots().toArray(new Slot[0]);
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];

            Token token = slot.getToken();
            if (token != null) {
                if (token.getTokenInfo().isClockOnToken()) {
                    return token.getTokenInfo().getTime();
                } else {
                    log.info("Brak zegara na urz\u0105dzeniu PKCS#11");
                }
            }
        }
        return null;
    }

    /**
     * Funkcja pobiera wszystkie obiekty ze wszystkich slotow
     *
     * @return lista obiektow PKCS#11
     * @throws TokenException
     * @throws IOException
     */
    public List<iaik.pkcs.pkcs11.objects.Object> getPkcs11Objects() throws TokenException, IOException {
        // Concatenates the objects of every slot in findSlots order; tokens that are unrecognized
        // or absent contribute an empty list.
        List<iaik.pkcs.pkcs11.objects.Object> result = new ArrayList<iaik.pkcs.pkcs11.objects.Object>();

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();
            for (Slot slot : findSlots()) {
                result.addAll(getPkcs11Objects(slot.getToken()));
            }
        }

        return result;
    }

    /**
     * Funkcja pobiera klucze publiczne ze wskazanej karty
     *
     * @param cardNumber
     * @return
     * @throws TokenException
     * @throws IOException
     * @throws KeyOperationException
     */
    public List<PublicKey> getPublicKeys(String cardNumber) throws TokenException, IOException, KeyOperationException {
        // Collects the public keys of every token whose serial matches cardNumber under
        // cardNumberEquals; no matching token raises KeyOperationException, while a matching token
        // with no public keys gives an empty list.
        log.debug("Pobieranie listy kluczy publicznych z karty: {}", cardNumber);

        ensureInitialized();

        Slot[] slots = findSlots().toArray(new Slot[0]);
        List<PublicKey> keys = new ArrayList<PublicKey>();

        boolean cardFound = false;

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            Token token = slot.getToken();
            if (token != null) {
                TokenInfo tinfo;
                try {
                    tinfo = token.getTokenInfo();
                } catch (PKCS11Exception e) {
                    // Unrecognized and absent tokens are skipped, so they never count as the
                    // wanted card.
                    if (e.getErrorCode() == 225L) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                    } else if (e.getErrorCode() == 224L) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                    continue;
                }
                if (tinfo != null) {
                    if (cardNumberEquals(cardNumber, tinfo.getSerialNumber())) {
                        cardFound = true;

                        // The provider is taken from the map, so the matching slot must already
                        // have a provider from initialization.
                        TokenManager manager = providers.get(slot).getTokenManager();

                        List<iaik.pkcs.pkcs11.objects.Object> listObjects = getPkcs11Objects(token);
                        for (iaik.pkcs.pkcs11.objects.Object tmpobj : listObjects) {
                            if (tmpobj instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
                                keys.add(IAIKPKCS11PublicKey.create(manager, (iaik.pkcs.pkcs11.objects.PublicKey) tmpobj));
                            }
                        }
                    }
                }
            }
        }

        if (!cardFound) {
            log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", cardNumber);
            throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
        }

        return keys;
    }

    /**
     * Funkcja pobiera wszystkie obiekty z wskazanego tokena
     *
     * @param token
     * @return
     * @throws TokenException
     * @throws IOException
     */
    public List<iaik.pkcs.pkcs11.objects.Object> getPkcs11Objects(Token token) throws TokenException, IOException {
        // Lists every object on the token. Raw object handles are used so that an object whose
        // attributes cannot be read is skipped with a warning instead of aborting the listing.
        List<iaik.pkcs.pkcs11.objects.Object> result = new ArrayList<iaik.pkcs.pkcs11.objects.Object>();

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();
            Session sess = null;
            try {
                // Unrecognized and absent tokens return an empty immutable list, not an exception.
                sess = openSession(token);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() == 225L) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                    return Collections.emptyList();
                } else if (e.getErrorCode() == 224L) {
                    log.debug("Nieobecny token: {}", token.toString());
                    return Collections.emptyList();
                } else {
                    log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), e);
                    throw e;
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            }

            try {
                // A null template matches every object the session can see, so private objects
                // appear only when the user is already logged in.
                sess.findObjectsInit(null);

                // Goes below the object-level API to C_FindObjects with the raw session handle;
                // handles are turned into objects one at a time by Object.getInstance.
                long[] objs = sess.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(sess.getSessionHandle(), 1);

                while (objs.length > 0) {
                    try {
                        result.add(iaik.pkcs.pkcs11.objects.Object.getInstance(sess, objs[0]));
                    } catch (Exception ex) {
                        log.warn("B\u0142\u0105d podczas odczytu obiektu. Obiekt zostanie pomini\u0119ty", ex);
                    }

                    objs = sess.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(sess.getSessionHandle(), 1);
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            } catch (Exception e) {
                log.error("", e);
                // Non-token failures are rethrown as IOException carrying only the message; the
                // original exception is logged just above.
                throw new IOException(e.getMessage());
            } finally {
                // Ending the search and releasing the session happen in finally, each in its own
                // try, so a failure in the first does not prevent the second.
                try {
                    sess.findObjectsFinal();
                } catch (TokenException e) {
                    log.error("B\u0142\u0105d podczas zamykania sesji", e);
                }

                try {
                    releaseSession(sess);
                } catch (TokenException e) {
                    log.error("B\u0142\u0105d podczas zamykania sesji", e);
                }
            }
        }

        return result;
    }

    /**
     * Funkcja usuwa uszkodzone obiekty ze wszystkich slotow
     *
     * @param pin
     * @return liczba wykrytych i usunietych obiektow
     * @throws TokenException
     * @throws IOException
     */
    public int destroyCorruptedObjects(char[] pin) throws TokenException, IOException {
        // Sums the number of destroyed objects over all slots; a failure on one slot stops the
        // loop and discards the running total.
        int count = 0;

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();
            for (Slot slot : findSlots()) {
                count += destroyCorruptedObjects(slot.getToken(), pin);
            }
        }

        return count;
    }

    /**
     * Funkcja usuwa uszkodzone obiekty z wskazanego tokena
     *
     * @param token
     * @param pin
     * @return liczba wykrytych i usunietych obiektow
     * @throws TokenException
     * @throws IOException
     */
    public int destroyCorruptedObjects(Token token, char[] pin) throws TokenException, IOException {
        // Opens a read-write session, logs in with the PIN and reads every object; objects whose
        // read fails with CKR_FUNCTION_FAILED and a device error below 0x9000 are destroyed and
        // counted. Unrecognized or absent tokens return 0.
        int count = 0;

        synchronized (Pkcs11Manager.class) {
            ensureInitialized();
            Session sess = null;
            try {
                sess = openSessionWithMode(token, true);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() == 225L) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                    return 0;
                } else if (e.getErrorCode() == 224L) {
                    log.debug("Nieobecny token: {}", token.toString());
                    return 0;
                } else {
                    log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), e);
                    throw e;
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            }

            /**
             * Zalogowanie sesji do tokenu przed odczytem obiektow
             */
            try {
                Slot ps = token.getSlot();
                IAIKPkcs11 ip = getOrCreateProvider(ps);
                TokenManager managertoken = ip.getTokenManager();
                // Login goes through the provider's token manager; an already logged-in user is
                // accepted, every other login error propagates.
                managertoken.loginUser(sess, pin);
            } catch (PKCS11Exception ex) {
                // 256 = CKR_USER_ALREADY_LOGGED_IN
                if (ex.getErrorCode() != 256L) {
                    throw ex;
                }
            }

            try {
                sess.findObjectsInit(null);

                long[] objs;

                objs = sess.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(sess.getSessionHandle(), 1);

                while (objs.length > 0) {
                    try {
                        iaik.pkcs.pkcs11.objects.Object.getInstance(sess, objs[0]);
                    } catch (PKCS11Exception ex) {
                        log.warn("B\u0142\u0105d podczas odczytu obiektu", ex);

                        // 6 = CKR_FUNCTION_FAILED; obiekt uszkodzony, gdy kod bledu urzadzenia jest ponizej 0x9000
                        if (ex.getErrorCode() == 6L) {
                            // Only the low 16 bits of the device error are compared. Example: a
                            // device error 0x00016A82 becomes 0x6A82 = 27266, below 36864, so the
                            // object is destroyed; 0x9000 itself and anything above it are kept.
                            long error = sess.getSessionInfo().getDeviceError() & 0xFFFF;
                                if (error < 36864L) {
                                    log.warn("Obiekt jest uszkodzony i zostanie usuni\u0119ty");
                                    // The object is destroyed by its raw handle within the running
                                    // search; count rises by one for each destroyed object.
                                    sess.getToken().getSlot().getModule().getPKCS11Module().C_DestroyObject(sess.getSessionHandle(), objs[0]);
                                    count++;
                            }
                        } else {
                            // Any read failure other than CKR_FUNCTION_FAILED aborts the scan and
                            // propagates.
                            throw ex;
                        }
                    }

                    objs = sess.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(sess.getSessionHandle(), 1);
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            } catch (Exception e) {
                log.error("", e);
                throw new IOException(e.getMessage());
            } finally {
                try {
                    sess.findObjectsFinal();
                } catch (TokenException e) {
                    log.error("B\u0142\u0105d podczas zamykania sesji", e);
                }

                try {
                    releaseSession(sess);
                } catch (TokenException e) {
                    log.error("B\u0142\u0105d podczas zamykania sesji", e);
                }
            }
        }

        return count;
    }

    public List<TokenInfo> getTokenInfoList() throws TokenException, KeyOperationException {
        // Not synchronized on the class. A PKCS11Exception from initialize propagates as it is,
        // while an IOException becomes a KeyOperationException with the initialization error code.
        if (!isInitialized()) {
            try {
                initialize();
            } catch (IOException exc) {
                log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", exc);
                throw new KeyOperationException(exc, ErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
            }
        }

        List<TokenInfo> result = new ArrayList<TokenInfo>();

        Slot[] slots = findSlots().toArray(new Slot[0]);
        // An empty slot list is an error here, unlike getCardNumbers, which returns an empty
        // array.
        if (slots.length == 0) {
            throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
        }

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];

            try {
                Token token = slot.getToken();
                
                try {
                    // Unrecognized or absent tokens are left out of the list, so the result can be
                    // shorter than the slot list.
                    result.add(token.getTokenInfo());
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() == 225L) {
                        log.debug("Nierozpoznany token w slocie {}", token.toString());
                    } else if (e.getErrorCode() == 224L) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                    continue;
                }
            } catch (TokenException ex) {
                log.error("", ex);
                throw ex;
            }
        }

        return result;
    }

    public List<Token> getTokens() throws TokenException {
        // Returns one entry per listed slot in findSlots order; no token info is read, so
        // unrecognized tokens are included.
        ensureInitialized();
        List<Token> result = new ArrayList<Token>();
        Slot[] slots = findSlots().toArray(new Slot[0]);
        if (slots.length == 0) {
            throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
        }

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            result.add(slot.getToken());
        }
        return result;
    }
    
    public Token getToken(String serialNumber) throws TokenException, KeyOperationException {
        // Returns the first token whose serial matches under cardNumberEquals; unrecognized or
        // absent tokens are skipped, and no match raises KeyOperationException.
        if (StringUtils.isBlank(serialNumber)) {
            throw new IllegalArgumentException("cardSerialNumber is empty");
        }

        ensureInitialized();

        Slot[] slots = findSlots().toArray(new Slot[0]);
        if (slots.length == 0) {
            throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
        }

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];

            try {
                Token token = slot.getToken();
                
                try {
                    if (cardNumberEquals(serialNumber, token.getTokenInfo().getSerialNumber())) {
                        return token;
                    }
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() == 225L) {
                        log.debug("Nierozpoznany token w slocie {}", token.toString());
                    } else if (e.getErrorCode() == 224L) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                    continue;
                }
            } catch (TokenException ex) {
                log.error("", ex);
                throw ex;
            }
        }

        log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", serialNumber);
        throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
    }
    
    public boolean isPinInitialized(String cardNumber) throws TokenException, KeyOperationException {
        // Returns true when the matching token's user PIN is not locked and false when it is.
        // Blank card numbers or a blank token serial make cardNumberEquals throw
        // IllegalArgumentException.
        if (!isInitialized()) {
            try {
                initialize();
            } catch (IOException exc) {
                log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", exc);
                throw new KeyOperationException(exc, ErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
            }
        }

        Slot[] slots = findSlots().toArray(new Slot[0]);
        if (slots.length == 0) {
            throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
        }

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            Token token = slot.getToken();
            TokenInfo tokenInfo;
            
            try {
                tokenInfo = token.getTokenInfo();
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() == 225L) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                } else if (e.getErrorCode() == 224L) {
                    log.debug("Nieobecny token: {}", token.toString());
                } else {
                    log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                    throw e;
                }
                continue;
            }
            
            if (tokenInfo != null) {
                String serial = tokenInfo.getSerialNumber().trim();
                boolean samecard = cardNumberEquals(serial, cardNumber);
                if (samecard) {
                    return !tokenInfo.isUserPinLocked();
                } else {
                    log.debug("Wykryto inn\u0105 ni\u017c poszukiwana kart\u0119. Poszukiwana: {},  Znaleziona: {}", cardNumber, serial);
                }
            }
        }

        log.error("Karta o podanym numerze seryjnym nie zosta\u0142a odnaleziona");
        throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
    }

    /**
     * Funkcja nadaje nowy kod PIN na karcie po zalogowaniu kodem PUK.
     *
     * @param previousPin - kod PUK (SO)
     * @param newpin - nowy kod PIN
     * @param cardSerialNumber
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void initPin(char[] previousPin, char[] newpin, String cardSerialNumber) throws TokenException, KeyOperationException {
        // samePin false means the call fails with PIN_ALREADY_INITIALIZED when the user PIN is not
        // locked.
        initPin(previousPin, newpin, cardSerialNumber, false);
    }

    /**
     * Funkcja nadaje nowy kod PIN na karcie po zalogowaniu kodem PUK.
     *
     * @param previousPin - kod PUK (SO)
     * @param newPin - nowy kod PIN
     * @param cardSerialNumber
     * @param samePin - true - nadaje PIN rowniez gdy PIN nie jest zablokowany,
     * false - gdy PIN nie jest zablokowany zglaszany jest blad
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void initPin(char[] previousPin, char[] newPin, String cardSerialNumber, boolean samePin) throws TokenException, KeyOperationException {
        // Logs in as security officer with the PUK and sets a new user PIN on every token whose
        // serial matches. The session is opened directly, not through the cache, and is logged out
        // and closed in finally.
        log.info("Ustalanie nowego kodu PIN");

        cardSerialNumber = cardSerialNumber.trim();

        synchronized (Pkcs11Manager.class) {
            if (!isInitialized()) {
                try {
                    initialize();
                } catch (IOException exc) {
                    log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", exc);
                    throw new KeyOperationException(exc, ErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = findSlots().toArray(new Slot[0]);
            if (slots.length == 0) {
                throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
            }

            boolean found = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();

                TokenInfo tokenInfo;
                try {
                    tokenInfo = token.getTokenInfo();
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() == 225L) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                    } else if (e.getErrorCode() == 224L) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                    continue;
                }

                if (tokenInfo != null) {
                    String serial = tokenInfo.getSerialNumber().trim();
                    boolean samecard = cardNumberEquals(serial, cardSerialNumber);
                    if (samecard) {
                        found = true;

                        // Example: samePin false and an unlocked user PIN raise
                        // PIN_ALREADY_INITIALIZED before any login, so the PUK retry counter is
                        // not touched.
                        if (!samePin && !tokenInfo.isUserPinLocked()) {
                            log.error("Kod PIN jest ju\u017c zainicjowany");
                            throw new KeyOperationException(ErrorCode.UNI_PKCS11_PIN_ALREADY_INITIALIZED);
                        }

                        Session session = null;
                        try {
                            session = token.openSession(true, true, null, null);
                            try {
                                // false selects the security officer; CKR_PIN_INCORRECT becomes
                                // the ckrPukIncorrect message and any other login error a generic
                                // login failure.
                                session.login(false, previousPin);
                            } catch (PKCS11Exception e) {
                                log.error("", e);
                                if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                                    throw new TokenException(messages.getString("ckrPukIncorrect"), e);
                                } else {
                                    throw new TokenException(messages.getString("B\u0142\u0105d logowania do karty"), e);
                                }
                            }

                            try {
                                // initPIN sets the user PIN from the security officer's session;
                                // CKR_PIN_INVALID, which a token returns for a PIN outside its
                                // rules, gets its own message.
                                session.initPIN(newPin);
                            } catch (PKCS11Exception ex) {
                                log.error("", ex);
                                if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INVALID) {
                                    throw new TokenException(MessageFormat.format(messages.getString("ckrPinPukInvalid"), getCodeName(true)), ex);
                                } else {
                                    throw new TokenException(MessageFormat.format(messages.getString("B\u0142\u0105d podczas nadawania nowego kodu {0}"), getCodeName(true)), ex);
                                }
                            }
                        } finally {
                            if (session != null) {
                                try {
                                    session.logout();
                                } catch (TokenException e) {
                                    log.debug("Nie uda\u0142o si\u0119 wylogowa\u0107", e);
                                }

                                try {
                                    session.closeSession();
                                } catch (TokenException ex) {
                                    log.debug("Nie uda\u0142o si\u0119 zamkn\u0105\u0107 sesji", ex);
                                }
                            }
                        }
                    } else {
                        log.debug("Wykryto inn\u0105 ni\u017c poszukiwana kart\u0119. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
                    }
                }
            }

            if (!found) {
                log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", cardSerialNumber);
                throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
            }
        }
        log.info("Ustalanie kodu PIN zako\u0144czone");
    }

    /**
     * Funkcja do dodawania certyfikatu do klucza na karcie
     *
     * @param cert {@link X509Certificate} do zaimportowania
     * @param pin kod PIN
     * @param cardSerialNumber numer karty do ktorej importowany ma byc certyfikat
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void addCertificateToKey(X509Certificate cert, char[] pin, String cardSerialNumber) throws TokenException, KeyOperationException {
        // For the card with the given serial: load its key store with the PIN, delete certificate
        // objects identical to cert, find the private key whose RSA modulus matches the
        // certificate, and store the certificate under that key's alias.
        log.info("Wgrywanie na kart\u0119 certyfikatu: {}", CertificateStrings.getSubjectAndSerialNumberString(cert));

        synchronized (Pkcs11Manager.class) {
            if (!isInitialized()) {
                try {
                    initialize();
                } catch (IOException exc) {
                    log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", exc);
                    throw new KeyOperationException(exc, ErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = findSlots().toArray(new Slot[0]);
            if (slots.length == 0) {
                throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
            }

            boolean found = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                TokenKeyStore ks = null;

                try {
                    Token token = slot.getToken();
                    TokenInfo tokenInfo;
                    try {
                        tokenInfo = token.getTokenInfo();
                    } catch (PKCS11Exception e) {
                        if (e.getErrorCode() == 225L) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                        } else if (e.getErrorCode() == 224L) {
                            log.debug("Nieobecny token: {}", token.toString());
                        } else {
                            log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                            throw e;
                        }
                        continue;
                    }

                    if (tokenInfo == null) {
                        continue;
                    }

                    String serial = tokenInfo.getSerialNumber().trim();
                    boolean samecard = cardNumberEquals(serial, cardSerialNumber);
                    if (samecard) {
                        found = true;

                        IAIKPkcs11 provider = getOrCreateProvider(slot);
                        ks = provider.getTokenManager().getKeyStore();

                        String providerName = provider.getName();

                        log.info("Wczytywanie magazynu kluczy");

                        // UTF-8 is a charset every Java platform must support, so the
                        // RuntimeException branch exists only to satisfy the checked exception.
                        InputStream stream = null;
                        try {
                            stream = new ByteArrayInputStream(providerName.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException ex) {
                            throw new RuntimeException(ex);
                        }

                        try {
                            ks.load(stream, pin);
                        } catch (Exception ex) {
                            log.error("", ex);
                            throw new TokenException(messages.getString("B\u0142\u0105d podczas odczytu karty"), ex);
                        }

                        log.info("Usuwanie duplikat\u00f3w wgrywanego certyfikatu");
                        try {
                            // Identical certificate objects are removed first so that writing the
                            // key entry leaves one copy of the certificate on the card.
                            removeCertificateDuplicates(token, pin, cert);
                        } catch (TokenException ex) {
                            log.error("", ex);
                            throw new TokenException(messages.getString("B\u0142\u0105d podczas usuwania duplikat\u00f3w certyfikatu"), ex);
                        }

                        log.info("Wyszukiwanie klucza prywatnego");
                        KeyEntry ke = null;
                        try {
                            ke = findKeyEntry(ks, cert);
                        } catch (Exception ex) {
                            log.error("", ex);
                            throw new TokenException(String.format("%s %s", messages.getString("B\u0142\u0105d podczas wyszukiwania klucza prywatnego."), ex.getMessage()), ex);
                        }

                        // findKeyEntry returns null when key entries exist but none matches, and
                        // throws when the store has no key entries at all; both cases end here
                        // with a TokenException.
                        if (ke == null) {
                            throw new TokenException(messages.getString("Nie znaleziono klucza prywatnego odpowiadaj\u0105cego certyfikatowi wgrywanemu na kart\u0119."));
                        }

                        log.info("Zapis certyfikatu na kart\u0119");
                        try {
                            // setKeyEntry with a null password and a one-element chain binds the
                            // certificate to the existing private key under its current alias.
                            ks.setKeyEntry(ke.getAlias(), ke.getPrivateKey(), null, new X509Certificate[]{cert});
                        } catch (KeyStoreException ex) {
                            log.error("", ex);
                            throw new TokenException(messages.getString("B\u0142\u0105d podczas wgrywania certyfikatu na kart\u0119"), ex);
                        }
                    } else {
                        log.debug("Wykryto inn\u0105 ni\u017c poszukiwana kart\u0119. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
                    }
                } finally {
                    // Runs for every slot that matched, on success or failure: logs the key store
                    // out and closes every session the application holds on that token, including
                    // any opened by openSessionWithMode.
                    if (ks != null) {
                        try {
                            ks.logout();
                        } catch (Exception ex) {
                            log.warn("B\u0142\u0105d podczas wylogowywania", ex);
                        }
                        try {
                            ks.getTokenManager().getToken().closeAllSessions();
                        } catch (Exception ex) {
                            log.warn("B\u0142\u0105d podczas wylogowywania", ex);
                        }
                    }
                }
            }

            if (!found) {
                log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", cardSerialNumber);
                throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
            }
        }

        log.info("Wgrywanie certyfikatu zako\u0144czone");
    }

    /**
     * Funkcja, ktora usuwa z tokena certyfikaty identyczne z podanym
     *
     * @param token {@link Token}
     * @param pin - PIN
     * @param cert {@link X509Certificate}
     * @throws TokenException
     */
    protected void removeCertificateDuplicates(Token token, char[] pin, X509Certificate cert) throws TokenException {
        // Opens a read-write session, collects every certificate object whose stored value equals
        // cert's DER encoding and destroys them after the scan. Only the search is finished here;
        // the session is left to the caller, which in addCertificateToKey closes all sessions of
        // the token.
        log.debug("Usuwanie z karty duplikat\u00f3w certyfikatu: {}", CertificateStrings.getSubjectAndSerialNumberString(cert));

        Session s = null;
        try {
            s = openSessionWithMode(token, true);
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() == 225L) {
                log.debug("Nierozpoznany token: {}", token.toString());
            } else if (e.getErrorCode() == 224L) {
                log.debug("Nieobecny token: {}", token.toString());
            } else {
                log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), e);
                throw e;
            }
            return;
        }

        try {
            List<X509PublicKeyCertificate> list = new ArrayList<X509PublicKeyCertificate>();
            byte[] contentEncoding;
            try {
                contentEncoding = cert.getEncoded();
            } catch (CertificateEncodingException e) {
                throw new TokenException(e);
            }

            s.findObjectsInit(null);

            iaik.pkcs.pkcs11.objects.Object[] objs = s.findObjects(1);

            while (objs.length > 0) {
                iaik.pkcs.pkcs11.objects.Object object = objs[0];
                if (object instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate cobj = (X509PublicKeyCertificate) object;
                    byte[] b2 = cobj.getValue().getByteArrayValue();
                    // Whole-encoding equality, so a certificate with the same subject and serial
                    // but any differing byte is not treated as a duplicate.
                    if (Arrays.equals(contentEncoding, b2)) {
                        list.add(cobj);
                    }
                }

                objs = s.findObjects(1);
            }

            log.debug("Znaleziono {} duplikat\u00f3w certyfikatu", list.size());
            for (X509PublicKeyCertificate cert2 : list) {
                s.destroyObject(cert2);
            }
            log.debug("Wszystkie duplikaty zosta\u0142y pomy\u015blnie usuni\u0119te");
        } finally {
            if (s != null) {
                try {
                    s.findObjectsFinal();
                } catch (TokenException e) {
                    log.error("B\u0142\u0105d podczas zamykania sesji wyszukiwania", e);
                }
            }
        }
    }

    /**
     * Funkcja wywolujaca generacje kluczy z domyslna dlugoscia 2048
     *
     * @param cardSerialNumber numer seryjny karty
     * @param pin kod PIN
     * @param keyPassword haslo klucza; gdy null, generowane jest losowo
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void generateKeyPairOnCard(String cardSerialNumber, char[] pin, char[] keyPassword) throws TokenException, KeyOperationException {
        // Generates a 2048-bit RSA pair and discards the returned KeyPair.
        generateRSAKeyPair(cardSerialNumber, pin, keyPassword, 2048);
    }
    
     /**
     * Generacja kluczy z domyslna dlugoscia 2048
     *
     * @param cardSerialNumber numer seryjny karty
     * @param pin kod PIN
     * @param keyPassword haslo klucza; gdy null, generowane jest losowo
     * @throws TokenException
     * @throws KeyOperationException
     */
    public KeyPair generateRSAKeyPair(String cardSerialNumber, char[] pin, char[] keyPassword) throws TokenException, KeyOperationException {
        return generateRSAKeyPair(cardSerialNumber, pin, keyPassword, 2048);
    }

    /**
     * Generacja kluczy. Metoda nie zapisuje certyfikatu na karcie, jedynie
     * generuje klucze.
     *
     * @param cardSerialNumber numer seryjny karty
     * @param pin kod PIN
     * @param keyPassword haslo klucza; gdy null, generowane jest losowo
     * @param keySize dlugosc klucza w bitach
     * @throws TokenException w momencie wystapienia bledu
     * @throws KeyOperationException
     */
    public KeyPair generateRSAKeyPair(String cardSerialNumber, char[] pin, char[] keyPassword, int keySize) throws TokenException, KeyOperationException {
        // Logs into each matching token in a read-write session and generates an RSA pair of
        // keySize bits. When several tokens match, each gets a pair and only the last one is
        // returned.
        log.info("Generacja pary kluczy na karcie");

        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("cardSerialNumber is empty");
        }
        if (keySize <= 0) {
            throw new IllegalArgumentException("keySize must be grater than zero");
        }

        if (null == keyPassword) {
            // A null key password is replaced by a random UUID string, 36 characters in the form
            // 8-4-4-4-12 hex digits separated by hyphens.
            keyPassword = UUID.randomUUID().toString().toCharArray();
        }

        KeyPair keyPair = null;

        synchronized (Pkcs11Manager.class) {
            if (!isInitialized()) {
                try {
                    initialize();
                } catch (IOException exc) {
                    log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", exc);
                    throw new KeyOperationException(exc, ErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = findSlots().toArray(new Slot[0]);
            if (slots.length == 0) {
                throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
            }

            boolean found = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Session session = null;

                try {
                    Token token = slot.getToken();
                    TokenInfo tokenInfo;

                    try {
                        tokenInfo = token.getTokenInfo();
                    } catch (PKCS11Exception e) {
                        if (e.getErrorCode() == 225L) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                        } else if (e.getErrorCode() == 224L) {
                            log.debug("Nieobecny token: {}", token.toString());
                        } else {
                            log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                            throw e;
                        }
                        continue;
                    }

                    if (tokenInfo != null) {
                        String serial = tokenInfo.getSerialNumber().trim();
                        boolean samecard = cardNumberEquals(serial, cardSerialNumber);
                        if (samecard) {
                            found = true;

                            try {
                                session = openSessionWithMode(token, true);
                            } catch (PKCS11Exception e) {
                                if (e.getErrorCode() == 225L) {
                                    log.debug("Nierozpoznany token: {}", token.toString());
                                } else if (e.getErrorCode() == 224L) {
                                    log.debug("Nieobecny token: {}", token.toString());
                                } else {
                                    log.error("B\u0142\u0105d podczas otwierania sesji. Token: {}", token.toString(), e);
                                    throw e;
                                }
                                // A token that cannot be opened still counts as found, so no
                                // card-not-found error follows; session is still null, so the
                                // finally block does nothing for it.
                                continue;
                            } catch (TokenException ex) {
                                log.error("", ex);
                                throw ex;
                            }

                            /**
                             * Zalogowanie sesji do tokenu
                             */
                            IAIKPkcs11 provider = getOrCreateProvider(slot);
                            TokenManager manager = provider.getTokenManager();
                            try {
                                // Login goes through the provider's token manager on the same
                                // session that generates the keys; an already logged-in user is
                                // accepted.
                                manager.loginUser(session, pin);
                            } catch (PKCS11Exception ex) {
                                // 256 = CKR_USER_ALREADY_LOGGED_IN
                                if (ex.getErrorCode() != 256L) {
                                    throw ex;
                                }
                            }

                            try {
                                log.info("Generowanie kluczy...");
                                keyPair = TokenKeyUtils.generateRSAKeyPair(manager, session, keySize, keyPassword);
                            } catch (Exception ex) {
                                String msg = messages.getString("B\u0142\u0105d podczas generowania kluczy na karcie");
                                // The device error from the session info is appended to the
                                // message to help diagnose card-side failures.
                                if (session != null) {
                                    if (session.getSessionInfo() != null) {
                                        msg += " (deviceError: " + session.getSessionInfo().getDeviceError() + ")";
                                    }
                                }
                                log.error(msg, ex);
                                throw new TokenException(msg, ex);
                            }
                        } else {
                            log.debug("Wykryto inn\u0105 ni\u017c poszukiwana kart\u0119. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
                        }
                    }
                } finally {
                    // Runs for every slot: logs out and releases the session if one was opened,
                    // with failures only logged so the generation result or error is kept.
                    if (session != null) {
                        try {
                            session.logout();
                        } catch (TokenException e) {
                            log.debug("Nie uda\u0142o si\u0119 wylogowa\u0107", e);
                        }

                        try {
                            releaseSession(session);
                        } catch (TokenException ex) {
                            log.error("B\u0142\u0105d podczas zamykania sesji", ex);
                        }
                    }
                }
            }

            if (!found) {
                log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", cardSerialNumber);
                throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
            }
        }
        
        log.info("Zako\u0144czono generacj\u0119 pary kluczy");

        return keyPair;
    }

    public String[] getCardNumbers() throws PKCS11Exception, KeyOperationException {
        // Returns an array parallel to the findSlots list. Example: three slots where the second
        // token is absent give {s0, null, s2}; no slots gives an empty array rather than an error.
        log.info("Pobieranie numer\u00f3w kart");

        synchronized (Pkcs11Manager.class) {
            if (!isInitialized()) {
                try {
                    initialize();
                } catch (IOException exc) {
                    log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", exc);
                    throw new KeyOperationException(exc, ErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = findSlots().toArray(new Slot[0]);
            if (slots.length == 0) {
                return new String[0];
            }

            String[] cardNumbers = new String[slots.length];

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();
       
                TokenInfo tokenInfo;
                try {
                    tokenInfo = token.getTokenInfo();
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() == 225L) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                    } else if (e.getErrorCode() == 224L) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                    continue;
                }
                
                if (tokenInfo != null) {
                    String serial = tokenInfo.getSerialNumber().trim();
                    cardNumbers[i] = serial;
                }
            }

            log.info("Pobrano numery kart");

            return cardNumbers;
        }
    }

    public void addKeyAndCertificateToCard(String cardSerialNumber, char[] pin, PrivateKey privateKey, X509Certificate cert) throws TokenException, KeyOperationException {
        // Same card lookup as addCertificateToKey; the key store is loaded with the PIN and
        // TokenKeyUtils.addKeyAndCertificate writes the key and certificate. Every matching slot
        // is logged out and has all its sessions closed in finally.
        log.info("Dodawanie klucza do karty");

        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("cardSerialNumber is empty");
        }
        if (null == privateKey) {
            throw new IllegalArgumentException("privateKey is null");
        }
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }

        synchronized (Pkcs11Manager.class) {
            if (!isInitialized()) {
                try {
                    initialize();
                } catch (IOException exc) {
                    log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", exc);
                    throw new KeyOperationException(exc, ErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = findSlots().toArray(new Slot[0]);
            if (slots.length == 0) {
                throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
            }

            boolean found = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                TokenKeyStore ks = null;

                try {
                    Token token = slot.getToken();
                    TokenInfo tokenInfo;
                    
                    try {
                        tokenInfo = token.getTokenInfo();
                    } catch (PKCS11Exception e) {
                        if (e.getErrorCode() == 225L) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                        } else if (e.getErrorCode() == 224L) {
                            log.debug("Nieobecny token: {}", token.toString());
                        } else {
                            log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                            throw e;
                        }
                        continue;
                    }

                    if (tokenInfo == null) {
                        continue;
                    }

                    String serial = tokenInfo.getSerialNumber().trim();
                    boolean samecard = cardNumberEquals(serial, cardSerialNumber);
                    if (samecard) {
                        found = true;

                        IAIKPkcs11 provider = getOrCreateProvider(slot);
                        ks = provider.getTokenManager().getKeyStore();

                        String providerName = provider.getName();

                        log.info("Wczytywanie magazynu kluczy");

                        InputStream stream = null;
                        try {
                            stream = new ByteArrayInputStream(providerName.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException ex) {
                            throw new RuntimeException(ex);
                        }

                        try {
                            ks.load(stream, pin);
                        } catch (Exception ex) {
                            log.error("", ex);
                            throw new TokenException(messages.getString("B\u0142\u0105d podczas odczytu karty"), ex);
                        }

                        try {
                            log.info("Wgrywanie kluczy...");
                            TokenKeyUtils.addKeyAndCertificate(ks, privateKey, cert);
                        } catch (Exception ex) {
                            log.error("", ex);
                            throw new TokenException(messages.getString("B\u0142\u0105d podczas wgrywania pary kluczy na kart\u0119"), ex);
                        }
                    } else {
                        log.debug("Wykryto inn\u0105 ni\u017c poszukiwana kart\u0119. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
                    }
                } finally {
                    if (ks != null) {
                        try {
                            ks.logout();
                        } catch (Exception ex) {
                            log.error("B\u0142\u0105d podczas wylogowywania", ex);
                        }
                        try {
                            ks.getTokenManager().getToken().closeAllSessions();
                        } catch (Exception ex) {
                            log.error("B\u0142\u0105d podczas wylogowywania", ex);
                        }
                    }
                }
            }

            if (!found) {
                log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", cardSerialNumber);
                throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
            }
        }

        log.info("Zako\u0144czono dodawanie klucza");
    }

    /**
     * Funkcja szuka w magazynie klucza prywatnego odpowiadajacego kluczowi publicznemu certyfikatu
     *
     * @param keyStore
     * @param cert
     * @return
     * @throws TokenException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    private KeyEntry findKeyEntry(KeyStore keyStore, X509Certificate cert) throws TokenException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Walks the store's aliases, skipping certificate-only entries and non-private keys, and
        // returns the first private key whose RSA modulus matches the certificate's public key.
        Enumeration aliases = keyStore.aliases();
        KeyEntry result = null;

        boolean empty = true;

        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();

            if (!keyStore.isKeyEntry(alias)) { //pomijamy certyfikaty
                continue;
            }

            Key key = keyStore.getKey(alias, null);
            // empty turns false for any key entry, public or private, so the exception below fires
            // only when the store has no key entries at all; key entries without a match give
            // null.
            empty = false;

            if (!(key instanceof PrivateKey)) { //pomijamy klucze publiczne
                continue;
            }

            PrivateKey privateKey = (PrivateKey) key;
            PublicKey publicKey = cert.getPublicKey();

            if (corresponds(privateKey, publicKey)) {
                result = new KeyEntry(privateKey, alias);
                break;
            }
        }

        if (empty) {
            throw new TokenException(messages.getString("Nie znaleziono \u017cadnej pary kluczy na karcie"));
        }

        return result;
    }

    protected boolean corresponds(PrivateKey privateKey, PublicKey publicKey) {
        // Only RSA pairs can match: the algorithm names are compared case-insensitively and then
        // the moduli. Example: private and public RSA keys with the same modulus give true, while
        // DSA, ECDSA, DH or any other algorithm always give false.
        boolean result = false;

        if (privateKey.getAlgorithm().equalsIgnoreCase(publicKey.getAlgorithm())) {
            if (privateKey.getAlgorithm().equalsIgnoreCase("RSA") && privateKey instanceof RSAPrivateKey
                    && publicKey instanceof RSAPublicKey) {
                RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;
                RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                BigInteger m1 = rsaPrivateKey.getModulus();
                BigInteger m2 = rsaPublicKey.getModulus();
                result = m1.equals(m2);
            } else if (privateKey.getAlgorithm().equalsIgnoreCase("DSA")) {
                result = false;
            } else if (privateKey.getAlgorithm().equalsIgnoreCase("ECDSA")) {
                result = false;
            } else if (privateKey.getAlgorithm().equalsIgnoreCase("DH")) {
                result = false;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Zmiana kodu PIN na karcie identyfikowanej etykieta tokenu
     *
     * @param oldPin - aktualny kod PIN
     * @param newPin - nowy kod PIN
     * @param sz20cardId - etykieta tokenu
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void changePinOnHSM(char[] oldPin, char[] newPin, String sz20cardId) throws TokenException, KeyOperationException {
        // The card is identified by its token label instead of its serial number, and the user PIN
        // is changed.
        changeCode(oldPin, newPin, sz20cardId, true, true);
    }

    /**
     * Zmiana kodu PIN
     *
     * @param oldPin - aktualny kod PIN
     * @param newPin - nowy kod PIN
     * @param cardSerialNumber - numer seryjny karty
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void changePin(char[] oldPin, char[] newPin, String cardSerialNumber) throws TokenException, KeyOperationException {
        changeCode(oldPin, newPin, cardSerialNumber, true, false);
    }

    /**
     * Zmiana kodu PUK
     *
     * @param oldPuk - aktualny kod PUK
     * @param newPuk - nowy kod PUK
     * @param cardSerialNumber - numer seryjny karty
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void changePuk(char[] oldPuk, char[] newPuk, String cardSerialNumber) throws TokenException, KeyOperationException {
        changeCode(oldPuk, newPuk, cardSerialNumber, false, false);
    }

    /**
     * Funkcja zmieniajaca kod PIN lub PUK
     *
     * @param oldCode
     * @param newCode
     * @param cardIdentifier - etykieta tokenu lub numer seryjny karty
     * @param isPin - true - kod PIN, false - kod PUK
     * @param isSz20 - true - karta identyfikowana etykieta tokenu
     * @throws TokenException
     * @throws KeyOperationException
     */
    private void changeCode(char[] oldCode, char[] newCode, String cardIdentifier, boolean isPin, boolean isSz20) throws TokenException, KeyOperationException {
        // Checks the code is not locked, logs in with the old code as user (PIN) or security
        // officer (PUK), then calls setPIN, which changes the code of the role currently logged
        // in. Every matching token is processed.
        log.info("Zmiana aktualnego kodu {} na nowy", getCodeName(isPin));

        cardIdentifier = cardIdentifier.trim();

        synchronized (Pkcs11Manager.class) {
            if (!isInitialized()) {
                try {
                    initialize();
                } catch (IOException exc) {
                    log.error("B\u0142\u0105d podczas inicjowania modu\u0142u PKCS#11", exc);
                    throw new KeyOperationException(exc, ErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = findSlots().toArray(new Slot[0]);
            if (slots.length == 0) {
                throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
            }

            boolean found = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();
                TokenInfo tokenInfo;
                
                try {
                    tokenInfo = token.getTokenInfo();
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() == 225L) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                    } else if (e.getErrorCode() == 224L) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                    continue;
                }
                
                if (tokenInfo != null) {
                    String identifier;
                    // Labels are compared with cardNumberEquals too, so spaces, leading zeros and
                    // case are ignored. Example: label "0 Sig Card" becomes "SigCard" and matches
                    // "sigcard".
                    if (isSz20) {
                        identifier = tokenInfo.getLabel().trim();
                    } else {
                        identifier = tokenInfo.getSerialNumber().trim();
                    }
                    boolean sameCard = cardNumberEquals(identifier, cardIdentifier);
                    if (sameCard) {
                        found = true;

                        // A locked code fails before login, so no attempt is spent on a code the
                        // card would refuse.
                        if ((!isPin && tokenInfo.isSoPinLocked()) || (isPin && tokenInfo.isUserPinLocked())) {
                            log.error("Kod {} jest zablokowany", getCodeName(isPin));
                            throw new TokenException(MessageFormat.format(messages.getString("B\u0142\u0105d logowania. Kod {0} jest zablokowany"), getCodeName(isPin)));
                        }

                        Session session = null;
                        try {
                            session = token.openSession(true, true, null, null);

                            try {
                                // true logs in as the normal user and false as the security
                                // officer; CKR_PIN_INCORRECT maps to the message for the code in
                                // use.
                                session.login(isPin, oldCode);
                            } catch (PKCS11Exception e) {
                                log.error("B\u0142\u0105d podczas logowania si\u0119 do tokenu kodem {}", getCodeName(isPin), e);
                                if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                                    if (!isPin) {
                                        throw new TokenException(messages.getString("ckrPukIncorrect"), e);
                                    } else {
                                        throw new TokenException(messages.getString("ckrPinIncorrect"), e);
                                    }
                                } else {
                                    throw new TokenException(messages.getString("B\u0142\u0105d logowania do karty"), e);
                                }
                            }

                            try {
                                session.setPIN(oldCode, newCode);
                            } catch (PKCS11Exception ex) {
                                log.error("B\u0142\u0105d podczas ustawiania kodu {}", getCodeName(isPin), ex);
                                if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INVALID) {
                                    throw new TokenException(MessageFormat.format(messages.getString("ckrPinPukInvalid"), getCodeName(isPin)), ex);
                                } else {
                                    throw new TokenException(MessageFormat.format(messages.getString("B\u0142\u0105d podczas nadawania nowego kodu {0}"), getCodeName(isPin)), ex);
                                }
                            }
                        } finally {
                            if (session != null) {
                                try {
                                    session.logout();
                                } catch (TokenException e) {
                                    log.debug("Nie uda\u0142o si\u0119 wylogowa\u0107", e);
                                }

                                try {
                                    session.closeSession();
                                } catch (TokenException ex) {
                                    log.debug("Nie uda\u0142o si\u0119 zamkn\u0105\u0107 sesji", ex);
                                }
                            }
                        }
                    } else {
                        log.debug("Wykryto inn\u0105 ni\u017c poszukiwana kart\u0119. Poszukiwana: {} , Znaleziona: {}", cardIdentifier, identifier);
                    }
                }
            }

            if (!found) {
                log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", cardIdentifier);
                throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
            }
        }

        log.info("Zmiana kodu {} zako\u0144czona", getCodeName(isPin));
    }

    /**
     * Zwraca nazwe kodu.
     *
     * @param isPin - rodzaj kodu: PIN lub PUK
     * @return nazwa PUK lub PIN
     */
    private String getCodeName(boolean isPin) {
        if (!isPin) {
            return "PUK";
        } else {
            return "PIN";
        }
    }

    /**
     * Porownuje numery kart z pominieciem spacji, zer wiodacych i wielkosci liter
     *
     * @param number1
     * @param number2
     * @return true - jesli karta jest ta sama
     */
    public static boolean cardNumberEquals(String number1, String number2) {
        // Example: " 00 12 ab " and "12AB" give "0012ab", then "12ab", which equals "12AB"
        // ignoring case. Only the space character is removed, and "000" and "0" both strip to ""
        // and compare equal. Blank input throws IllegalArgumentException.
        if (StringUtils.isBlank(number1) || StringUtils.isBlank(number2))
            throw new IllegalArgumentException("Pusty numer karty");

            number1 = StringUtils.trim(number1);
            number2 = StringUtils.trim(number2);

            number1 = StringUtils.remove(number1, " ");
            number2 = StringUtils.remove(number2, " ");

            number1 = StringUtils.stripStart(number1, "0");
            number2 = StringUtils.stripStart(number2, "0");

            return number1.equalsIgnoreCase(number2);
    }

    /**
     * Funkcja usuwajaca certyfikat, oraz klucz prywatny i publiczny z karty
     *
     * @param cert - {@link X509Certificate}
     * @param cardSerialNumber - numer seryjny karty
     * @param pin - PIN
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void removeKeyPairAndCertificate(X509Certificate cert, String cardSerialNumber, char[] pin) throws TokenException, KeyOperationException {
        // On each matching card, logs in as user in a read-write session and destroys the
        // certificate equal to cert, RSA public keys with the same encoding and RSA private keys
        // whose modulus matches. Any failure there is wrapped in a RuntimeException.
        if (null == cert)
            throw new IllegalArgumentException("certificate is null");

            if (StringUtils.isBlank(cardSerialNumber))
                throw new IllegalArgumentException("cardSerialNumber is blank");

                // The serial string is used only for log messages.
                String serialNumber = CertificateStrings.getSerialNumberString(cert);

                log.info("Usuwanie kluczy i certyfikatu o numerze seryjnym: {}", serialNumber);

                synchronized (Pkcs11Manager.class) {
                    ensureInitialized();

                    Slot[] slots = findSlots().toArray(new Slot[0]);
                    if (slots.length == 0) {
                        throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
                    }

                    boolean found = false;

                    for (int i = 0; i < slots.length; i++) {
                        Slot slot = slots[i];
                        Token token = slot.getToken();

                        TokenInfo tinfo;
                        try {
                            tinfo = token.getTokenInfo();
                        } catch (PKCS11Exception e) {
                            if (e.getErrorCode() == 225L) {
                                log.debug("Nierozpoznany token: {}", token.toString());
                            } else if (e.getErrorCode() == 224L) {
                                log.debug("Nieobecny token: {}", token.toString());
                            } else {
                                log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                                throw e;
                            }
                            continue;
                        }

                        if (tinfo != null) {
                            String serial = tinfo.getSerialNumber();
                            boolean samecard = cardNumberEquals(serial, cardSerialNumber);
                            if (samecard) {
                                found = true;

                                IAIKPkcs11 provider = providers.get(slot);
                                Session session = null;

                                try {
                                    session = openSessionWithMode(token, true);

                                    // Unlike removeUncertifiedKeyPairs, an already logged-in user
                                    // is not accepted here; that error also ends up as a
                                    // RuntimeException.
                                    session.login(true, pin);

                                    // The object list comes from getPkcs11Objects, which uses its
                                    // own session; objects are then destroyed through this
                                    // read-write session.
                                    List<iaik.pkcs.pkcs11.objects.Object> listObjects = getPkcs11Objects(token);
                                    for (iaik.pkcs.pkcs11.objects.Object object : listObjects) {
                                        if (object instanceof X509PublicKeyCertificate) {
                                            X509PublicKeyCertificate certST = (X509PublicKeyCertificate) object;
                                            if (Arrays.equals(cert.getEncoded(), certST.getValue().getByteArrayValue())) {
                                                session.destroyObject(object);
                                                log.debug("Usuni\u0119to certyfikat o numerze seryjnym: {}", serialNumber);
                                            }
                                        } else if (object instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
                                            iaik.pkcs.pkcs11.objects.RSAPublicKey puk = (iaik.pkcs.pkcs11.objects.RSAPublicKey) object;
                                            IAIKPKCS11PublicKey puk2 = IAIKPKCS11PublicKey.create(provider.getTokenManager(), puk);
                                            if (Arrays.equals(cert.getPublicKey().getEncoded(), puk2.getEncoded())) {
                                                session.destroyObject(object);
                                                log.debug("Usuni\u0119to klucz publiczny powi\u0105zany z certyfikatem o numerze seryjnym: {}", serialNumber);
                                            }
                                        } else if (object instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey) {
                                            iaik.pkcs.pkcs11.objects.RSAPrivateKey prk = (iaik.pkcs.pkcs11.objects.RSAPrivateKey) object;
                                            IAIKPKCS11PrivateKey key = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), prk);
                                            if (corresponds(key, cert.getPublicKey())) {
                                                session.destroyObject(object);
                                                log.debug("Usuni\u0119to klucz prywatny powi\u0105zany z certyfikatem o numerze seryjnym: {}", serialNumber);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    throw new RuntimeException(ex);
                                } finally {
                                    if (session != null) {
                                        try {
                                            session.logout();
                                        } catch (TokenException e) {
                                            log.debug("Nie uda\u0142o si\u0119 wylogowa\u0107", e);
                                        }

                                        try {
                                            releaseSession(session);
                                        } catch (TokenException e) {
                                            log.error("B\u0142\u0105d podczas zamykania sesji", e);
                                        }
                                    }
                                }
                            } else {
                                log.debug("Wykryto inn\u0105 ni\u017c poszukiwana kart\u0119. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
                            }
                        }
                    }

                    if (!found) {
                        log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", cardSerialNumber);
                        throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
                    }
                }

                log.info("Zako\u0144czono usuwanie kluczy i certyfikatu o numerze seryjnym: {}", serialNumber);
    }

    /**
     * Usuwa wszystkie niescertyfikowane pary kluczy z karty
     *
     * @param cardSerialNumber - numer karty
     * @param pin - kod PIN
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void removeAllUncertifiedKeyPairs(String cardSerialNumber, char[] pin) throws TokenException, KeyOperationException {
        // A null label and key size 0 mean every private key without a matching certificate is
        // removed with its public key.
        removeUncertifiedKeyPairs(null, cardSerialNumber, pin, 0);
    }

    /**
     * Usuwa niescertyfikowane pary kluczy o podanej dlugosci
     *
     * @param cardSerialNumber - numer karty
     * @param keySize - dlugosc klucza w bitach
     * @param pin - kod PIN
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void removeAllUncertifiedKeyPairs(String cardSerialNumber, int keySize, char[] pin) throws TokenException, KeyOperationException {
        // Only pairs whose public key has exactly keySize modulus bits are removed.
        removeUncertifiedKeyPairs(null, cardSerialNumber, pin, keySize);
    }

    /**
     * Usuwa niescertyfikowane klucze o okreslonej etykiecie
     *
     * @param privateKeyLabel - etykieta w kluczu prywatnym
     * @param cardSerialNumber - numer karty
     * @param pin - kod PIN
     * @throws TokenException
     * @throws KeyOperationException
     */
    public void removeUncertifiedKeyPairWithLabel(String privateKeyLabel, String cardSerialNumber, char[] pin) throws TokenException, KeyOperationException {
        if (StringUtils.isBlank(cardSerialNumber))
            throw new IllegalArgumentException("privateKeyLabel is blank");

        // A null or blank label turns the label filter off, so all uncertified pairs are removed.
        removeUncertifiedKeyPairs(privateKeyLabel, cardSerialNumber, pin, 0);
    }

    private void removeUncertifiedKeyPairs(String privateKeyLabel, String cardSerialNumber, char[] pin, int keySize) throws TokenException, KeyOperationException {
        // For each matching card, sorts the token's objects into certificates, RSA public keys and
        // RSA private keys, then destroys every private key no certificate corresponds to, with
        // its matching public key. Any failure inside is wrapped in a RuntimeException.
        if (StringUtils.isBlank(cardSerialNumber))
            throw new IllegalArgumentException("cardSerialNumber is blank");

            log.info("Usuwanie niescertyfikowanych par kluczy z karty: {}", cardSerialNumber);

            synchronized (Pkcs11Manager.class) {
                ensureInitialized();

                Slot[] slots = findSlots().toArray(new Slot[0]);
                if (slots.length == 0) {
                    throw new TokenException(messages.getString("Nie wykryto \u017cadnych kart"));
                }

                boolean found = false;

                for (int i = 0; i < slots.length; i++) {
                    Slot slot = slots[i];
                    Token token = slot.getToken();

                    TokenInfo tinfo;

                    try {
                        tinfo = token.getTokenInfo();
                    } catch (PKCS11Exception e) {
                        if (e.getErrorCode() == 225L) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                        } else if (e.getErrorCode() == 224L) {
                            log.debug("Nieobecny token: {}", token.toString());
                        } else {
                            log.error("B\u0142\u0105d podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                            throw e;
                        }
                        continue;
                    }

                    if (tinfo != null) {
                        String serial = tinfo.getSerialNumber();
                        boolean samecard = cardNumberEquals(serial, cardSerialNumber);
                        if (samecard) {
                            found = true;

                            IAIKPkcs11 provider = providers.get(slot);
                            Session session = null;

                            try {
                                session = openSessionWithMode(token, true);

                                try {
                                    // An already logged-in user is accepted; any other login
                                    // failure ends the operation.
                                    session.login(true, pin);
                                } catch (PKCS11Exception e) {
                                    // 256 = CKR_USER_ALREADY_LOGGED_IN
                                    if (e.getErrorCode() != 256L) {
                                        throw e;
                                    }
                                }

                                List<X509PublicKeyCertificate> listCerts = new ArrayList<X509PublicKeyCertificate>();
                                List<iaik.pkcs.pkcs11.objects.RSAPublicKey> listPublicKeys = new ArrayList<iaik.pkcs.pkcs11.objects.RSAPublicKey>();
                                List<iaik.pkcs.pkcs11.objects.RSAPrivateKey> listPrivateKeys = new ArrayList<iaik.pkcs.pkcs11.objects.RSAPrivateKey>();

                                List<iaik.pkcs.pkcs11.objects.Object> listObjects = getPkcs11Objects(token);
                                for (iaik.pkcs.pkcs11.objects.Object object : listObjects) {
                                    if (object instanceof X509PublicKeyCertificate) {
                                        X509PublicKeyCertificate certST = (X509PublicKeyCertificate) object;
                                        listCerts.add(certST);
                                    } else if (object instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
                                        iaik.pkcs.pkcs11.objects.RSAPublicKey puk = (iaik.pkcs.pkcs11.objects.RSAPublicKey) object;
                                        listPublicKeys.add(puk);
                                    } else if (object instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey) {
                                        iaik.pkcs.pkcs11.objects.RSAPrivateKey prk = (iaik.pkcs.pkcs11.objects.RSAPrivateKey) object;
                                        listPrivateKeys.add(prk);
                                    }
                                }

                                log.debug("Znaleziono {} certyfikat\u00f3w", listCerts.size());
                                log.debug("Znaleziono {} kluczy publicznych", listPublicKeys.size());
                                log.debug("Znaleziono {} kluczy prywatnych", listPrivateKeys.size());

                                TokenManager manager = provider.getTokenManager();

                                for (iaik.pkcs.pkcs11.objects.RSAPrivateKey pk : listPrivateKeys) {
                                    if (StringUtils.isNotBlank(privateKeyLabel)) {
                                        // Labels are compared character by character, so the
                                        // filter is case-sensitive and whitespace matters.
                                        if (false == Arrays.equals(privateKeyLabel.toCharArray(), pk.getLabel().getCharArrayValue())) {
                                            continue;
                                        }
                                    }

                                    X509PublicKeyCertificate cert = findCertificateForKey(manager, listCerts, pk);
                                    if (null == cert) {
                                        log.debug("Znaleziono niescertyfikowany klucz prywatny: {}", pk.getLabel());

                                        iaik.pkcs.pkcs11.objects.RSAPublicKey pukey = findPublicKeyForKey(manager, listPublicKeys, pk);
                                        if (pukey != null) {
                                            log.debug("Znaleziono klucz publiczny powi\u0105zany z niescertyfikowanym kluczem prywatnym: {}", pk.getLabel());

                                            // The size check applies only when a public key was
                                            // found: a pair of another size is skipped whole,
                                            // while a private key with no public key is destroyed
                                            // whatever keySize says. Example: keySize 2048 and a
                                            // 1024-bit public key keep both keys.
                                            if (keySize > 0) {
                                                if (keySize != pukey.getModulusBits().getLongValue()) {
                                                    log.debug("Dlugosc klucza oczekiwana: {}, pobrana z klucza: {}. Nie usuwam.", keySize, pukey.getModulusBits().getLongValue());
                                                    continue;
                                                }
                                            }
                                            session.destroyObject(pukey);
                                            log.debug("Usuni\u0119to klucz publiczny powi\u0105zany z niescertyfikowanym kluczem prywatnym: {}", pk.getLabel());
                                        }
                                        session.destroyObject(pk);
                                        log.debug("Usuni\u0119to niescertyfikowany klucz prywatny: {}", pk.getLabel());
                                    }
                                }
                            } catch (Exception ex) {
                                throw new RuntimeException(ex);
                            } finally {
                                if (session != null) {
                                    try {
                                        session.logout();
                                    } catch (TokenException e) {
                                        log.debug("Nie uda\u0142o si\u0119 wylogowa\u0107", e);
                                    }

                                    try {
                                        releaseSession(session);
                                    } catch (TokenException e) {
                                        log.error("B\u0142\u0105d podczas zamykania sesji", e);
                                    }
                                }
                            }
                        } else {
                            log.debug("Wykryto inn\u0105 ni\u017c poszukiwana kart\u0119. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
                        }
                    }
                }

                if (!found) {
                    log.error("Karta o numerze seryjnym {} nie zosta\u0142a odnaleziona", cardSerialNumber);
                    throw new KeyOperationException(ErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
                }
            }

            log.info("Zako\u0144czono usuwanie niezcertyfikowanych par kluczy z karty: {}", cardSerialNumber);
    }

    private X509PublicKeyCertificate findCertificateForKey(TokenManager manager, List<X509PublicKeyCertificate> listCerts, iaik.pkcs.pkcs11.objects.RSAPrivateKey pk) throws CertificateException {
        // Parses each stored certificate and returns the first whose public key corresponds to the
        // private key; a certificate that cannot be parsed throws CertificateException and ends
        // the search.
        IAIKPKCS11PrivateKey key = IAIKPKCS11PrivateKey.create(manager, pk);

        for (X509PublicKeyCertificate cert : listCerts) {
            byte[] value = cert.getValue().getByteArrayValue();
            iaik.x509.X509Certificate iaikcert = new iaik.x509.X509Certificate(value);

            PublicKey publicKey = iaikcert.getPublicKey();

            if (corresponds(key, publicKey)) {
                return cert;
            }

        }

        return null;
    }

    private iaik.pkcs.pkcs11.objects.RSAPublicKey findPublicKeyForKey(TokenManager manager, List<iaik.pkcs.pkcs11.objects.RSAPublicKey> listPublicKeys, iaik.pkcs.pkcs11.objects.RSAPrivateKey pk) {
        // Returns the first token public key whose modulus matches the private key, using the same
        // RSA-only test as corresponds.
        IAIKPKCS11PrivateKey key = IAIKPKCS11PrivateKey.create(manager, pk);

        for (iaik.pkcs.pkcs11.objects.RSAPublicKey pukcert : listPublicKeys) {
            IAIKPKCS11PublicKey puk = IAIKPKCS11PublicKey.create(manager, pukcert);
            if (corresponds(key, puk)) {
                return pukcert;
            }
        }

        return null;
    }

    /**
     * Pobranie informacji czy uzywana jest jedna instancja na sterownik
     *
     * @return
     */
    public static boolean isUseSingleInstance() {
        return useSingleInstance;
    }

    /**
     * Ustawienie czy tworzyc jedna instancje czy wiele
     *
     * @param singleInstance
     */
    public static void setUseSingleInstance(boolean singleInstance) {
        // Static and read by getInstance and deinitialize, so it affects all managers; set it
        // before managers are created so instance sharing and use counting agree.
        useSingleInstance = singleInstance;
    }

    /**
     * Klasa przechowujaca klucz prywatny i jego alias. Wykorzystywana przy
     * {@link Pkcs11Manager#findKeyEntry(KeyStore, X509Certificate)}
     */
    public static class KeyEntry {

        /**
         * Klucz prywatny
         */
        private PrivateKey privateKey = null;
        /**
         * Alias wpisu w magazynie kluczy
         */
        private String alias = null;

        /**
         * Konstruktor klasy
         *
         * @param privateKey
         * @param alias
         */
        public KeyEntry(PrivateKey privateKey, String alias) {
            super();
            this.privateKey = privateKey;
            this.alias = alias;
        }

        /**
         * Pobiera klucz prywatny
         *
         * @return {@link PrivateKey}
         */
        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        /**
         * Ustawia klucz prywatny
         *
         * @param privateKey - {@link PrivateKey}
         */
        public void setPrivateKey(PrivateKey privateKey) {
            this.privateKey = privateKey;
        }

        /**
         * Pobranie aliasu
         *
         * @return {@link String} - alias
         */
        public String getAlias() {
            return alias;
        }

        /**
         * Ustawienie aliasu
         *
         * @param alias - {@link String}
         */
        public void setAlias(String alias) {
            this.alias = alias;
        }
    }

    /**
     * Pobranie pozycji defaultowej providera
     *
     * @return
     */
    public static int getProviderPosition() {
        return Pkcs11Manager.defaultProviderPosition;
    }

    /**
     * Ustawienie pozycji defaultowej providera
     *
     * @param position - liczba okreslajaca pozycje
     */
    public static void setProviderPosition(int position) {
        // Changes the default for providers created afterwards; a non-blank configuration value
        // still overrides it in createProvider.
        Pkcs11Manager.defaultProviderPosition = position;
    }

    /**
     * Pobranie Id wybranego slotu
     *
     * @return Id wybranego slotu
     */
    public long getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * Ustawienie slotu, ktory jest przetwarzany
     * @param selectedSlot Id wybranego slotu
     */
    public void setSelectedSlot(long selectedSlot) {
        // Takes effect on the next findSlots call; providers already created for other slots stay
        // registered until deinitialize.
        this.selectedSlot = selectedSlot;
    }
}
