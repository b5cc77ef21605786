/*
 * Handles one sign request from start to end. The JSON request is parsed into a SignDataCommand,
 * and the user is asked to confirm when it asks for SHA-1 signature algorithms or for -T/-C
 * formats with a non-default time-stamp authority. The user then picks a certificate in a dialog,
 * which is checked against the qualified-only, accepted-issuer and serial-number constraints. Its
 * certification path can be built and stored in per-user key store files. The private key comes
 * from a cached or newly entered PIN, and either all data get one XAdES signature or each document
 * is signed by a format-specific signer. The results are wrapped as a "signatures" array, and
 * drivers are finalized before and after the work.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import iaik.asn1.CodingException;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.utils.RFC2253NameParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.LoggerFactory;

import pl.a.a.a.certification.CertificationPath;
import pl.a.a.a.certification.XkmsCertificationPathBuilder;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.pdf.PdfException;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.x500.X500Utils;
import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationAbortedException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.CertificateCryptoService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.cache.PinCache;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.CadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.base.CadesSignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.cadest.CadestSign;
import pl.pelritec.socrates.cryptoagent.command.sign.json.JsonParams;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignableDocument;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignOptions;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignOperation;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.PadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.signing.PadesSignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.padest.PadestSign;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.XadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.signing.XadesSignCommand;
import pl.pelritec.socrates.cryptoagent.command.sign.xadesc.XadescSign;
import pl.pelritec.socrates.cryptoagent.command.sign.xadest.XadestSign;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

/**
 * Handler obslugujacy zlecenie podpisu (sign).
 */
public class SignHandler extends AbstractCommandHandler {

    /**
     * Holds literal quote characters because the value it is compared with is a JsonString; that
     * is also why the format tests in isLegacyTimestampFormat end in a quote.
     */
    private static final String DEFAULT_TSA_ADDRESS = "\"http://tsa.example/qts-17\"";

    /**
     * Passed to the superclass as this handler's name.
     */
    private static final String HANDLER_NAME = "sign";
    /**
     * Stores certification paths whose isQualified flag is true; saveCertificationPath picks this
     * file or the one below by that flag, and loadLocalCertificationPaths reads both.
     */
    private static final File QUALIFIED_KEY_STORE =
        new File(System.getProperty("user.home"), ".SigningAgent/.qualified.jks");
    private static final File NOT_QUALIFIED_KEY_STORE =
        new File(System.getProperty("user.home"), ".SigningAgent/.notqualified.jks");
    /**
     * Used both to load and to store both certification-path key stores, so changing it makes
     * existing files unreadable.
     */
    private static final char[] password = "".toCharArray();

    private final GuiContext guiContext;
    private final CertificateCryptoService certificateCryptoService;
    private final PinCache pinCache;
    private final ResourceBundle bundle;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Asked by confirmUnsupportedAlgorithms; it starts as a Swing dialog and can be replaced
     * through setOptionPane.
     */
    ConfirmDialog confirmDialog;

    private final static String SHA1_CUTOFF_DATE = "2018-06-30";
    private final static String SHA1_BAN_DATE = "2018-07-01";

