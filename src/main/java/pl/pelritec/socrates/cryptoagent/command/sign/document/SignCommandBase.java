/*
 * Shared base for the per-format signing commands. Subclasses implement process for one document
 * and may override processMultiple, which otherwise throws. The protected helpers do four jobs:
 * they copy options into ProcertumProperties, load a signature policy resource by format, and
 * build the JSON response holding the Base64 signature. They also show a source preview before
 * signing. Timestamp support loads a client certificate and key from a Base64 JKS keystore
 * supplied by the TimeStampAuthority. User-facing texts and the dialog locale come from the
 * HandlerMessages context given to the constructor.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.document;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ProcertumProperties;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.core.timestamp.TimeStampAuthority;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.CommitmentType;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureType2;

public abstract class SignCommandBase {

    /**
     * Message key that throwOperationException looks up in HandlerMessages for its localized user
     * message.
     */
    public static final String UNSUPPORTED_OPERATION_MSG_KEY = "unsupportedOperation";
    /**
     * Fixed 640x480 size applied to every source preview dialog.
     */
    private static final Dimension dialogSize = new Dimension(640, 480);
    private final Logger log = LoggerFactory.getLogger(SignCommandBase.class);
    /**
     * Format the concrete command was built for; here it only appears in the default
     * processMultiple message.
     */
    private final SignatureFormat callerFormat;
    private final HandlerMessages context;

    protected SignCommandBase(HandlerMessages context, SignatureFormat callerFormat) {
        this.callerFormat = callerFormat;
        this.context = context;
    }

    /**
     * Signs a single document with the signer's certificate and key; options carry the timestamp
     * authority and signature properties.
     */
    public abstract JsonObject process(SignableDocument document, X509Certificate cert, PrivateKey key, SignOptions options) throws Exception;

    /**
     * Default for formats without batch signing: it always throws an unchecked exception, so call
     * this only on subclasses that override it.
     */
    public JsonObject processMultiple(List<SignableDocument> documents, X509Certificate cert, PrivateKey key, SignOptions options) throws Exception {
        throw new UnsupportedOperationException("Operacja nie jest zaimplementowana dla: " + callerFormat);
    }

    protected SignatureFormat getCallerFormat() {
        return callerFormat;
    }

    /**
     * Unlike the other throw helpers, this raises the checked CommandException2 with a localized
     * user-facing message instead of a fixed Polish text.
     */
    protected void throwOperationException() throws CommandException2 {
        throw new CommandException2().setLocalizedUserMessage(getMessage(UNSUPPORTED_OPERATION_MSG_KEY));
    }

    protected void throwUnsupportedOperationException(SignableDocument document) {
        throw new UnsupportedOperationException("Operacja " + document.getMode() + " nie jest zaimplementowana dla: " + document.getFormat());
    }

    protected void throwIllegalArgumentException(SignatureType2 signatureType) {
        throw new IllegalArgumentException("Nieobsługiwany typ podpisu: " + signatureType);
    }

    protected String getMessage(String key) {
        return context.getMessage(key);
    }

    protected String getMessage(String key, Object... args) {
        return context.getMessage(key, args);
    }

    /**
     * The format extension is appended only for XAdES and CAdES families, and only when the name
     * does not already end with it (case-insensitive); PAdES names pass through unchanged.
     * Example: "umowa.pdf" under CAdES_T becomes "umowa.pdf.sig", while "Umowa.SIG" stays as is.
     */
    protected JsonObject createSignatureResponse(byte[] signatureBytes, SignableDocument document) throws IOException {
        String fileName = document.getFileName();
        String fileExt = "." + document.getFormat().getExtension();
        // Only the file name is lowercased; every extension in SignatureFormat is already
        // lowercase, so the test ignores case.
        boolean alreadyContains = fileName.toLowerCase().endsWith(fileExt);
        if (document.getFormat().isXAdES() && !alreadyContains) {
            fileName += fileExt;
        } else if (document.getFormat().isCAdES() && !alreadyContains) {
            fileName += fileExt;
        }
        return createSignatureResponse(signatureBytes, document, fileName);
    }

    /**
     * The response has five fields: the Base64 signature, the format, type and signature algorithm
     * enum names, and the file name exactly as passed.
     */
    protected JsonObject createSignatureResponse(byte[] signatureBytes, SignableDocument document, String newFileName) throws IOException {
        JsonObjectBuilder result = Json.createObjectBuilder();
        result.add("signature", Base64Codec.encode(signatureBytes));
        result.add("format", document.getFormat().name());
        result.add("type", document.getType().name());
        result.add("signatureAlgorithm", document.getSignatureAlgorithm().name());
        result.add("fileName", newFileName);

        return result.build();
    }

    /**
     * Maps a format to a classpath policy file; XAdES and XAdES_C share xades.xml, and only XAdES
     * and CAdES families are given a path.
     */
    protected InputStream getPolicy(SignatureFormat format) {
        InputStream retVal = null;
        String resourcePath = null;

        if (format == SignatureFormat.XAdES || format == SignatureFormat.XAdES_C) {
            resourcePath = "policy/xades.xml";
        } else if (format == SignatureFormat.XAdES_T) {
            resourcePath = "policy/xades_t.xml";
        } else if (format == SignatureFormat.CAdES) {
            resourcePath = "policy/cades.spol";
        } else if (format == SignatureFormat.CAdES_T) {
            resourcePath = "policy/cades_t.spol";
        }

        // The stream is returned open and never closed here, so the caller owns it.
        retVal = getClass().getClassLoader().getResourceAsStream(resourcePath);
        // A missing resource becomes an unchecked RuntimeException naming the path that was tried.
        if (retVal == null) {
            throw new RuntimeException("Błąd podczas wczytywania pliku polityki podpisu " + resourcePath);
        }
        return retVal;
    }

    /**
     * Copies every signing entry into a new VerificationProperties, turning each key into a
     * String, so verification is configured with the same settings used to sign.
     */
    protected VerificationProperties createVerifyProperties(SigningProperties properties) {
        VerificationProperties retVal = new VerificationProperties();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            retVal.set(entry.getKey().toString(), entry.getValue());
        }
        return retVal;
    }

    /**
     * This and the next two helpers do nothing on null input, so an absent option writes no key.
     * The commitment type is stored as the enum constant name through setProperty, while the other
     * two use set.
     */
    protected void addSignCommitmentTypeIndication(CommitmentType commitmentType, ProcertumProperties properties) {
        if (null != commitmentType) {
            properties.setProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", commitmentType.toString());
        }
    }

    protected void addSignReason(String signReason, ProcertumProperties properties) {
        if (null != signReason) {
            properties.set("pl.pelritec.procertum.sign.signer.declaration", signReason);
        }
    }

    protected void addContentDescription(String description, ProcertumProperties properties) {
        if (null != description) {
            properties.set("content.description", description);
        }
    }

    /**
     * The TSA address is always set. The CLIDE client certificate and key are added only when both
     * are found; otherwise the method just logs which one is missing and signing continues with
     * the address alone. Null keystore data leads to a null store, and both finders then return
     * null.
     */
    protected void addTimeStamp(TimeStampAuthority timeStampAuthority, ProcertumProperties properties) throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        properties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", timeStampAuthority.getAddress());
        KeyStore ks = openKeyStore(timeStampAuthority.getKeyStore(), timeStampAuthority.getPassword());
        X509Certificate certificate = findCertificate(ks);
        PrivateKey privateKey = findPrivateKey(ks, timeStampAuthority.getPassword());
        if (certificate != null && privateKey != null) {
            properties.set("pl.pelritec.procertum.tst.clide.certificate", certificate);
            properties.set("pl.pelritec.procertum.tst.clide.privateKey", privateKey);
            log.info("Ustawiono certyfikat usługi CLIDE Client");
        } else {
            if (certificate == null) {
                log.info("Brak certyfikatu usługi CLIDE Client");
            }
            if (privateKey == null) {
                log.info("Brak klucza prywatnego certyfikatu usługi CLIDE Client");
            }
        }
    }

    /**
     * Chooses the JKS provider from the JVM vendor string: "ibm" uses IBMJCE, "sun" uses SUN, and
     * anything else uses the default provider. Missing data returns null instead of throwing. The
     * whole store is Base64-decoded into memory before loading.
     */
    private KeyStore openKeyStore(String keyStoreDataBase64, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        if (keyStoreDataBase64 == null) {
            log.debug("Nie ustawiono danych magazynu z certyfikatem usługi Clide plikowego");
            return null;
        } else {
            KeyStore keyStore = null;

            String systemVendor = SystemUtils.JAVA_VM_VENDOR.toLowerCase();
            if (systemVendor.contains("ibm")) { // IBM JDK
                keyStore = KeyStore.getInstance("JKS", "IBMJCE");
            } else if (systemVendor.contains("sun")) {
                keyStore = KeyStore.getInstance("JKS", "SUN");
            } else { // Unknown JDK
                keyStore = KeyStore.getInstance("JKS");
            }

            byte[] keyStoreData = Base64Codec.decode(keyStoreDataBase64);
            InputStream keyStoreStream = new ByteArrayInputStream(keyStoreData);

            log.debug("Wczytywanie magazynu z certyfikatem usługi Clide");
            keyStore.load(keyStoreStream, password.toCharArray());
            return keyStore;
        }
    }

    /**
     * Returns the certificate under the first enumerated alias only, because the loop body returns
     * on its first pass. An empty store logs a warning and yields null.
     */
    private X509Certificate findCertificate(KeyStore ks) throws KeyStoreException {
        if (ks == null) {
            log.debug("Magazyn z certyfikatem usługi CLIDE Client jest null");
            return null;
        }

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String al = aliases.nextElement();

            log.info("Pobieranie certyfikatu usługi CLIDE Client z magazynu");
            return (X509Certificate) ks.getCertificate(al);
        }

        log.warn("Magazyn z certyfikatem usługi CLIDE Client jest pusty");
        return null;
    }

    /**
     * Uses the same first-alias rule as findCertificate and the keystore password as the key
     * password; an empty store yields null.
     */
    private PrivateKey findPrivateKey(KeyStore ks, String password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (ks == null) {
            log.debug("Magazyn z certyfikatem usługi CLIDE Client jest null");
            return null;
        }

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String al = aliases.nextElement();

            log.info("Pobieranie klucza prywatnego certyfikatu usługi CLIDE Client z magazynu plikowego");
            return (PrivateKey) ks.getKey(al, password.toCharArray());
        }

        log.warn("Magazyn z certyfikatem usługi CLIDE Client jest pusty");
        return null;
    }

    /**
     * The preview opens only when the document asks for it and its format is not PAdES.
     */
    protected void showDocument(SignableDocument document) {
        //Nie pokazuje logu dla dokumentów PDF
        if (document.shouldShowDataBeforeSign() && !document.getFormat().isPAdES()) {
            showSourceDialog(null, document);
        }
    }

    /**
     * showDocument always passes a null parent, so the non-Dialog branch is taken;
     * setLocationRelativeTo(null) centres the dialog on screen.
     */
    private void showSourceDialog(Component parent, SignableDocument document) {
        SourceDialog sourceDialog;
        Locale currentLocale = context.getLocale();
        if (parent instanceof Dialog) {
            sourceDialog = new SourceDialog((Dialog) parent, true, currentLocale);
        } else {
            sourceDialog = new SourceDialog(null, true, currentLocale);
        }
        sourceDialog.setTitle(getMessage("operation.showSource.title"));
        sourceDialog.setDocument(document);
        sourceDialog.setSize(dialogSize);
        sourceDialog.setLocationRelativeTo(null);
        sourceDialog.setVisible(true);
    }
}
