/*
 * Walks an S/MIME message from its top part inward, one nesting level per recursive step, and
 * records each level as an ESSLayer in a vector, outermost first. Enveloped levels are decrypted
 * with a key looked up in the key database. Signed levels have each signer verified, falling back
 * to the certificate database for certificates, and are checked for MLExpansionHistory and
 * ReceiptRequest attributes; parts and nested messages are unwrapped. The level counter, the three
 * layer indexes and the layer vector are shared state that reset clears, so the database, log and
 * strictness setters should be called before parseLayers, after which the getters read the result.
 * A failure is attached to the layer where it happened and thrown as an ESSLayerException.
 */
package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLExpansionLoopException;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SecurityLabelException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

public class ESSLayers {

    /**
     * Nesting depth of the layer being processed: -1 before the first layer, 0 for the outermost.
     * In the usual flow each level appends exactly one element to layers, so a level number is
     * also that layer's index for getLayerAtIndex.
     */
    private int level;
    /**
     * Level of the first signed layer carrying an MLExpansionHistory attribute, or -1; once it is
     * set, later signed layers skip the MLExpansionHistory search.
     */
    private int outerSignedLayerIndex;
    /**
     * Level of the most recent signed layer carrying a ReceiptRequest attribute, or -1.
     */
    private int innerSignedLayerIndex;
    /**
     * Level of the first (outermost) enveloped layer, or -1; deeper enveloped layers do not
     * overwrite it.
     */
    private int envelopedLayerIndex;
    private KeyDatabase keyDatabase;
    private CertificateDatabase certificateDatabase;
    private SecurityLabelHandler securityLabelHandler;
    /**
     * Identity of the processing entity; when set, an MLExpansionHistory that lists it as a mail
     * list aborts parsing as an expansion loop.
     */
    private EntityIdentifier entityIdentifier;
    /**
     * Holds ESSLayer objects appended in processing order, outermost first.
     */
    private Vector layers;
    /**
     * When true, verifySignatures throws on the first failed signature instead of recording the
     * failure and going on.
     */
    private boolean strictVerification;

    private PrintWriter logWriter;
    /**
     * Prefix written before each log line as name followed by a colon and a space; null means no
     * prefix.
     */
    private String logName;
    private String logSuffix;

    ESSLayers() {
        reset();
    }

    ESSLayers(EntityIdentifier identifier) {
        this();
        this.entityIdentifier = identifier;
    }

    private void log(String msg) {
        logMessage(msg, false);
    }

    /**
     * Writes nothing without a log writer. With pem set, the message is split at newlines and each
     * line after the first gets one extra space of indent, so logName main and a two-line message
     * a and b give the lines "main: a" and "main:  b".
     */
    private void logMessage(String msg, boolean pem) {
        if (this.logWriter != null) {
            if (pem) {
                StringTokenizer tokenizer = new StringTokenizer(msg, "\n");
                String token = tokenizer.nextToken();
                this.logWriter
                        .println((this.logName == null ? "" : (this.logName + ": ")) + token);
                while (tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    this.logWriter.println((this.logName == null ? ""
                            : (this.logName + ": ")) + " " + token);
                }
            } else {
                this.logWriter.println((this.logName == null ? ""
                        : (this.logName + ": "))
                        + msg);
            }
        }
    }

