/*
 * Parses and validates a JSON request to sign one or more base64 data items, then gives the caller
 * each item and the request-wide signing settings. The constructor runs every check up front. For
 * each item it checks content, running size, mode, digest, format, type, graphical mark and
 * signature, plus the timestamp credentials and PIN cache. It then applies the rules for one
 * signature over many items. The public getters read the same JSON again with defaults and depend
 * on construction having succeeded. State shared between steps is the running totalSize,
 * signatureAlgorithm (overwritten per item), pinCache and the oneSignConsistent flag, which
 * getSignatureProperties reads.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.core.timestamp.TimeStampAuthority;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.PinCacheSettings;
import pl.pelritec.socrates.cryptoagent.command.sign.document.MimeTypes;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignOptions;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignableDocument;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignatureInfo;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignatureProperties;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.CommitmentType;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.DigestAlgorithm;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignOperation;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureType2;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.xml.XmlDetector;

/**
 * Holds the raw request JSON through AbstractCommandRequest and decodes nothing ahead of time, so
 * every getter re-reads and re-decodes the parameters when it is called.
 */
public class SignDataCommand extends AbstractCommandRequest {

    private static final String ACCEPTED_CERTIFICATE_ISSUER = "acceptedCertificateIssuer";
    private static final String ADD_GRAPHICAL_MARK_TO_PDF = "addGraphicalMarkToPdf";
    private static final String CLIDE_AUTHENTICATION = "clideAuthentication";
    private static final String KEY_STORE = "keyStore";
    private static final String PASSWORD_KEY = "password";
    private static final String COMMITMENT_TYPE_INDICATION = "commitmentTypeIndication";
    private static final String CONTENT = "content";
    private static final String CONTENT_DESCRIPTION = "contentDescription";
    private static final String CONTENT_TYPE = "contentType";
    private static final String DATA = "data";
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    private static final String DEFAULT_TIME_STAMP_URL = "http://public-qlts.certum.pl/qts-17";
    private static final String FILE_NAME = "fileName";
    private static final String FORMAT = "format";
    private static final String MODE = "mode";
    private static final String ONE_SIGN_FOR_MULTIPLE_DATA = "oneSignForMultipleData";
    private static final String PIN_CACHE = "pinCache";
    private static final String QUALIFIED_ONLY = "qualifiedOnly";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String SHOW_DATA_BEFORE_SIGN = "showDataBeforeSign";
    private static final String SIGNATURE = "signature";
    private static final String SIGNATURE_ALGORITHM_KEY = "signatureAlgorithm";
    private static final String SIGNATURE_PROPERTIES_KEY = "signatureProperties";
    private static final String SIGNING_CERTIFICATE_RESTRICTIONS = "signingCertificateRestrictions";
    private static final String SIGN_REASON = "signReason";
    private static final String ADDRESS = "address";
    private static final String TIME_STAMP_AUTHORITY = "timeStampAuthority";
    private static final String TYPE = "type";


    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes, the largest decoded size one item may have;
     * validateContent checks each item against it.
     */
    private static final int MAX_FILE_SIZE = (1024 * 1024) * 15;
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes; the running total is checked against
     * options.getMaxFilesSize() instead of this value.
     */
    private static final int MAX_TOTAL_SIZE = (1024 * 1024) * 30;
    /**
     * Set by validateSignatureAlgorithm for each item in turn, so after construction it holds the
     * last item's digest; for example, an item with SHA256 followed by an item without the key
     * leaves SHA1, the parse default.
     */
    private DigestAlgorithm signatureAlgorithm;
    /**
     * Stays null unless the request has a top-level pinCache key.
     */
    private PinCacheSettings pinCache;
    /**
     * Sum of the decoded byte lengths of the items checked so far; validateContent adds to it and
     * validateTotalSize compares it.
     */
    private long totalSize = 0L;

    private Options options;

    /**
     * Validation happens in the constructor, so an instance that exists has passed every check;
     * the one-sign check runs after validateData because it parses mode, format and type again
     * without wrapping parse errors.
     */
    public SignDataCommand(JsonObject parameters, HandlerMessages handlerMessages, Options options)
            throws CommandException, ParameterException {
        super(parameters, handlerMessages);
        this.options = options;
        validateData();
        validateOneSignForMultipleData();
    }