    /**
     * @param guiContext
     * @param certificateCryptoService
     * @param pinCache
     * @param locale Jezyk aplikacji
     */
    @Inject
    public SignHandler(GuiContext guiContext, CertificateCryptoService certificateCryptoService,
        PinCache pinCache, Locale locale, Options options) {
        // The bundle loaded below supplies the labels and warning text for the
        // unsupported-algorithm dialog, while getMessage and getHandlerMessages come from the
        // superclass.
        super(HANDLER_NAME, locale, guiContext, options);
        this.confirmDialog = new SwingConfirmDialog();
        this.guiContext = guiContext;
        this.certificateCryptoService = certificateCryptoService;
        this.pinCache = pinCache;
        this.bundle = MessageBundles.getBundle(locale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonObject processRequest(CommandRequest commandRequest) throws CommandException2, ParameterException {
        try {
            // It is called here and again in finally, so drivers are finalized both before the
            // request and after it, even when signing throws.
            finalizeDrivers();
            List<JsonObject> responseSignatures = new ArrayList<>(); //Podpis odpowiedzi
            //Parsowanie parametrow
            SignDataCommand command = new SignDataCommand(commandRequest.getObject(), getHandlerMessages(), getOptions());
            // Runs before any certificate or PIN dialog, so a user who cancels the algorithm
            // warning is never asked for a certificate.
            if (confirmUnsupportedAlgorithms(command)) {
                throw new OperationAbortedException().setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
            }

            //Wybor certyfikatu
            CertificateEntry certificateEntry = getCertificate(command.getQualifiedOnly());
            X509Certificate certificate = certificateEntry.getCertificate();

            //Walidacja certyfikatu
            validateQualified(certificate, command.getQualifiedOnly());
            validateAcceptedIssuer(certificate.getIssuerX500Principal(), command.getAcceptedCertificateIssuer());
            validateSerialNumber(command.getSerialNumber(), certificate.getSerialNumber());
            // Its result is not used here; the call matters only for the side effect of saving the
            // XKMS path to the local key store.
            resolveCertificationPath(certificate);

            // One-signature mode accepts only XAdES and XAdES-T data; the other branch signs each
            // entry separately and may use any enabled format.
            if (command.getSignatureProperties().isOneSignForMultipleData()) {
                signOneForMultipleData(responseSignatures, command, certificateEntry);
            } else {
                signEachDocument(responseSignatures, command, certificateEntry);
            }
            return buildResponse(responseSignatures);
        } catch (CommandException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CommandException2(e).setLocalizedUserMessage(getMessage("processRequest.signError"));
        } finally {
            finalizeDrivers();
        }
    }

    private void validateCertificateAlgorithm(CertificateEntry certificate) throws ParseException, OperationAbortedException {

        if (certificate.isCertificateQualified()) {
            if ((certificate.getCertificate().getSigAlgName().equals("SHA1") || certificate.getCertificate().getSigAlgName().equals("SHA/RSA"))
                && certificate.getCertificate().getNotBefore().after(sdf.parse(SHA1_CUTOFF_DATE))) {
                Date now = new Date();
                if (now.after(sdf.parse(SHA1_BAN_DATE))) {
                    JOptionPane.showMessageDialog(null, "Brak mozliwosci wykonania podpisu tym certyfikatem", null, JOptionPane.INFORMATION_MESSAGE);
                    throw new OperationAbortedException("Brak mozliwosci wykonania podpisu tym certyfikatem");
                }
            }
        }
    }

    /**
     * Returns true only when the user cancelled. Each failed check adds its localized label to the
     * warning, e.g. both checks failing gives the two labels joined as "label1,label2". No dialog
     * is shown when nothing was collected.
     */
    private boolean confirmUnsupportedAlgorithms(final SignDataCommand command) {
        List<String> unsupportedAlgorithms = new ArrayList<String>();
        if (!isSignatureAlgorithmAllowed(command)) {
            unsupportedAlgorithms.add(bundle.getString("management.signature"));
        }
        if (!isTimestampAllowed(command.getParameters())) {
            unsupportedAlgorithms.add(bundle.getString("management.timestamp"));
        }
        if (CollectionUtils.isNotEmpty(unsupportedAlgorithms)) {
            int returnVal = confirmDialog.showConfirmDialog(null, bundle.getString("SignPanel.signFiles.wrongAlgorithmWarning"),
                join(unsupportedAlgorithms, ","),
                JOptionPane.OK_CANCEL_OPTION);
            // Only OK continues; cancelling or closing the window counts as an abort, so the
            // caller throws OperationAbortedException.
            return returnVal == JOptionPane.CANCEL_OPTION || returnVal == JOptionPane.CLOSED_OPTION;
        }
        return false;
    }

    /**
     * Returns false only when timeStampAuthority carries a non-empty address that differs from the
     * default and at least one data entry's format ends in -T or -C. With no TSA object, no
     * address or no data array, the result is true.
     */
    private boolean isTimestampAllowed(final JsonObject commandData) {
        boolean timestampAllowed = true;
        if (JsonParams.hasParameter(commandData.getJsonObject("timeStampAuthority"))) {
            final JsonString timesatmpAdress = JsonParams.getParam(commandData.getJsonObject("timeStampAuthority"), "address");
            if (JsonParams.isNotEmpty(timesatmpAdress)) {
                boolean isDefaultTsa = JsonParams.jSonStringEquals(timesatmpAdress, SignHandler.DEFAULT_TSA_ADDRESS);
                final JsonArray signaturesData = commandData.getJsonArray("data");
                if (signaturesData != null) {
                    for (int i = 0; i < signaturesData.size(); i++) {
                        // String.valueOf on a JsonString yields its JSON text with quotes, e.g.
                        // xades-t becomes "\"XADES-T\"" after upper-casing. A missing format
                        // yields "NULL", which never matches.
                        String format = String.valueOf(JsonParams.getParam(signaturesData.getJsonObject(i), "format")).toUpperCase();
                        if (isLegacyTimestampFormat(isDefaultTsa, format)) {
                            timestampAllowed = false;
                            break;
                        }
                    }
                }
            }
        }
        return timestampAllowed;
    }

    /**
     * Each data entry may name its own signatureAlgorithm and otherwise falls back to the
     * command-wide algorithm's enum name. Any name containing SHA1, ignoring case (e.g.
     * "sha1WithRSA"), marks the request. The quotes from JsonString.toString do not affect the
     * contains test.
     */
    private boolean isSignatureAlgorithmAllowed(final SignDataCommand command) {
        boolean signatureAlgorithmAllowed = true;
        final JsonArray signaturesData = command.getParameters().getJsonArray("data");
        if (signaturesData != null) {
            for (int i = 0; i < signaturesData.size(); i++) {
                final JsonString signatureAlgorithmAdress = JsonParams.getParam(signaturesData.getJsonObject(i), "signatureAlgorithm");
                String sigAlg = signatureAlgorithmAdress == null ? command.getSignatureAlgorithm().name() : signatureAlgorithmAdress.toString();
                if (sigAlg.toUpperCase().contains("SHA1")) {
                    signatureAlgorithmAllowed = false;
                    break;
                }
            }
        }
        return signatureAlgorithmAllowed;
    }

    /**
     * Expects an upper-cased, quoted format string as produced in isTimestampAllowed. With the
     * default TSA it always returns false, whatever the format.
     */
    private boolean isLegacyTimestampFormat(final boolean isDefaultTsa, String format) {
        return !isDefaultTsa && (format.endsWith("-T\"") || format.endsWith("-C\""));
    }

    /**
     * Fetching CertificationPath
     *
     * @param certificate
     * @throws IOException
     */
    private void resolveCertificationPath(X509Certificate certificate) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Stays null when local storage is off, and the XKMS builder then receives null instead of
        // a list.
        List<CertificationPath> localCertificationPaths = null;
        if (useLocalCertificateStorage()) {
            localCertificationPaths = loadLocalCertificationPaths();
        }
        if (isXkmsEnabled()) {
            XkmsCertificationPathBuilder xkmsCertificationPathBuilder = new XkmsCertificationPathBuilder();
            CertificationPath certificationPath = xkmsCertificationPathBuilder.getCertificationPath(certificate, localCertificationPaths);
            // Saving needs both a non-null path and enabled local storage, so with storage off the
            // built path is discarded.
            if (certificationPath != null && useLocalCertificateStorage()) {
                saveCertificationPath(certificationPath);
            }
        }
    }

    /**
     * W zaleznosci od tego, czy certyfikat jest kwalifikowany zapisuje go do magazynu dla certyfikatow kwalifikowane lub
     * magazynu dla pozostalych
     *
     * @param certificationPath
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private void saveCertificationPath(CertificationPath certificationPath) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The path's own qualified flag, not the signing certificate's, decides which of the two
        // files receives it.
        File keyStore = certificationPath.isQualified() ? QUALIFIED_KEY_STORE : NOT_QUALIFIED_KEY_STORE;
        saveCertificates(keyStore, certificationPath);
    }

    private void saveCertificates(File keyStore, CertificationPath certificationPath) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Loads the existing file first, so new certificates are merged into what was stored
        // earlier instead of replacing the file's content.
        KeyStore ks = openKeyStore(keyStore);
        certificationPath.getX509CertificateList().stream().forEach(x -> {
            try {
                // The alias is the subject DN text, so a certificate with the same subject DN as a
                // stored one overwrites that entry.
                ks.setCertificateEntry(x.getSubjectDN().getName(), x);
            } catch (KeyStoreException ex) {
            }
        });
        // The whole store is rewritten on each save.
        try (FileOutputStream out = new FileOutputStream(keyStore)) {
            ks.store(out, password);
        }
    }

    private KeyStore openKeyStore(File keyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Default-type key store; reading and writing the files must agree on this type.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        if (keyStore.exists()) {
            try (FileInputStream in = new FileInputStream(keyStore)) {
                ks.load(in, password);
            }
        } else {
            // A missing file gives an empty in-memory store, so the first save creates the file.
            ks.load(null, password);
        }
        return ks;
    }

    /**
     * Wczytywanie z dysku dotychczasowych sciezek certyfikacji
     *
     * @return if empty return empty list
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private List<CertificationPath> loadLocalCertificationPaths() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Returns at most two paths, qualified first. Missing or empty stores are skipped, so with
        // no files the list is empty, not null.
        List<CertificationPath> certificationPaths = new ArrayList<>();
        CertificationPath qualified = toCertificationPath(openKeyStore(QUALIFIED_KEY_STORE), true);
        if (qualified != null) {
            certificationPaths.add(qualified);
        }
        CertificationPath notQualified = toCertificationPath(openKeyStore(NOT_QUALIFIED_KEY_STORE), false);
        if (notQualified != null) {
            certificationPaths.add(notQualified);
        }
        return certificationPaths;
    }

    private CertificationPath toCertificationPath(KeyStore ks, boolean qualified) throws KeyStoreException {
        // An empty store yields null, and the caller drops it instead of adding a path with no
        // certificates.
        if (ks.size() == 0) {
            return null;
        }
        List<X509Certificate> x509CertificateList = new ArrayList<>();
        // Certificates are listed in the key store's alias order, which need not be the chain
        // order in which they were saved.
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            x509CertificateList.add((X509Certificate) ks.getCertificate(e.nextElement()));
        }
        CertificationPath certificationPath = new CertificationPath();
        certificationPath.setX509CertificateList(x509CertificateList);
        certificationPath.setQualified(qualified);
        return certificationPath;
    }

    /**
     * Signs all data with one signature Only many xadeses
     *
     * @param responseSignatures pusta lista, ktora zostanie zapelniona podpisami odpowiedzi, wyjscie.
     * @param command polecenie podpisu
     * @param certEntry certificate
     */
    private void signOneForMultipleData(List<JsonObject> responseSignatures, SignDataCommand command,
        CertificateEntry certEntry) throws CodingException, TokenException, RFC2253NameParserException, IOException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, CodedException, CommandException2 {
        // Fails early, before the PIN prompt, when neither XAdES module is enabled.
        if (!SignatureFormat.XAdES.isModuleEnabled() && !SignatureFormat.XAdES_T.isModuleEnabled()) {
            throw new CommandException2().setLocalizedUserMessage(getMessage("unsupportedOperation"));
        }
        // One key and one PIN prompt serve all documents, since they all share one signature.
        final PrivateKey privateKey = getPrivateKey(certEntry, command);
        List<SignableDocument> allSignables = new ArrayList<>();
        for (int i = 0; i < command.getDataSize(); i++) {
            final SignableDocument signableDocument = command.getData(i);
            // A single entry in another format, or in a disabled XAdES module, rejects the whole
            // request before anything is signed.
            if (isXadesFormat(signableDocument)
                || isXadesTFormat(signableDocument)) {
                // AUTO mode is turned into SIGN or ADD_SIGN here, because processMultiple works on
                // documents whose mode has already been resolved.
                if (signableDocument.getMode().isAuto()) {
                    resolveSignMode(signableDocument);
                }
                allSignables.add(signableDocument);
            } else {
                throw new CommandException2().setLocalizedUserMessage(getMessage("unsupportedOperation"));
            }
        }
        // An anonymous subclass is created with null as the second constructor argument.
        // processMultiple returns one JSON object for the whole batch, so the response list gets
        // exactly one entry.
        JsonObject response = new XadesSignCommand(getHandlerMessages(), null) {
        }.processMultiple(allSignables, certEntry.getCertificate(), privateKey, command.getSignSettings());
        responseSignatures.add(response);
    }

    /**
     * Signs each data with it's own signature
     *
     * @param responseSignatures pusta lista, ktora zostanie zapelniona podpisami odpowiedzi, wyjscie.
     * @param command polecenie podpisu
     * @param certEntry certificate
     */
    private void signEachDocument(List<JsonObject> responseSignatures, SignDataCommand command, CertificateEntry certEntry) throws CodingException, TokenException, RFC2253NameParserException, IOException, InterruptedException, InvocationTargetException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, CodedException, CommandException2 {
        // The key is fetched lazily on the first document. For later documents it is fetched again
        // only for tokens that isCryptoCard recognizes, which means a new cache lookup or PIN
        // prompt per document.
        PrivateKey privateKey = null;
        for (int i = 0; i < command.getDataSize(); i++) {
            final SignableDocument signableDocument = command.getData(i);
            // Also decides whether the countersign dialog disables its select-all checkbox.
            boolean needSelectSignatures = isCryptoCard(certEntry.getToken());
            // Runs before the key is fetched, so cancelling the signature choice aborts without a
            // PIN prompt for that document.
            loadSignatureInfo(signableDocument, needSelectSignatures);
            if (null == privateKey) {
                privateKey = getPrivateKey(certEntry, command);
            }
            if (i > 0 && (needSelectSignatures)) {
                privateKey = getPrivateKey(certEntry, command);
            }

            if (signableDocument.getMode().isAuto()) {
                resolveSignMode(signableDocument);
            }
            try{
            signDocument(signableDocument, responseSignatures, certEntry.getCertificate(), privateKey, command.getSignSettings());
            } catch (CodedException ce) {
                // Retries exactly once, with the same key, when both the error text and the issuer
                // name contain the given markers. A second failure propagates, and other
                // CodedExceptions are rethrown at once.
                if ((ce.getMessage().contains("CKR_GENERAL_ERROR")) && (certEntry.getCertificate().getIssuerX500Principal().getName().contains("CenCert"))) {//retry once on CKR_GENERAL_ERROR for CenCert certificates
                    signDocument(signableDocument, responseSignatures, certEntry.getCertificate(), privateKey, command.getSignSettings());
                } else {
                    throw ce;
                }
            }
        }
    }

    private void signDocument(SignableDocument signableDocument, List<JsonObject> responseSignatures, X509Certificate certificate, PrivateKey privateKey, SignOptions signOptions) throws IOException, InterruptedException, InvocationTargetException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, CodedException, CommandException2 {
        // The format family is chosen first, then the enabled sub-format inside the signer. If the
        // family's modules are disabled, or no family matches, no entry is added for this
        // document.
        if (signableDocument.getFormat().isCAdES() && SignatureFormat.isCadesModulesEnabled()) {
            JsonObject signature = signCades(signableDocument, certificate, privateKey, signOptions);
            responseSignatures.add(signature);
        } else if (signableDocument.getFormat().isXAdES() && SignatureFormat.isXadesModulesEnabled()) {
            JsonObject signature = signXades(signableDocument, certificate, privateKey, signOptions);
            responseSignatures.add(signature);
        } else if (signableDocument.getFormat().isPAdES() && SignatureFormat.isPadesModulesEnabled()) {
            JsonObject signature = signPades(signableDocument, certificate, privateKey, signOptions);
            responseSignatures.add(signature);
        }
    }

    private void loadSignatureInfo(SignableDocument signableDocument, boolean needSelectSignatures) throws IOException, OperationAbortedException {
        // Only countersigning needs to know which existing signatures to sign, so other modes skip
        // the dialog and leave signaturesInfo unset.
        if (signableDocument.getMode().isCounterSign()) {
            List<SignatureInfo> signaturesInfo = selectSignatures(new ByteArrayInputStream(signableDocument.getDecodedContent()),
                signableDocument.getFileName(), needSelectSignatures);
            signableDocument.setSignaturesInfo(signaturesInfo);
        }
    }

    /**
     * Wywoluje dialog wyboru podpisu.
     *
     * @param in arkusz podpisu do przejrzenia
     * @param fileName nazwa podpisu
     * @param needSelectSignatures
     * @return lista zawierajaca wybrane podpisy
     * @throws IOException jesli nie moaza odczytac podanego strumienia
     * @throws OperationAbortedException jesli anulowano wybor podpisu
     */
    private List<SignatureInfo> selectSignatures(InputStream in, String fileName, boolean needSelectSignatures) throws IOException, OperationAbortedException {
        SignatureSelectionDialog listDialog = new SignatureSelectionDialog(
            guiContext.getMainWindow(),
            in,
            fileName,
            true,
            false);
        listDialog.setLocationRelativeTo(null);
        // With select-all disabled, the user picks signatures one by one instead of taking all at
        // once.
        if (needSelectSignatures) {
            listDialog.disableSelectAllCheckbox();
        }
        listDialog.setVisible(true);
        // Read after setVisible returns, so the dialog must have finished when control comes back
        // here.
        List<SignatureInfo> signatures = listDialog.getSelectedSignatures();
        listDialog.dispose();
        listDialog = null;
        // A null selection means the dialog was cancelled, which becomes
        // OperationAbortedException. An empty list is returned as is.
        if (signatures == null) {
            throw new OperationAbortedException().setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
        }
        return signatures;
    }

    /**
     * Recognizes a token by its PKCS#11 module description containing one of the listed driver
     * markers. A null token is treated as not matching.
     */
    public boolean isCryptoCard(Token token) {
        if (null != token) {
            String slot = token.getSlot().getModule().toString();
            return (slot.contains("CCPkiP11")
                || slot.contains("CCP1164")
                || (slot.contains("Graphitep11") || slot.contains("Graphitep1164"))
                );
        }
        return false;
    }

    /**
     * Ustawia tryb podpisu w przypadku AUTO.
     *
     * @param signableDocument aktualnie przetwarzany dokument
     */
    private void resolveSignMode(SignableDocument signableDocument) {
        // A document flagged as a signature, or content recognized as an XAdES, CAdES or PDF
        // signature, gets ADD_SIGN; anything else gets SIGN.
        if (signableDocument.isSignature()) {
            signableDocument.setMode(SignOperation.ADD_SIGN);
        } else if (isSignedContent(signableDocument.getDecodedContent())) {
            signableDocument.setMode(SignOperation.ADD_SIGN);
        } else {
            signableDocument.setMode(SignOperation.SIGN);
        }
    }

    protected void finalizeDrivers() {
        certificateCryptoService.finalizeDrivers();
    }

    private boolean isSignedContent(final byte[] signedDocument) {
        // The library's logger is silenced while its detectors probe the bytes and is then set
        // back to its earlier level, which may be null, meaning inherited.
        final LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        final Logger procertumLogger = ctx.getLogger("pl.pelritec.procertum");
        Level logLevel = procertumLogger.getLevel();
        procertumLogger.setLevel(Level.OFF);
        boolean isSignature = false;
        // Each detector gets its own stream because a check reads and consumes the stream it is
        // given. The checks stop at the first match.
        isSignature = (SignatureUtils.isXAdESSignature(new ByteArrayInputStream(signedDocument)) || SignatureUtils.isCAdESSignature(new ByteArrayInputStream(signedDocument))
            || SignatureUtils.isPDFSignature(new ByteArrayInputStream(signedDocument)));
        procertumLogger.setLevel(logLevel);
        return isSignature;
    }

    /**
     * Wywoluje dialog wyboru certyfikatu
     *
     * @return z uzytkownikiem, wpp anuluj
     * @throws TokenException
     * @throws OperationAbortedException
     */
    public CertificateEntry getCertificate(boolean qualifiedOnly) throws TokenException, OperationAbortedException {
        // The initial list is passed in directly, and the method reference lets the dialog reload
        // the certificate entries from the crypto service.
        CertificateSelectionDialog certSelectDialog = new CertificateSelectionDialog(guiContext.getMainWindow(),
            true,
            getCertificates(),
            this::getCertificates);
        certSelectDialog.setLocationRelativeTo(null);
        // In qualified-only mode the qualified filter is switched on and locked, so the user
        // cannot list other certificates. validateQualified still checks the choice afterwards.
        if (qualifiedOnly) {
            certSelectDialog.setFilterQualifiedCertificatesSelected(true);
            certSelectDialog.setFilterQualifiedCertificatesChangable(false);
        }
        certSelectDialog.toFront();
        certSelectDialog.setAlwaysOnTop(true);
        certSelectDialog.setVisible(true);
        CertificateEntry certificateEntry = certSelectDialog.getCertificateEntry();
        certSelectDialog.dispose();
        certSelectDialog = null;

        // A null entry means the dialog was closed without a choice.
        if (certificateEntry == null) {
            throw new OperationAbortedException().setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
        }
        return certificateEntry;
    }

    /**
     * Zwraca liste certyfikatow z kata.
     *
     * @return lista certyfikatow
     * @throws TokenException
     */
    private Collection<CertificateEntry> getCertificates() throws TokenException {
        return certificateCryptoService.getCertificateEntries();
    }

    /**
     * Pobiera klucz prywatny zwiazny z certyfikatem.
     *
     * @param certEntry certificate
     * @param command Polecenie podpisu
     * @return klucz
     * @throws iaik.asn1.CodingException
     * @throws iaik.pkcs.pkcs11.TokenException
     * @throws iaik.utils.RFC2253NameParserException
     * @throws IOException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.cert.CertificateException
     * @throws CommandException2
     */
    public PrivateKey getPrivateKey(CertificateEntry certEntry, SignDataCommand command) throws CodingException, TokenException, RFC2253NameParserException, IOException, NoSuchAlgorithmException, CertificateException, CommandException2 {
        PrivateKey privateKey;
        //Sprawdz czy jest PIN w cache-u
        String tokenSerialNumber = certEntry.getTokenInfo().getSerialNumber();
        boolean qualified = CertificateValidator.isQualified(certEntry.getCertificate());
        // The cache is keyed by token serial number together with the certificate's qualified
        // status, so one token can hold separate PINs for qualified and other certificates.
        PinEntry pinEntry = pinCache.get(tokenSerialNumber, qualified);

        //Brak PINu w cache-u, wywolaj dialog z pytaniem o PIN
        if (pinEntry == null) {
            EnterPinDialog pinDialog = new EnterPinDialog(guiContext.getMainWindow(), certEntry.getCertificate(), null);
            pinDialog.setVisible(true);
            char[] pin = pinDialog.getPin();
            pinDialog.dispose();
            pinDialog = null;

            // A null PIN means the dialog was cancelled.
            if (pin == null) {
                throw new OperationAbortedException().setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
            } else {
                pinEntry = new PinEntry(pin);
            }
        }

        try {
            //Pobierz klucz prywatny
            privateKey = certificateCryptoService.getPrivateKey(certEntry.getCertificate(), pinEntry.getPin());
        } catch (IAIKPkcs11AuthenticationException e) {
            throw new CommandException2().setLocalizedUserMessage(getMessage("handler.general.operation.badPin"));
        } catch (IAIKPkcs11Exception e) {
            // The locked-PIN case is recognized only through the exception text; other PKCS#11
            // errors are rethrown unchanged.
            if (e.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new CommandException2().setLocalizedUserMessage(getMessage("handler.general.operation.pinLocked"));
            } else {
                throw e;
            }
        }

        // The PIN is cached only when the request carries pin-cache settings, which give the
        // timeout and the number of allowed invocations.
        if (command.getPinCache() != null) {
            //Dodaj PIN do cache
            pinCache.add(tokenSerialNumber, qualified, pinEntry, command.getPinCache().getTimeout(), command.getPinCache().getInvocations());
        }
        // Clears the entry after it is used and possibly cached; this runs only on success, since
        // the failure paths above throw first.
        pinEntry.clear();

        return privateKey;
    }

    private void validateQualified(X509Certificate certificate, boolean qualifiedOnly) throws CertificateException, CommandException2 {
        // Without qualified-only the certificate is accepted whatever its status.
        if (qualifiedOnly) {
            if (!CertificateValidator.isQualified(certificate)) {
                throw new CommandException2().setLocalizedUserMessage(getHandlerMessages().getMessage("validate.notQualified", certificate.getSerialNumber()));
            }
        }
    }

    private void validateAcceptedIssuer(X500Principal certificateIssuer, String acceptedCertificateIssuer) throws CommandException2 {
        try {
            // A null accepted issuer allows any issuer. A CodingException while comparing names
            // gives the same rejection as a mismatch.
            if (acceptedCertificateIssuer != null) {
                final boolean equals = X500Utils.equals(acceptedCertificateIssuer, certificateIssuer);
                if (!equals) {
                    throw new CommandException2().setLocalizedUserMessage(getHandlerMessages().getMessage("validate.certificateNotAccepted"));
                }
            }
        } catch (CodingException ex) {
            throw new CommandException2().setLocalizedUserMessage(getHandlerMessages().getMessage("validate.certificateNotAccepted"));
        }
    }

    private void validateSerialNumber(BigInteger requestedSerialNumber, BigInteger serialNumber) throws CommandException2 {
        // A null requested serial allows any certificate; otherwise BigInteger.equals needs an
        // exact numeric match, whose two values both appear in the message.
        if (requestedSerialNumber != null) {
            if (!requestedSerialNumber.equals(serialNumber)) {
                throw new CommandException2().setLocalizedUserMessage(getHandlerMessages().getMessage("validate.invalidSerialNumber", serialNumber, requestedSerialNumber));
            }
        }
    }

    /**
     * Podpisuje dokument w formacie XADES.
     *
     * @param signableDocument podpisywany plik
     * @param certificate certyfikat
     * @param privateKey klucz
     * @return obiekt zawierajacy plik podpisany
     * @throws java.io.IOException
     * @throws java.net.URISyntaxException
     * @throws java.security.KeyStoreException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.NoSuchProviderException
     * @throws java.security.UnrecoverableKeyException
     * @throws java.security.cert.CertificateException
     */
    private JsonObject signXades(SignableDocument signableDocument, X509Certificate certificate,
        PrivateKey privateKey, SignOptions options)
        throws IOException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        UnrecoverableKeyException, CertificateException, CodedException, CommandException2 {
        // XAdES, XAdES-T and XAdES-C are tried in order, each only if its module is enabled. A
        // disabled module falls through to the unsupported-operation error.
        if (isXadesFormat(signableDocument)) {
            return createXadesSign().process(signableDocument, certificate, privateKey, options);
        } else if (isXadesTFormat(signableDocument)) {
            return createXadestSign().process(signableDocument, certificate, privateKey, options);
        } else if (isXadesCFormat(signableDocument)) {
            return createXadescSign().process(signableDocument, certificate, privateKey, options);
        }
        throw new CommandException2().setLocalizedUserMessage(getMessage("unsupportedOperation"));
    }

    /**
     * This and the two factories below are protected, so a subclass can return other signer
     * instances. Each call builds a new signer.
     */
    protected XadesSignCommand createXadesSign() {
        return new XadesSign(getHandlerMessages());
    }

    protected XadesSignCommand createXadestSign() {
        return new XadestSign(getHandlerMessages());
    }

    protected XadesSignCommand createXadescSign() {
        return new XadescSign(getHandlerMessages());
    }

    private boolean isXadesFormat(SignableDocument doc) {
        return (doc.getFormat() == SignatureFormat.XAdES && SignatureFormat.XAdES.isModuleEnabled());
    }

    private boolean isXadesTFormat(SignableDocument doc) {
        return (doc.getFormat() == SignatureFormat.XAdES_T && SignatureFormat.XAdES_T.isModuleEnabled());
    }

    private boolean isXadesCFormat(SignableDocument doc) {
        return (doc.getFormat() == SignatureFormat.XAdES_C && SignatureFormat.XAdES_C.isModuleEnabled());
    }

    /**
     * Podpisuje dokument w formacie CADES.
     *
     * @param signableDocument podpisywany plik
     * @param certificate certyfikat
     * @param privateKey klucz
     * @return obiekt zawierajacy plik podpisany
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.NoSuchProviderException
     * @throws java.security.UnrecoverableKeyException
     * @throws java.security.cert.CertificateException
     */
    private JsonObject signCades(SignableDocument signableDocument, X509Certificate certificate,
        PrivateKey privateKey, SignOptions options)
        throws IOException, KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
        CodedException, CommandException2 {
        // Only CAdES and CAdES-T with their modules enabled are handled. Other CAdES variants, or
        // disabled modules, give the unsupported-operation error.
        if (signableDocument.getFormat() == SignatureFormat.CAdES && SignatureFormat.CAdES.isModuleEnabled()) {
            return createCadesSign().process(signableDocument, certificate, privateKey, options);
        } else if (signableDocument.getFormat() == SignatureFormat.CAdES_T && SignatureFormat.CAdES_T.isModuleEnabled()) {
            return createCadestSign().process(signableDocument, certificate, privateKey, options);
        }
        throw new CommandException2().setLocalizedUserMessage(getMessage("unsupportedOperation"));
    }

    /**
     * Protected factories; a new CAdES signer is built on each call.
     */
    protected CadesSignBase createCadesSign() {
        return new CadesSign(getHandlerMessages());
    }

    protected CadesSignBase createCadestSign() {
        return new CadestSign(getHandlerMessages());
    }

    /**
     * Podpisuje dokument w formacie PADES.
     *
     * @param signableDocument podpisywany plik
     * @param certificate certyfikat
     * @param privateKey klucz
     * @return obiekt zawierajacy plik podpisany
     * @throws java.io.IOException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.NoSuchProviderException
     * @throws java.security.cert.CertificateException
     * @throws CommandException2
     */
    private JsonObject signPades(SignableDocument signableDocument, X509Certificate certificate,
        PrivateKey privateKey, SignOptions options)
        throws IOException, InterruptedException, InvocationTargetException, KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, PdfException, CommandException2 {
        // Only PAdES and PAdES-T with their modules enabled are handled; anything else gives the
        // unsupported-operation error.
        if (signableDocument.getFormat() == SignatureFormat.PAdES && SignatureFormat.PAdES.isModuleEnabled()) {
            return createPadesSign().process(signableDocument, certificate, privateKey, options);
        } else if (signableDocument.getFormat() == SignatureFormat.PAdES_T && SignatureFormat.PAdES_T.isModuleEnabled()) {
            return createPadestSign().process(signableDocument, certificate, privateKey, options);
        }
        throw new CommandException2().setLocalizedUserMessage(getMessage("unsupportedOperation"));
    }

    /**
     * Protected factories; a new PAdES signer is built on each call.
     */
    protected PadesSignBase createPadesSign() {
        return new PadesSign(getHandlerMessages());
    }

    protected PadesSignBase createPadestSign() {
        return new PadestSign(getHandlerMessages());
    }

    /**
     * Opakowuje listÄ™ plikow podpisanych w strukture JSON.
     *
     * @param signedFiles lista plikow podpisanych
     * @return odpowiedz podpisu
     */
    private JsonObject buildResponse(List<JsonObject> signedFiles) {

        // Keeps the order in which signatures were added, e.g. two documents give
        // {"signatures":[s1,s2]}. An empty list still gives {"signatures":[]}.
        JsonArrayBuilder signaturesBuilder = Json.createArrayBuilder();
        for (JsonObject signedFile : signedFiles) {
            signaturesBuilder.add(signedFile);
        }
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        objectBuilder.add("signatures", signaturesBuilder.build());

        return objectBuilder.build();
    }

    /**
     * Laczy listÄ™ Stringow w jeden String z podanym separatorem.
     *
     * @param strings Lista z stringami
     * @param separator Separator ktory ma zostac umieszczony pomiedzy kolejnymi elementami
     * @return Laczny String
     */
    public static String join(List<String> strings, String separator) {
        // The separator goes only between elements, e.g. ["a","b","c"] with "," gives "a,b,c". An
        // empty list gives "", and a single element gets no separator.
        StringBuilder string = new StringBuilder();
        boolean first = true;
        for (String singleString : strings) {
            if (!first) {
                string.append(separator);
            } else {
                first = false;
            }
            string.append(singleString);
        }
        return string.toString();
    }

    /**
     * Replaces the dialog that confirmUnsupportedAlgorithms asks, so the answer can come from a
     * ConfirmDialog other than the Swing one.
     */
    public void setOptionPane(ConfirmDialog o) {
        confirmDialog = o;
    }
}