    /**
     * Handles one nesting level and recurses into the next. Content read from the DataHandler is
     * first unwrapped if it is a Part, then classified as enveloped, signed or other. Each branch
     * appends its layer before doing further work, so a layer exists for every level reached even
     * when an exception ends parsing. A null handler ends the recursion without adding a layer.
     */
    private void processLayer(DataHandler partHandler) throws ESSLayerException {
        if (partHandler != null) {
            DataHandler dataHandler = partHandler;
            Object content;
            // Incremented on entry and never decremented, so after parsing level holds the depth
            // of the innermost layer reached.
            this.level++;
            log("Processing layer at level " + this.level);
            if ((content = null) == null) {
                try {
                    content = dataHandler.getContent();
                } catch (IOException ex) {
                    log("Error parsing part content: " + ex.toString());
                    // A failed read still leaves a layer in the list, carrying the data handler
                    // and the exception, so callers can see where parsing stopped.
                    ESSLayer layer = new ESSLayer();
                    layer.setDataHandler(dataHandler);
                    ESSLayerException hex = new ESSLayerException(
                            ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer);
                    layer.setException(hex);
                    this.layers.addElement(layer);
                    throw hex;
                }
            }
            // A Part is not a layer of its own: its DataHandler and content replace the current
            // ones, and classification continues on them within the same level.
            if (content instanceof Part) {
                Part part = (Part) content;
                try {
                    logMessage(
                            "Layer is part with content type "
                                    + ((Part) content).getContentType(), true);
                } catch (MessagingException ex) {
                    log("Layer is part; error getting content type: " + ex.getMessage());
                }
                try {
                    dataHandler = part.getDataHandler();
                    // The S/MIME command map is installed on the new handler before the part's
                    // content is read.
                    SMimeParameters.setDataHandlerCommandMap(dataHandler);
                    content = part.getContent();
                } catch (Exception ex) {
                    log("Error parsing part content: " + ex.toString());
                    ESSLayer layer = new ESSLayer();
                    layer.setDataHandler(dataHandler);
                    ESSLayerException hex = new ESSLayerException(
                            ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer);
                    layer.setException(hex);
                    this.layers.addElement(layer);
                    throw hex;
                }
            }
            if (content instanceof EncryptedContent) {
                EncryptedContent ec = (EncryptedContent) content;
                ESSLayer layer = new EnvelopedESSLayer(ec);
                layer.setDataHandler(dataHandler);
                this.layers.addElement(layer);
                EnvelopedESSLayer envelopedLayer = (EnvelopedESSLayer) layer;
                // Only the first enveloped level is recorded; later enveloped levels keep the
                // outer index.
                if (this.envelopedLayerIndex == -1) {
                    this.envelopedLayerIndex = this.level;
                }
                log("Layer is enveloped (content type " + ec.getContentType()
                        + "). Searching for decryption key");
                Key decryptionKey = null;
                KeyIdentifier recipientIdentifier = null;
                // Tries each identifier of each RecipientInfo in order and stops at the first one
                // for which the database returns a key; lookup errors are logged and skipped.
                // Without a key database, or when no identifier matches, decryptionKey stays null.
                if (this.keyDatabase != null) {
                    RecipientInfo[] recipientInfos = ec.getRecipientInfos();
                    for (int i = 0; i < recipientInfos.length; i++) {
                        KeyIdentifier[] recipientIdentifiers = recipientInfos[i]
                                .getRecipientIdentifiers();
                        if (recipientIdentifiers != null) {
                            for (int j = 0; j < recipientIdentifiers.length; j++) {
                                // The identifier is kept outside the loop so that, after a hit,
                                // decryptSymmetricKey receives the identifier the key was found
                                // for.
                                recipientIdentifier = recipientIdentifiers[j];
                                try {
                                    decryptionKey = this.keyDatabase
                                            .getKey(recipientIdentifier);
                                } catch (KeyDatabaseException ex) {
                                    log("Problem to fetch key from database: "
                                            + ex.getMessage() + ". Trying next one.");
                                }
                                if (decryptionKey != null) {
                                    break;
                                }
                            }
                        }
                        if (decryptionKey != null) {
                            break;
                        }
                    }
                }
                // The enveloped layer was already appended above, so it stays in the list with
                // this NO_DECRYPTION_KEY exception attached.
                if (decryptionKey == null) {
                    log("Cannot decrypt layer; no key available.");
                    ESSLayerException e = new ESSLayerException(
                            ESSLayerException.NO_DECRYPTION_KEY, envelopedLayer);
                    layer.setException(e);
                    throw e;
                }
                log("Found decryption key for recipient " + recipientIdentifier);
                log("Decrypting content encryption key...");
                try {
                    ec.decryptSymmetricKey(decryptionKey, recipientIdentifier);
                    // The layer is marked as decrypted only after the content encryption key was
                    // decrypted without an exception.
                    envelopedLayer.setDecrypted(true);
                } catch (Exception ex) {
                    log("Error decrypting content encryption key: " + ex.toString());
                    ESSLayerException e = new ESSLayerException(
                            ESSLayerException.CEK_DECRYPTION_ERROR, ex, envelopedLayer);
                    layer.setException(e);
                    throw e;
                }
                // Any failure in the inner levels, including an ESSLayerException already attached
                // to an inner layer, is rethrown here as CONTENT_PARSING_PROBLEM on this enveloped
                // layer, wrapping the inner exception.
                try {
                    processLayer(ec.getDataHandler());
                } catch (Exception ex) {
                    log("Error parsing content: " + ex.toString());
                    ESSLayerException e = new ESSLayerException(
                            ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer);
                    layer.setException(e);
                    throw e;
                }
            } else if (content instanceof SignedContent) {
                SignedContent sc = (SignedContent) content;
                // The handler is set before the content is read below, where a
                // SecurityLabelException is reported as SECURITY_LABEL rather than as a parsing
                // problem.
                sc.setSecurityLabelHandler(this.securityLabelHandler);
                ESSLayer layer = new SignedESSLayer(sc);
                layer.setDataHandler(dataHandler);
                SignedESSLayer signedLayer = (SignedESSLayer) layer;
                this.layers.addElement(signedLayer);
                Object signedContent = null;
                logMessage("Layer is signed (content type " + sc.getContentType() + ").",
                        true);
                log("Getting layer content");
                try {
                    // From here on dataHandler refers to the signed content, which is what the
                    // recursion at the end of this branch descends into.
                    dataHandler = sc.getDataHandler();
                    SMimeParameters.setDataHandlerCommandMap(dataHandler);
                    signedContent = dataHandler.getContent();
                } catch (SecurityLabelException ex) {
                    log("Detected content access restriction by SecurityLabel attribute.");
                    ESSLayerException e = new ESSLayerException(
                            ESSLayerException.SECURITY_LABEL, ex, signedLayer);
                    layer.setException(e);
                    throw e;
                } catch (Exception ex) {
                    log("Error parsing content of signed layer: " + ex.toString());
                    ESSLayerException e = new ESSLayerException(
                            ESSLayerException.CONTENT_PARSING_PROBLEM, ex, signedLayer);
                    layer.setException(e);
                    throw e;
                }
                log("Verifying signatures...");
                // Stays null if verifySignatures throws, so under strict verification the layer
                // receives null results together with the SIGNATURE_VERIFICATION_ERROR.
                SignerInfoVerificationResult[] results = null;
                try {
                    results = verifySignatures(sc, this.strictVerification);
                } catch (CMSSignatureException cmsex) {
                    signedLayer.setVerificationResults(results);
                    ESSLayerException e = new ESSLayerException(
                            ESSLayerException.SIGNATURE_VERIFICATION_ERROR, cmsex,
                            signedLayer);
                    signedLayer.setException(e);
                    throw e;
                }
                signedLayer.setVerificationResults(results);
                // Attribute checks run only for layers with at least one SignerInfo; an empty
                // result array skips straight to the inner level.
                if (results.length > 0) {
                    // The attribute is searched only until some signed layer has been given the
                    // outer index; with two nested signed layers that both carry
                    // MLExpansionHistory, only the first gets the index.
                    if (this.outerSignedLayerIndex == -1) {
                        log("No signed outer layer so far. Search for MLExpansionHistory attribute");
                        MLExpansionHistory history = null;
                        SignerInfo[] signerInfos;
                        // A CodingException from the lookup becomes ATTRIBUTE_PARSING_ERROR and an
                        // ESSException becomes ATTRIBUTE_MISMATCH, both attached to this layer.
                        try {
                            signerInfos = ESSUtil.getSignerInfosWithAttribute(sc,
                                    MLExpansionHistory.oid, true);
                        } catch (CodingException ce) {
                            log("Error parsing MLExpansionHistory attribute: "
                                    + ce.toString());
                            ESSLayerException e = new ESSLayerException(
                                    ESSLayerException.ATTRIBUTE_PARSING_ERROR,
                                    "Error parsing MLExpansionHistory attribute: "
                                            + ce.toString(), ce, signedLayer);
                            layer.setException(e);
                            throw e;
                        } catch (ESSException ese) {
                            log("Error: There are MLExpansionHistory attributes in the SignedData layer that are not identical.");
                            ESSLayerException e = new ESSLayerException(
                                    ESSLayerException.ATTRIBUTE_MISMATCH,
                                    "There are MLExpansionHistory attributes in the SignedData layer that are not identical.",
                                    signedLayer);
                            layer.setException(e);
                            throw e;
                        }
                        if (signerInfos.length > 0) {
                            log("Detected MLExpansionHistory attriute.");
                            try {
                                // Only the first matching SignerInfo's value is read; if reading
                                // it fails, history stays null, the layer is still marked outer
                                // and the loop check below is skipped.
                                history = (MLExpansionHistory) signerInfos[0]
                                        .getSignedAttributeValue(MLExpansionHistory.oid);
                            } catch (CMSException cmse) {
                                log("Error getting MLExpansionHistory attribute: "
                                        + cmse.toString());
                            }
                            signedLayer.setMLExpansionHistory(signerInfos, history);
                            signedLayer.setIsOuterLayer(true);
                            this.outerSignedLayerIndex = this.level;
                            // If any MLData mail list identifier equals this entity's identifier,
                            // parsing aborts with MAIL_LIST_EXPANSION_LOOP wrapping an
                            // MLExpansionLoopException.
                            if ((this.entityIdentifier != null) && (history != null)) {
                                log("Check for mail list expansion loop...");
                                MLData[] mlDataList = history.getMLDataList();
                                for (int i = 0; i < mlDataList.length; i++) {
                                    if (mlDataList[i].getMailListIdentifier().equals(
                                            this.entityIdentifier)) {
                                        log("Error: Detected mail list expandion loop for "
                                                + this.entityIdentifier);
                                        ESSLayerException e = new ESSLayerException(
                                                ESSLayerException.MAIL_LIST_EXPANSION_LOOP,
                                                new MLExpansionLoopException(
                                                        this.entityIdentifier),
                                                signedLayer);
                                        layer.setException(e);
                                        throw e;
                                    }
                                }
                            }
                        } else {
                            log("No MLExpansionHistory found.");
                        }
                    }
                    // A signed layer without MLExpansionHistory that directly wraps encrypted
                    // content is also marked outer, but outerSignedLayerIndex stays -1, so deeper
                    // signed layers are still searched for MLExpansionHistory.
                    if ((this.outerSignedLayerIndex == -1)
                            && !(signedLayer.isOuterLayer())
                            && (signedContent instanceof EncryptedContent)) {
                        signedLayer.setIsOuterLayer(true);
                    }
                    log("Search for ReceiptRequest attribute");
                    ReceiptRequest receiptRequest = null;
                    SignerInfo[] signerInfos;
                    try {
                        // ReceiptRequest is searched in every signed layer that has signers, with
                        // the same error mapping as for MLExpansionHistory.
                        signerInfos = ESSUtil.getSignerInfosWithAttribute(sc,
                                ReceiptRequest.oid, true);
                    } catch (CodingException ce) {
                        log("Error parsing ReceiptRequest attribute: " + ce.toString());
                        ESSLayerException e = new ESSLayerException(
                                ESSLayerException.ATTRIBUTE_PARSING_ERROR,
                                "Error parsing ReceiptRequest attribute: "
                                        + ce.toString(), ce, signedLayer);
                        layer.setException(e);
                        throw e;
                    } catch (ESSException ese) {
                        log("Error: There are ReceiptRequest attributes in the SignedData layer that are not identical.");
                        ESSLayerException e = new ESSLayerException(
                                ESSLayerException.ATTRIBUTE_MISMATCH,
                                "There are ReceiptRequest attributes in the SignedData layer that are not identical.",
                                signedLayer);
                        layer.setException(e);
                        throw e;
                    }
                    if (signerInfos.length > 0) {
                        log("Detected ReceiptRequest attribute.");
                        try {
                            receiptRequest = (ReceiptRequest) signerInfos[0]
                                    .getSignedAttributeValue(ReceiptRequest.oid);
                        } catch (CMSException cmse) {
                            log("Error getting ReceiptRequest attribute: "
                                    + cmse.toString());
                        }
                        signedLayer.setReceiptRequest(signerInfos, receiptRequest);
                        // Set before the outer-layer check, so a layer rejected below still leaves
                        // its level here; a later layer with the attribute overwrites it.
                        this.innerSignedLayerIndex = this.level;
                        // A layer marked outer above, by MLExpansionHistory or by wrapping
                        // encrypted content, must not carry a ReceiptRequest.
                        if (signedLayer.isOuterLayer()) {
                            log("Error: ReceiptRequest attribute not allowed in outer signed layer.");
                            ESSLayerException e = new ESSLayerException(
                                    ESSLayerException.RECEIPT_REQUEST_IN_OUTER_LAYER,
                                    "ReceiptRequest attribute not allowed in outer signed layer",
                                    signedLayer);
                            layer.setException(e);
                            throw e;
                        }

                    } else {
                        log("No ReceiptRequest attribute found.");
                    }
                }
                // This call is not wrapped in a try block, so an exception from the inner levels
                // reaches the caller unchanged.
                processLayer(dataHandler);
            } else {
                log("Layer is neither signed nor encrypted.");
                // The ESSLayer constructor leaves the type at -1 here, because the content is
                // neither SignedContent nor EncryptedContent.
                ESSLayer layer = new ESSLayer(content);
                layer.setDataHandler(dataHandler);
                this.layers.addElement(layer);
                if (content instanceof Message) {
                    log("Content is a Nested Message");
                    // A nested message is parsed as a further level by recursing on the current
                    // handler; any other content ends the recursion here.
                    processLayer(dataHandler);
                }
            }
        }
    }