    /**
     * A missing data array is rejected, while an empty array passes with no per-item work. The
     * step order matters: content and file name are checked first because later steps decode
     * content and read the name, and mode is checked before format because validateFormat calls
     * getMode unguarded.
     */
    private void validateData() throws CommandException, ParameterException {
        if (getParameters().getJsonArray(DATA) == null) {
            throw new ParameterException(DATA) //
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        }

        for (int i = 0; i < getDataSize(); i++) {
            JsonObject item = getDataArray().getJsonObject(i);

            // Ensures content and fileName are non-blank, so isXmlSignable, which later calls
            // fileName.toLowerCase(), cannot meet a null name.
            validateContent(item);
            // Runs after each item's size is added, so the first item that pushes the sum over the
            // limit is the one reported; for example, items of 10 MiB and 12 MiB fail at the
            // second item if the limit is 20 MiB.
            validateTotalSize();
            validateMode(item);
            validateSignatureAlgorithm(item);
            validateFormat(item);
            validateTypeParameter(item);
            validateGraphicalMark(item);
            // Does not depend on the item, so it gives the same result on every pass.
            validateSignerStore();
            validateSignature(item);
            // Reads a top-level parameter, so each pass builds pinCache again from the same JSON.
            validatePinCache();
        }
    }

    /**
     * Decodes the content in order to measure it; runtime exceptions pass through unchanged and
     * checked decode failures become an invalid-content error on the content key.
     */
    private void validateContent(JsonObject dataItem) throws ParameterException {
        if (StringUtils.isBlank(getContent(dataItem))) {
            throw new ParameterException(CONTENT) //
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        }
        if (StringUtils.isBlank(getFileName(dataItem))) {
            throw new ParameterException(FILE_NAME) //
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        }

        try {
            byte[] bytes = Base64Codec.decode(getContent(dataItem));
            // The comparison is on decoded bytes, not on the base64 text, which is about a third
            // longer.
            if (bytes.length > MAX_FILE_SIZE) {
                throw new ParameterException(getFileName(dataItem)) //
                        .setLocalizedUserMessage(getMessage("validate.fileTooLarge"));
            }
            totalSize = totalSize + bytes.length;
        } catch (RuntimeException e) { throw e; } catch (Exception e) { // Base64Codec.decode(String) throws IOException undeclared
            throw new ParameterException(e, CONTENT) //
                    .setLocalizedUserMessage(getMessage("validate.invalidContent"));
        }
        parseContentType(dataItem); //sprawdzam ten parametr zeby sprawdzic czy jest dobry
    }

    /**
     * The limit comes from the agent Options, not from MAX_TOTAL_SIZE.
     */
    private void validateTotalSize() throws ParameterException {
        long maxFilesSize = options.getMaxFilesSize();
        if (totalSize > maxFilesSize) {
            throw new ParameterException("fileList") //
                    .setLocalizedUserMessage(getMessage("validate.totalSizeExceeded"));
        }
    }

    /**
     * getMode turns an unknown mode string into IllegalArgumentException; that is reported here as
     * an unsupported value for the mode key.
     */
    private void validateMode(JsonObject dataItem) throws ParameterException {
        try {
            getMode(dataItem);
        } catch (IllegalArgumentException e) {
            throw new ParameterException(e, MODE) //
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.unsupported"));
        }
    }

    /**
     * Stores the parsed digest as a side effect of validation, which is why signatureAlgorithm
     * ends up reflecting the last item.
     */
    private void validateSignatureAlgorithm(JsonObject dataItem) throws ParameterException {
        try {
            setSignatureAlgorithm(parseSignatureAlgorithm(dataItem));
        } catch (IllegalArgumentException e) {
            throw new ParameterException(e, SIGNATURE_ALGORITHM_KEY) //
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.unsupported"));
        }
    }

