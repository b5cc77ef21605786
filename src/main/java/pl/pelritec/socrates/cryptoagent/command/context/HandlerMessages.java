/*
 * Resolves localized handler texts from the shared message bundle and pushes operation messages to
 * the progress view. Keys that start with the general prefix are looked up as given. Any other key
 * gets "handler." plus the handler class's simple name without "Handler", so each handler has its
 * own namespace. Text is formatted with MessageFormat, and a missing key yields null with only a
 * debug log. The show and clear methods all go through setHandlerOperationMessage, which does
 * nothing when no progress view was supplied.
 */
package pl.pelritec.socrates.cryptoagent.command.context;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

/**
 * Klasa do obsługi plików tłumaczeniowych handlerów.
 */
public class HandlerMessages {

    private final Logger log = LoggerFactory.getLogger(HandlerMessages.class);

    private static final String handlerPrefix = "handler.";

    private static final String generalHandlerPrefix = "handler.general.";

    private static final String handlerSuffix = "Handler";

    /**
     * A relative key, so it resolves inside the handler's namespace, for example
     * "handler.AddCertificate.operation.message".
     */
    private static final String defaultOperationMessageKey = "operation.message";

    /**
     * Each public constant already starts with the general prefix, so getMessage looks it up
     * unchanged.
     */
    public static final String OPERATION_ABORTED_BY_USER = generalHandlerPrefix + "operation.abortedByUser";

    public static final String BAD_PIN = generalHandlerPrefix + "operation.badPin";

    public static final String PIN_LOCKED = generalHandlerPrefix + "operation.pinLocked";

    public static final String CARD_ERROR = generalHandlerPrefix + "operation.cardError";

    public static final String CARD_NOT_FOUND = generalHandlerPrefix + "operation.cardNotFound";

    public static final String GENERAL_OPERATION_ERROR = generalHandlerPrefix + "operation.generalError";

    public static final String NO_CARDS_DETECTED = generalHandlerPrefix + "operation.noCardsDetected";

    public static final String ILLEGAL_CARD_TYPE = generalHandlerPrefix + "card.illegalType";

    public static final String CARD_READING_ERROR = generalHandlerPrefix + "card.readingError";

    public static final String CARD_SERIAL_NUMBER_NOT_SPECIFIED = generalHandlerPrefix + "card.serialNumberNotSpecified";

    public static final String TOKEN_INFO_NOT_FOUND = generalHandlerPrefix + "card.tokenInfoNotFound";

    public static final String AT_LEAST_ONE_PARAMETER_REQUIRED = generalHandlerPrefix + "validate.atLeastOneParameterRequired";

    public static final String INCORRECT_PIN_LENGTH = generalHandlerPrefix + "validate.incorrectPinLength";

    public static final String INCORRECT_PIN_SIGNS = generalHandlerPrefix + "validate.incorrectPinSigns";

    public static final String INVALID_PARAMETER_FORMAT = generalHandlerPrefix + "validate.invalidParameterFormat";

    public static final String PARAMETER_MALFORMED = generalHandlerPrefix + "validate.parameter.malformed";

    public static final String PARAMETER_REQUIRED = generalHandlerPrefix + "validate.parameter.required";

    public static final String PARAMETER_REQUIRED_FIXED_VALUE = generalHandlerPrefix + "validate.parameter.requiredFixedValue";

    public static final String UNSUPPORTED_CARD_TYPE = generalHandlerPrefix + "validate.unsupportedCardType";

    public static final String UNSUPPORTED_SIGN_FORMAT = generalHandlerPrefix + "validate.unsupportedSignFormat";

    public static final String VALUE_INCORRECT = generalHandlerPrefix + "validate.value.incorrect";

    public static final String VALUE_IS_NOT_BOOLEAN = generalHandlerPrefix + "validate.value.isNotBoolean";

    public static final String VALUE_IS_REQUIRED = generalHandlerPrefix + "validate.value.isRequired";

    public static final String VALUE_NOT_A_NUMBER = generalHandlerPrefix + "validate.value.notANumber";

    public static final String VALUE_UNSUPPORTED = generalHandlerPrefix + "validate.value.unsupported";

    private final ResourceBundle bundle;

    private final String messagePrefix;

    private final Locale locale;

    private final GuiContext progressView;

    public HandlerMessages(Class<?> handlerClass, Locale locale, GuiContext progressView) {
        // The class and the locale are required; progressView may be null.
        Objects.requireNonNull(handlerClass);
        Objects.requireNonNull(locale);

        this.locale = locale;
        this.progressView = progressView;

        // Example: AddCertificateHandler gives "AddCertificate.". String.replace removes every
        // occurrence of "Handler", not only the suffix.
        messagePrefix = handlerClass.getSimpleName().replace(HandlerMessages.handlerSuffix, "") + ".";// nazwa bez sufiksu
        // The logged path is a literal; the bundle actually used is whatever MessageBundles
        // returns for the locale.
        log.debug("Plik bazowy z tłumaczeniami: {}", "pl/pelritec/socrates/cryptoagent/messages/Bundle");

        bundle = MessageBundles.getBundle(locale);
    }

    /**
     * Pobiera komunikat dla danego klucza
     */
    public String getMessage(String key) {
        // With null arguments MessageFormat leaves any {n} placeholders as literal text, but it
        // still applies its quoting rules, so single quotes in a text are interpreted.
        return getMessage(key, null);
    }

    public String getMessage(String key, Object... args) {
        try {
            // fullKey holds only the prefix. Example: "card.uploadingCertificateFailed" becomes
            // "handler.AddCertificate.card.uploadingCertificateFailed", while BAD_PIN is looked up
            // as "handler.general.operation.badPin".
            String fullKey = key.startsWith(HandlerMessages.generalHandlerPrefix) ? "" : HandlerMessages.handlerPrefix + this.messagePrefix;
            return MessageFormat.format(this.bundle.getString(fullKey + key), args);
        } catch (MissingResourceException ex) {
            // A missing key returns null rather than throwing, so callers may receive a null
            // message. A null key instead fails at startsWith, and that exception is not caught.
            log.debug("Brak tłumaczenia dla klucza \"" + key + "\" dla locale " + this.locale + " w pliku \"" + this.bundle + "\"");
            log.trace("", ex);
            return null;
        }
    }

    public void showDefaultOperationMessage() {
        showOperationMessage(HandlerMessages.defaultOperationMessageKey);
    }

    public void showOperationMessage(String message) {
        // The argument is a bundle key, not display text, and it is resolved through getMessage
        // before being shown with an indeterminate progress bar.
        setHandlerOperationMessage(getMessage(message), true);
    }

    public void clearOperationMessage() {
        // Clears the text and switches the progress bar back to determinate.
        setHandlerOperationMessage(null, false);
    }

    protected void setHandlerOperationMessage(String message, boolean indeterminate) {
        if (progressView != null) {
            progressView.setMessage(message);
            progressView.setIndeterminate(indeterminate);
        }
    }

    public Locale getLocale() {
        return locale;
    }

}