    /**
     * @return all layers of this S/MIME message in inverse nesting order, i.e. the outermost
     *         layer first.
     */
    public ESSLayer[] getAllLayers() {
        // Returns a new array, so changes to the array do not affect the internal vector; the
        // layer objects themselves are shared.
        ESSLayer[] layerArray = new ESSLayer[this.layers.size()];
        this.layers.copyInto(layerArray);
        return layerArray;
    }

    String getLogSuffix() {
        return this.logSuffix;
    }

    /**
     * Level of the first enveloped layer, or -1 when none was found.
     */
    public int getIndexOfEnvelopedLayer() {
        return this.envelopedLayerIndex;
    }

    /**
     * Level of the last signed layer that carried a ReceiptRequest, or -1.
     */
    public int getIndexOfInnerSignedLayer() {
        return this.innerSignedLayerIndex;
    }

    /**
     * Level of the signed layer whose MLExpansionHistory made it the outer one, or -1; a layer
     * marked outer only because it wraps encrypted content is not reported here.
     */
    public int getIndexOfOuterSignedLayer() {
        return this.outerSignedLayerIndex;
    }

    public ESSLayer getInnermostLayer() {
        // Vector.lastElement throws NoSuchElementException when no layer was recorded.
        return (ESSLayer) this.layers.lastElement();
    }