    /**
     * A known format name is not enough. The class named by the format must also load, otherwise a
     * CommandException reports an unsupported operation. Two pairings are then refused: XAdES_C
     * with any mode other than a plain sign, and any PAdES format with a counter-sign.
     */
    private void validateFormat(JsonObject dataItem) throws CommandException, ParameterException {
        SignatureFormat format;
        try {
            format = getFormat(dataItem);
        } catch (IllegalArgumentException e) {
            throw new ParameterException(e, FORMAT) //
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.unsupported"));
        }
        try {
            Class.forName(format.getClassName());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new CommandException(e) //
                    .setLocalizedUserMessage(getMessage("unsupportedOperation"));
        }
        SignOperation fileMode = getMode(dataItem);
        if ((SignatureFormat.XAdES_C.equals(format) && !fileMode.isSign()) //
                || (format.isPAdES() && fileMode.isCounterSign())) {
            throw new ParameterException(SignDataCommand.MODE) //
                    .setLocalizedUserMessage(getMessage("validate.format.operationNotSupported", fileMode, format));
        }
    }

    /**
     * Format parsing has already been checked, so an IllegalArgumentException here can only come
     * from an unknown type string.
     */
    private void validateTypeParameter(JsonObject dataItem) throws ParameterException {
        try {
            checkTypeForFormat(dataItem);
        } catch (IllegalArgumentException e) {
            throw new ParameterException(e, SignDataCommand.TYPE) //
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.unsupported"));
        }
    }

    /**
     * Formats other than PAdES ignore the addGraphicalMarkToPdf flag altogether.
     */
    private void validateGraphicalMark(JsonObject dataItem) throws ParameterException {
        if (getFormat(dataItem).isPAdES() && isAddGraphicalMarkToPdf(dataItem)) {
            try {
                // the graphical mark support is optional; check that its class is available
                Class.forName("pl.pelritec.socrates.cryptoagent.command.sign.a.a.a");
            } catch (ClassNotFoundException | LinkageError e) {
                throw new ParameterException(ADD_GRAPHICAL_MARK_TO_PDF) //
                        .setLocalizedUserMessage(getMessage("validate.addingGraphicalMarkToPdfNotSupported"));
            }
        }
    }

    /**
     * keyStore and password are needed only when the timestamp authority object has a
     * clideAuthentication object; a blank value counts as missing.
     */
    private void validateSignerStore() throws ParameterException {
        if (getClideAuthentication() != null) {
            if (StringUtils.isBlank(getKeyStore())) {
                throw new ParameterException(KEY_STORE) //
                        .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
            }
            if (StringUtils.isBlank(getPassword())) {
                throw new ParameterException(PASSWORD_KEY) //
                        .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
            }
        }
    }

    /**
     * A signature is required only for ADD_SIGN with an explicit type, but any non-blank signature
     * must decode as base64 whatever the mode.
     */
    private void validateSignature(JsonObject dataItem) throws ParameterException {
        if (getMode(dataItem) == SignOperation.ADD_SIGN //
                && getType(dataItem).isExplicit() //
                && StringUtils.isBlank(getSignature(dataItem))) {
            throw new ParameterException(SIGNATURE) //
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        }
        if (StringUtils.isNotBlank(getSignature(dataItem))) {
            try {
                Base64Codec.decode(getSignature(dataItem));
            } catch (RuntimeException e) { throw e; } catch (Exception e) {
                throw new ParameterException(e, SIGNATURE) //
                        .setLocalizedUserMessage(getMessage("validate.invalidContent"));
            }
        }
    }

    /**
     * JsonObject.getJsonObject throws ClassCastException when the value is not a JSON object, for
     * example a string, and that is mapped to a malformed-parameter error.
     */
    private void validatePinCache() throws ParameterException {
        if (getParameters().containsKey(PIN_CACHE)) {
            try {
                pinCache = new PinCacheSettings(getParameters().getJsonObject(PIN_CACHE), getHandlerMessages());
            } catch (ClassCastException e) {
                throw new ParameterException(e, PIN_CACHE) //
                        .setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
            }
        }
    }

    /**
     * Starts true and is cleared, never set back, once any item in one-sign mode is not
     * XML-signable; getSignatureProperties reports it only when one-sign mode is active.
     */
    boolean oneSignConsistent = true;

