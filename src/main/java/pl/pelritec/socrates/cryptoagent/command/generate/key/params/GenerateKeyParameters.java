/*
 * Parses and validates a key generation request as soon as it is constructed, throwing
 * ParameterException with a localized user message at the first failing check. Mode defaults to
 * card and type to RSA when they are absent. In card mode a cardInfo object is required and a
 * pinCache object is optional. Type and key size are then checked together against fixed size
 * lists, and an optional non-blank pin is kept as a PinEntry. The mode, type and key size getters
 * reread the JSON, while card info, pin cache and pin return what validation built.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.params;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.Location;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.PinCacheSettings;
import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

public class GenerateKeyParameters extends AbstractCommandRequest {

    private static final String CARD_INFO_PARAM = "cardInfo";
    private static final String PIN_CACHE_PARAM = "pinCache";
    private static final String CARD_TYPE_PARAM = "cardType";
    private static final String KEY_SIZE_PARAM = "keySize";
    private static final String MODE_PARAM = "mode";
    private static final String PIN_PARAM = "pin";
    private static final String TYPE_PARAM = "type";
    private static final String BRACKETS_REGEX = "\\[|\\]";

    private static final String INVALID_VALUE_KEY = "validate.invalidParameterValue";
    /**
     * These are the accepted sizes for each type; any other value is rejected in validateKeySize,
     * and the list is shown in the message.
     */
    private static final List<Integer> RSA_KEY_SIZES = Arrays.asList(512, 1024, 2048, 4096);
    private static final List<Integer> EC_KEY_SIZES = Arrays.asList(192, 224, 256, 384, 521);

    /**
     * These are set only during validation: cardInfo in card mode, pinCache when it is sent in
     * card mode, and pin when a pin is sent; otherwise they stay null.
     */
    private CardInfo cardInfo;
    private PinCacheSettings pinCache;
    private PinEntry pin;

    public GenerateKeyParameters(JsonObject object, HandlerMessages messages)
            throws ParameterException {
        super(object, messages);
        // Validation runs inside the constructor, so an instance exists only if every check
        // passed.
        validate();
    }

    private void validate() throws ParameterException {
        // An absent mode counts as card mode, so a request without a mode must carry cardInfo.
        if (isCardMode()) {
            validateCardInfo();
            validatePinCache();
        }
        // Type is checked before key size because the size list depends on it.
        validateType();
        validateKeySize();
        validatePin();
    }

    private void validateType() throws ParameterException {
        try {
            // An unknown name makes KeyType.valueOf throw IllegalArgumentException; for example,
            // type "dsa" becomes DSA and fails.
            getType();
        } catch (IllegalArgumentException ex) {
            throw new ParameterException(ex, TYPE_PARAM)
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.unsupported"));
        }
        try {
            // EC is refused in card mode; for example, type "ec" with no mode is rejected, because
            // the mode defaults to card.
            if (KeyType.EC.equals(getType()) && isCardMode()
                    || !(KeyType.EC.equals(getType()) || KeyType.RSA.equals(getType())))
                throw new ParameterException(TYPE_PARAM)
                        .setLocalizedUserMessage(getMessage("validate.unsupportedKeyGenerationAlgorithm"));
        } catch (IllegalArgumentException ex) {
            throw new ParameterException(ex, CARD_TYPE_PARAM)
                    .setLocalizedUserMessage(getMessage("validate.unsupportedKeyGenerationAlgorithm"));
        }

    }

    private void validateKeySize() throws ParameterException {
        // Unlike mode and type, keySize has no default, so its absence is an error.
        if (!getParameters().containsKey(KEY_SIZE_PARAM))
            throw new ParameterException(KEY_SIZE_PARAM).setLocalizedUserMessage(
                    getMessage("handler.general.validate.value.isRequired"));

        if (getParameters().get(KEY_SIZE_PARAM) == null)
            throw new ParameterException(new NullPointerException(), KEY_SIZE_PARAM)
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));

        try {
            // getInt throws ClassCastException when the value is not a JSON number, and that is
            // reported as not a number.
            Integer keySizeInt = getParameters().getInt(KEY_SIZE_PARAM);
            // For example, RSA with 3072 is not in the list, so the message offers "512, 1024,
            // 2048, 4096"; EC with 521 passes.
            if (getType() == KeyType.RSA && !RSA_KEY_SIZES.contains(keySizeInt))
                throw new ParameterException(KEY_SIZE_PARAM)
                        .setLocalizedUserMessage(getHandlerMessages().getMessage("validate.invalidKeySizeValue",
                                joinSizes(RSA_KEY_SIZES)));
            if (getType() == KeyType.EC && !EC_KEY_SIZES.contains(keySizeInt))
                throw new ParameterException(KEY_SIZE_PARAM)
                        .setLocalizedUserMessage(getHandlerMessages().getMessage("validate.invalidKeySizeValue",
                                joinSizes(EC_KEY_SIZES)));
        } catch (ClassCastException ex) {
            throw new ParameterException(ex, KEY_SIZE_PARAM)
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.notANumber"));
        }
    }

    private void validateCardInfo() throws ParameterException {
        try {
            // The error is reported against mode, but it concerns the cardInfo object that card
            // mode requires.
            if (!getParameters().containsKey(CARD_INFO_PARAM))
                throw new ParameterException(MODE_PARAM)
                        .setLocalizedUserMessage(getMessage("validate.missingCardInfo"));
            // CardInfo parses the nested object itself; its IllegalArgumentException is reported
            // as an unsupported save mode, and a value that is not an object is reported as
            // malformed.
            cardInfo = new CardInfo(getParameters().getJsonObject(CARD_INFO_PARAM),
                    getHandlerMessages());
        } catch (NullPointerException ex) {
            throw new ParameterException(ex, MODE_PARAM)
                    .setLocalizedUserMessage(getMessage("validate.missingCardInfo"));
        } catch (IllegalArgumentException ex) {
            throw new ParameterException(ex, MODE_PARAM)
                    .setLocalizedUserMessage(getMessage("validate.unsupportedKeySaveMode"));
        } catch (ClassCastException ex) {
            throw new ParameterException(ex, MODE_PARAM)
                    .setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
        }
    }

    private void validatePinCache() throws ParameterException {
        // pinCache is optional; when it is absent the field stays null.
        if (isCardMode() && getParameters().containsKey(PIN_CACHE_PARAM))
            try {
                pinCache = new PinCacheSettings(getParameters().getJsonObject(PIN_CACHE_PARAM),
                        getHandlerMessages());
            } catch (ClassCastException ex) {
                throw new ParameterException(ex, PIN_CACHE_PARAM)
                        .setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
            }
    }

    private void validatePin() throws ParameterException {
        if (getParameters().containsKey(PIN_PARAM)) {
            try {
                // A pin that is sent must be non-blank text; an empty or whitespace-only string is
                // rejected as an invalid value.
                checkIsNotBlank(PIN_PARAM, INVALID_VALUE_KEY);
                // The pin is handed to PinEntry as a char array; a value that is not a string
                // raises ClassCastException, which is reported as malformed.
                pin = new PinEntry(getParameters().getString(PIN_PARAM).toCharArray());
            } catch (ClassCastException ex) {
                throw new ParameterException(ex, PIN_PARAM)
                        .setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
            }
        }
    }

    private String joinSizes(List<Integer> sizes) {
        // List.toString gives "[192, 224, 256, 384, 521]", and removing the brackets leaves "192,
        // 224, 256, 384, 521" for the message.
        return sizes.toString().replaceAll(BRACKETS_REGEX, "");
    }

    private boolean isCardMode() throws ParameterException {
        try {
            // A mode that matches no Location constant makes valueOf throw, and this is reported
            // as a required value on mode.
            return Location.CARD.equals(getMode());
        } catch (IllegalArgumentException ex) {
            throw new ParameterException(ex, MODE_PARAM)
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        }
    }

    public Integer getKeySize() {
        // The value is reread from the JSON on each call; validation has already ensured it is a
        // number in the list for the type.
        return getParameters().getInt(KEY_SIZE_PARAM);
    }

    public Location getMode() {
        // The match ignores case, so "card" and "Card" both map to CARD, and an absent mode also
        // means CARD.
        return Location.valueOf(getParameters().getString(MODE_PARAM, "CARD").toUpperCase());
    }

    public CardInfo getCardInfo() {
        // This is null unless the request was in card mode.
        return cardInfo;
    }

    public final KeyType getType() {
        // The match ignores case and defaults to RSA when type is absent.
        return KeyType.valueOf(getParameters().getString(TYPE_PARAM, "RSA").toUpperCase());
    }

    public PinCacheSettings getPinCache() {
        // This is null when the request is not in card mode or when no pinCache was sent.
        return pinCache;
    }

    public Optional<PinEntry> getPin() {
        return Optional.ofNullable(pin);
    }

    private void checkIsNotBlank(String fieldName, String msgKey) throws ParameterException {
        // The check fails both for a missing field and for one whose string is blank, using msgKey
        // for the message.
        if (!getParameters().containsKey(fieldName)
                || StringUtils.isBlank(getParameters().getString(fieldName)))
            throw new ParameterException(fieldName)
                    .setLocalizedUserMessage(getHandlerMessages().getMessage(msgKey));
    }

}