    /**
     * Returns the layer of this S/MIME message at the specified position. Layers are numbered outer
     * to inner. The outermost layer is layer 0.
     * 
     * @param layerIndex the index of the required layer.
     * @return the required layer.
     */
    public ESSLayer getLayerAtIndex(int layerIndex) {
        return (ESSLayer) this.layers.elementAt(layerIndex);
    }

    /**
     * @return the number of layers for this S/MIME message
     */
    public int getNumberOfLayers() {
        // Counted from level, so an enveloped, a signed and a plain content level give level 2 and
        // a result of 3; -1 means nothing was processed.
        if (this.level == -1) { return 0; }
        return this.level + 1;
    }

    /**
     * Compares getType of each recorded layer with the given constant; plain layers, whose type is
     * -1, match neither SIGNED_DATA nor ENVELOPED_DATA.
     */
    private int countLayersOfType(int type) {
        int count = 0;
        ESSLayer[] allLayers = getAllLayers();
        for (int i = 0; i < allLayers.length; i++) {
            if (allLayers[i].getType() == type) {
                count++;
            }
        }
        return count;
    }

    public ESSLayer getOutermostLayer() {
        return (ESSLayer) this.layers.firstElement();
    }

    /**
     * Restores the value every index getter treats as not found and discards earlier layers, so
     * one instance can parse several messages in turn; databases, handler and log settings are
     * kept.
     */
    private void reset() {
        this.level = -1;
        this.outerSignedLayerIndex = -1;
        this.innerSignedLayerIndex = -1;
        this.envelopedLayerIndex = -1;
        this.layers = new Vector();
    }