    /**
     * Each item must pass validateOneSignItem, and all items must reduce to a single SignatureInfo
     * under that class's equality. Distinct mode, format, type, digest or signature across items
     * therefore rejects the whole request.
     */
    private void validateOneSignForMultipleData() throws CommandException, ParameterException {
        if (isOneSignForMultipleData()) {
            Set<SignatureInfo> signParameters = new HashSet<SignatureInfo>();
            for (int i = 0; i < getDataSize(); i++) {
                JsonObject dataItem = getDataArray().getJsonObject(i);
                validateOneSignItem(dataItem);
                signParameters.add(getSignDataItem(i));
                // After the first item that fails the check, the remaining items are not decoded
                // for XML detection.
                if (oneSignConsistent) {
                    if (!isXmlSignable(getContentTypeOrDefault(dataItem), getFileName(dataItem), getContent(dataItem))) {
                        oneSignConsistent = false;
                    }
                }
            }
            if (signParameters.size() > 1) {
                throw new CommandException() //
                        .setLocalizedUserMessage(getMessage("validate.oneSignForManyData.inconsistentParameters"));
            }
        }
    }

    /**
     * Only XAdES and XAdES_T are accepted for one-sign mode. XAdES_C gets its own not-supported
     * message, and counter-sign and enveloped items are refused.
     */
    private void validateOneSignItem(JsonObject dataItem) throws ParameterException {
        SignatureFormat fileFormat = getFormat(dataItem);
        if (SignatureFormat.XAdES_C.equals(fileFormat)) {
            throw new ParameterException(FORMAT) //
                    .setLocalizedUserMessage(getMessage("validate.oneSignForManyData.format.notSupported"));
        } else if (!(SignatureFormat.XAdES.equals(fileFormat) || SignatureFormat.XAdES_T.equals(fileFormat))) {
            throw new ParameterException(FORMAT) //
                    .setLocalizedUserMessage(getMessage("validate.oneSignForManyData.format.invalid"));
        }

        SignOperation fileMode = getMode(dataItem);
        if (SignOperation.COUNTER_SIGN.equals(fileMode)) {
            throw new ParameterException(MODE) //
                    .setLocalizedUserMessage(getMessage("validate.oneSignForManyData.mode.notSupported"));
        }

        SignatureType2 type = getType(dataItem);
        if (SignatureType2.ENVELOPED.equals(type)) {
            throw new ParameterException(TYPE) //
                    .setLocalizedUserMessage(getMessage("validate.oneSignForManyData.type.invalid"));
        }
    }

    private JsonObject getTimeStampAuthorityJson() {
        return getParameters().getJsonObject(TIME_STAMP_AUTHORITY);
    }

    /**
     * The default address is used when the authority object is missing, and also when its address
     * key is missing or not a JSON string.
     */
    private String getTimeStampAddress() {
        if (getTimeStampAuthorityJson() != null) {
            return getTimeStampAuthorityJson().getString(ADDRESS, DEFAULT_TIME_STAMP_URL);
        }
        return DEFAULT_TIME_STAMP_URL;
    }

    /**
     * Reads the clideAuthentication object nested inside timeStampAuthority; the timestamp key
     * store and password come from it.
     */
    private JsonObject getClideAuthentication() {
        JsonObject timeStampAuthorityJson = getTimeStampAuthorityJson();
        if (timeStampAuthorityJson != null) {
            return getTimeStampAuthorityJson().getJsonObject(CLIDE_AUTHENTICATION);
        }
        return null;
    }

    private String getKeyStore() {
        if (getClideAuthentication() != null) {
            return getClideAuthentication().getString(KEY_STORE, null);
        }
        return null;
    }

    private String getPassword() {
        if (getClideAuthentication() != null) {
            return getClideAuthentication().getString(PASSWORD_KEY, null);
        }
        return null;
    }

    /**
     * Builds a new authority on each call; the key store and password are null when
     * clideAuthentication is absent.
     */
    public TimeStampAuthority getTimeStampAuthority() {
        return new TimeStampAuthority(getTimeStampAddress(), getKeyStore(), getPassword());
    }

    private JsonObject getSigningCertificateRestrictionsJson() {
        return getParameters().getJsonObject(SIGNING_CERTIFICATE_RESTRICTIONS);
    }

    /**
     * False unless signingCertificateRestrictions has a boolean qualifiedOnly set to true.
     */
    public boolean getQualifiedOnly() {
        JsonObject restrictions = getSigningCertificateRestrictionsJson();
        if (null != restrictions) {
            return restrictions.getBoolean(QUALIFIED_ONLY, false);
        }
        return false;
    }

    /**
     * The hex text is converted to bytes, and BigInteger reads those bytes as a big-endian
     * two's-complement value, so a first byte with its high bit set gives a negative number.
     */
    public BigInteger getSerialNumber() {
        JsonObject restrictions = getSigningCertificateRestrictionsJson();
        if (null != restrictions) {
            String serialNumber = restrictions.getString(SERIAL_NUMBER, null);
            if (StringUtils.isNotBlank(serialNumber)) {
                return new BigInteger(HexUtils.hexToBytes(serialNumber));
            }
        }
        return null;
    }

    /**
     * A blank issuer gives null, and a non-blank one is returned trimmed.
     */
    public String getAcceptedCertificateIssuer() {
        JsonObject restrictions = getSigningCertificateRestrictionsJson();
        if (null != restrictions) {
            String acceptedCertificateIssuer = restrictions.getString(ACCEPTED_CERTIFICATE_ISSUER, null);
            if (StringUtils.isNotBlank(acceptedCertificateIssuer)) {
                return acceptedCertificateIssuer.trim();
            }
        }
        return null;
    }

    /**
     * The local flag shadows the field and is true only when one-sign mode applies and every item
     * proved XML-signable.
     */
    public SignatureProperties getSignatureProperties() {
        boolean oneSignForMultipleData = isOneSignForMultipleData();
        boolean oneSignConsistent = oneSignForMultipleData && this.oneSignConsistent;
        return new SignatureProperties(getSignReason(), oneSignForMultipleData, oneSignConsistent, getCommitmentType());
    }