    /**
     * Parses all the S/MIME layers on this object. After this object contains all layers from outermost
     * to innermost.
     */
    void parseLayers(Part topPart) throws ESSLayerException {
        // Clears the results of any previous parse first.
        reset();
        log("Searching layers.");
        try {
            DataHandler dataHandler = topPart.getDataHandler();
            SMimeParameters.setDataHandlerCommandMap(dataHandler);
            processLayer(dataHandler);
        } catch (MessagingException ex) {
            log("Error parsing part content: " + ex.toString());
            ESSLayer layer = new ESSLayer(topPart);
            ESSLayerException hex = new ESSLayerException(
                    ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer);
            layer.setException(hex);
            this.layers.addElement(layer);
            throw hex;
        }
        int numberOfLayers = this.layers.size();
        ESSLayer[] layerArray = new ESSLayer[numberOfLayers];
        this.layers.copyInto(layerArray);
        log("Finished. Detected " + numberOfLayers + " layers.");
    }

    void setCertificateDatabase(CertificateDatabase certDB) {
        this.certificateDatabase = certDB;
    }

    /**
     * With logName null the suffix alone is the prefix; with both set the prefix is name(suffix),
     * so recv and a give recv(a); with only logName set, the prefix keeps its earlier value.
     */
    void setLogOutput(String logName, String logSuffix, PrintWriter writer) {
        this.logSuffix = logSuffix;
        if (logName == null) {
            this.logName = logSuffix;
        } else {
            if (logSuffix != null) {
                this.logName = logName + "(" + logSuffix + ")";
            }
        }
        this.logWriter = writer;
    }