    /**
     * Enum.valueOf throws NullPointerException when the key is absent and IllegalArgumentException
     * for an unknown name; both give null, so a bad commitment type is dropped instead of
     * rejected.
     */
    private CommitmentType getCommitmentType() {
        JsonObject signatureProperties = getSignaturePropertiesJson();
        if (signatureProperties != null) {
            String commitmentTypeString = signatureProperties.getString(COMMITMENT_TYPE_INDICATION, null);
            try {
                return CommitmentType.valueOf(commitmentTypeString);
            } catch (IllegalArgumentException | NullPointerException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The flag alone is not enough. With two or more items it applies. With a single item it
     * applies only for ADD_SIGN with a type other than DETACHED; for example, one item with
     * defaults (mode SIGN) gives false.
     */
    private boolean isOneSignForMultipleData() {
        JsonObject signatureProperties = getSignaturePropertiesJson();
        if (signatureProperties != null) {
            if (signatureProperties.getBoolean(ONE_SIGN_FOR_MULTIPLE_DATA, false)) {
                JsonObject dataItem = getDataArray().getJsonObject(0);
                return (getDataSize() > 1) //
                        || (SignOperation.ADD_SIGN.equals(getMode(dataItem)) //
                        && !SignatureType2.DETACHED.equals(getType(dataItem)));
            }
        }
        return false;
    }

    /**
     * Like the issuer, the reason is trimmed and a blank value becomes null.
     */
    private String getSignReason() {
        JsonObject signatureProperties = getSignaturePropertiesJson();
        if (signatureProperties != null) {
            String signReason = signatureProperties.getString(SIGN_REASON, null);
            if (StringUtils.isNotBlank(signReason)) {
                return signReason.trim();
            }
        }
        return null;
    }

    /**
     * Builds the timestamp and signature settings again on every call.
     */
    public SignOptions getSignSettings() {
        return new SignOptions(getTimeStampAuthority(), getSignatureProperties());
    }

    private JsonObject getSignaturePropertiesJson() {
        return getParameters().getJsonObject(SIGNATURE_PROPERTIES_KEY);
    }

    private JsonArray getDataArray() {
        return getParameters().getJsonArray(DATA);
    }

    /**
     * An absent mode defaults to SIGN.
     */
    private SignOperation getMode(JsonObject dataItem) {
        String mode = dataItem.getString(MODE, SignOperation.SIGN.name());
        return SignOperation.fromString(mode);
    }

    /**
     * An absent signatureAlgorithm defaults to SHA1.
     */
    private DigestAlgorithm parseSignatureAlgorithm(JsonObject dataItem) {
        return DigestAlgorithm.fromString(dataItem.getString(SIGNATURE_ALGORITHM_KEY, DigestAlgorithm.SHA1.name()));
    }

    /**
     * Returns null when content is absent or fails decoding with a checked exception; runtime
     * exceptions are rethrown.
     */
    private byte[] getContentBytes(JsonObject dataItem) {
        String contentNode = getContent(dataItem);
        byte[] content = null;
        try {
            content = null != contentNode ? Base64Codec.decode(contentNode) : null;
        } catch (RuntimeException e) { throw e; } catch (Exception e) {
            content = null;
        }
        return content;
    }

    private String getContent(JsonObject dataItem) {
        return dataItem.getString(CONTENT, null);
    }

    /**
     * Used after validation and when building documents; an invalid type falls back to
     * application/octet-stream instead of failing.
     */
    private String getContentTypeOrDefault(JsonObject dataItem) {
        try {
            return parseContentType(dataItem);
        } catch (ParameterException e) {
            return DEFAULT_CONTENT_TYPE;
        }
    }

    /**
     * An absent contentType is taken as application/octet-stream, which must itself pass
     * MimeTypes.validateContentType.
     */
    private String parseContentType(JsonObject dataItem) throws ParameterException {
        String contentType = dataItem.getString(CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
        if (MimeTypes.validateContentType(contentType)) {
            return contentType;
        } else {
            throw new ParameterException(CONTENT_TYPE) //
                    .setLocalizedUserMessage(getHandlerMessages().getMessage("handler.general.validate.value.incorrect", contentType));
        }
    }

    /**
     * An absent format defaults to XAdES.
     */
    private SignatureFormat getFormat(JsonObject dataItem) {
        String format = dataItem.getString(FORMAT, SignatureFormat.XAdES.name());
        return SignatureFormat.fromString(format);
    }

    /**
     * An absent type defaults to IMPLICIT. With the XAdES default this pairing is refused by
     * checkEnvelopedType, so an item with neither key fails validation with typeNotSupported.
     */
    private SignatureType2 getType(JsonObject dataItem) {
        String type = dataItem.getString(TYPE, SignatureType2.IMPLICIT.name());
        return SignatureType2.fromString(type);
    }

    private String getFileName(JsonObject dataItem) {
        return dataItem.getString(FILE_NAME, null);
    }

    private String getContentDescription(JsonObject dataItem) {
        return dataItem.getString(CONTENT_DESCRIPTION, null);
    }

    private boolean isShowDataBeforeSign(JsonObject dataItem) {
        return dataItem.getBoolean(SHOW_DATA_BEFORE_SIGN, false);
    }

    private boolean isAddGraphicalMarkToPdf(JsonObject dataItem) {
        return dataItem.getBoolean(ADD_GRAPHICAL_MARK_TO_PDF, false);
    }

    /**
     * Returns null both when the key is absent and when decoding fails with a checked exception;
     * only a successful decode gives bytes.
     */
    private byte[] getSignatureBytes(JsonObject dataItem) {
        String signature = getSignature(dataItem);
        byte[] signatureBytes = new byte[0];
        try {
            signatureBytes = null != signature ? Base64Codec.decode(signature) : null;
        } catch (RuntimeException e) { throw e; } catch (Exception e) {
            signatureBytes = null;
        }
        return signatureBytes;
    }

    private String getSignature(JsonObject dataItem) {
        return dataItem.getString(SIGNATURE, null);
    }

    /**
     * Counts the items in the data array; validation and callers use it as the upper bound for
     * getData indices.
     */
    public final int getDataSize() {
        return getDataArray().size();
    }


    /**
     * Assembles one item with defaults applied; the index must be within 0 to getDataSize() - 1,
     * because JsonArray is a List and throws for other indices.
     */
    public SignableDocument getData(int index) {
        final JsonObject item = getDataArray().getJsonObject(index);

        return new SignableDocument(
                getMode(item),
                getContentBytes(item),
                getFormat(item),
                getType(item),
                parseSignatureAlgorithm(item),
                getFileName(item),
                getContentTypeOrDefault(item),
                getContentDescription(item),
                getSignatureBytes(item),
                isShowDataBeforeSign(item),
                isAddGraphicalMarkToPdf(item)
        );
    }

    /**
     * Collects only the fields that must agree across items for one signature to cover them all;
     * file name and content are left out.
     */
    private SignatureInfo getSignDataItem(int index) {
        final JsonObject item = getDataArray().getJsonObject(index);

        return new SignatureInfo(
                getMode(item),
                getFormat(item),
                getType(item),
                parseSignatureAlgorithm(item),
                getSignatureBytes(item)
        );
    }

    /**
     * Package-private; returns null when the request had no pinCache.
     */
    PinCacheSettings getPinCache() {
        return pinCache;
    }

    public DigestAlgorithm getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(DigestAlgorithm signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * Each check returns at once for formats it does not cover, so an item is judged only by the
     * check that matches its format family.
     */
    private void checkTypeForFormat(JsonObject dataItem) throws ParameterException {
        checkEnvelopedType(dataItem);
        checkTypeForCAdES(getFormat(dataItem), getType(dataItem));
        checkTypeForPAdES(getFormat(dataItem), getType(dataItem));
    }

    /**
     * For the three XAdES formats, ENVELOPING and DETACHED pass, and ENVELOPED passes only for
     * XML-signable content. Any other type, IMPLICIT and EXPLICIT included, falls through to the
     * final throw.
     */
    private void checkEnvelopedType(JsonObject dataItem) throws ParameterException {
        SignatureFormat format = getFormat(dataItem);
        SignatureType2 type = getType(dataItem);
        if (format != SignatureFormat.XAdES && format != SignatureFormat.XAdES_T && format != SignatureFormat.XAdES_C) {
            return;
        }
        switch (type) {
            case ENVELOPING:
            case DETACHED:
                return;
            case ENVELOPED:
                if (!isXmlSignable(getContentTypeOrDefault(dataItem), getFileName(dataItem), getContent(dataItem))) {
                    throw new ParameterException(TYPE) //
                            .setLocalizedUserMessage(getMessage("validate.type.envelopedForNonXmlData"));
                }
                return;
        }
        throw new ParameterException(TYPE) //
                .setLocalizedUserMessage(getMessage("validate.format.typeNotSupported", type, format));
    }

    /**
     * All three must hold: the file name ends with .xml in any case, MimeTypes treats the content
     * type as XML, and XmlDetector accepts the decoded bytes. The content is decoded only after
     * the cheaper name and type checks pass.
     */
    private boolean isXmlSignable(String contentType, String fileName, String content) {
        boolean canSign;
        try {
            canSign = fileName.toLowerCase().endsWith(".xml") && MimeTypes.isXmlContentType(contentType);
            if (canSign) {
                byte[] fileContent = Base64Codec.decode(content);
                canSign = XmlDetector.canSignAsXML(new ByteArrayInputStream(fileContent));
            }
        } catch (RuntimeException e) { throw e; } catch (Exception e) {
            canSign = false;
        }
        return canSign;
    }

    /**
     * CAdES formats accept only the IMPLICIT and EXPLICIT types.
     */
    private void checkTypeForCAdES(SignatureFormat format, SignatureType2 type) throws ParameterException {
        if (!format.isCAdES()) {
            return;
        }
        switch (type) {
            case IMPLICIT:
            case EXPLICIT:
                return;
        }
        throw new ParameterException(TYPE) //
                .setLocalizedUserMessage(getMessage("validate.format.typeNotSupported", type, format));
    }

    /**
     * PAdES formats accept only the IMPLICIT type.
     */
    private void checkTypeForPAdES(SignatureFormat format, SignatureType2 type) throws ParameterException {
        if (!format.isPAdES()) {
            return;
        }
        switch (type) {
            case IMPLICIT:
                return;
        }
        throw new ParameterException(TYPE) //
                .setLocalizedUserMessage(getMessage("validate.format.typeNotSupported", type, format));
    }


}