    void setKeyDatabase(KeyDatabase database) {
        this.keyDatabase = database;
    }

    /**
     * Read by processLayer for every signed layer, so it must be set before parseLayers.
     */
    void setStrictVerification(boolean verification) {
        this.strictVerification = verification;
    }

    /**
     * With three layers, one signed and one enveloped, this gives Contains 3 layers( 1 signed, 1
     * encrypted), preceded by an Owner line when an entity identifier is set.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (this.entityIdentifier != null) {
            sb.append("Owner: " + this.entityIdentifier + "\n");
        }
        int numberOfLayers = getNumberOfLayers();
        sb.append("Contains " + numberOfLayers + " layer");
        if (numberOfLayers != 1) {
            sb.append("s");
        }
        int numberOfSignedLayers = countLayersOfType(ESSLayer.SIGNED_DATA);
        int numberOfEnvelopedLayers = countLayersOfType(ESSLayer.ENVELOPED_DATA);
        sb.append("( " + numberOfSignedLayers + " signed, " + numberOfEnvelopedLayers
                + " encrypted)");
        return sb.toString();
    }

    /**
     * Verifies each SignerInfo of the signed content in order and returns one result per signer,
     * or an empty array when there are none. Status 1 marks success and 2 a failed signature; when
     * the failure wraps NoSuchAlgorithmException or CodingException, the status is left as the
     * result object sets it.
     */
    private SignerInfoVerificationResult[] verifySignatures(SignedContent signedContent,
            boolean throwsError) throws CMSSignatureException {
        SignerInfoVerificationResult[] results = new SignerInfoVerificationResult[0];
        SignerInfo[] signerInfos = signedContent.getSignerInfos();
        int numberOfSigners = signerInfos.length;
        if (numberOfSigners != 0) {
            results = new SignerInfoVerificationResult[numberOfSigners];
            for (int i = 0; i < signerInfos.length; i++) {
                SignerInfo signerInfo = signerInfos[i];
                CertificateIdentifier signerIdentifier = signerInfo.getSignerIdentifier();
                logMessage("Verifying signature of signer:\n" + signerIdentifier, true);
                SignerInfoVerificationResult result = new SignerInfoVerificationResult(
                        signerIdentifier);
                X509Certificate signerCertificate = null;
                try {
                    // The certificate database is consulted only when the SignedData does not
                    // supply the certificate and a database is configured; a database error is
                    // logged and leaves the certificate null.
                    signerCertificate = signedContent.getCertificate(signerIdentifier);
                } catch (CMSException cmse) {
                    // certificate not provided, fetch it from data base
                    if (this.certificateDatabase != null) {
                        // try to get certificate
                        log("Certificate not included in SignedData object; trying to fetch it from certificate database");
                        try {
                            signerCertificate = this.certificateDatabase.getCertificate(
                                    signerIdentifier);
                        } catch (CertificateDatabaseException ex) {
                            log("Problem to fetch certificate from database: "
                                    + ex.getMessage());
                        }
                    }
                }
                // Verification is still attempted below with a null certificate; if verify throws,
                // its exception replaces this CertificateNotFoundException in the result.
                if (signerCertificate == null) {
                    log("Cannot verify signature. Certificate not available for signer\n:"
                            + signerIdentifier);
                    result.setSignatureException(new CertificateNotFoundException(
                            "Certificate not available!", signerIdentifier));
                }
                try {
                    signedContent.verify(signerCertificate);
                    log("Signature successfully verified.");
                    result.setVerificationStatus(1);
                } catch (CMSSignatureException signatureException) {
                    log("Signature verification failed: " + signatureException.toString());
                    result.setSignatureException(signatureException);
                    // status 2 unless the failure came from an unknown algorithm or a coding problem
                    Exception wrapped = signatureException.getWrappedException();
                    if (!(wrapped instanceof NoSuchAlgorithmException)
                            && !(wrapped instanceof CodingException)) {
                        result.setVerificationStatus(2);
                    }

                    // With throwsError, the first failure ends the loop and the caller gets no
                    // results array at all.
                    if (throwsError) {
                        throw signatureException;
                    }
                }
                // Reached only when verification succeeded or throwsError is false, so every slot
                // is filled on a normal return.
                results[i] = result;
            }
        } else {
            log("No SignerInfos included.");
        }
        return results;
    }

}
