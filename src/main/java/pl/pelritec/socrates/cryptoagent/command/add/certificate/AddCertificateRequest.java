/*
 * Turns the JSON parameters of an addCertificate command into typed values. The constructor parses
 * the required cardInfo, and validate then reads the required certificate, the optional PIN cache
 * settings and the optional PIN. Each problem is reported as a ParameterException that names the
 * offending key, usually with a localized user message. Getters expose the parsed values, and the
 * PIN is wrapped in Optional because it may be absent.
 */
package pl.pelritec.socrates.cryptoagent.command.add.certificate;

import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.PinCacheSettings;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

/**
 * Zadanie o dodanie certyfikatu.
 * <p>
 * Parametry: "certificate" i "cardInfo" (obowiazkowe) oraz opcjonalne
 * "pinCache" i "pin".
 *
 */
public class AddCertificateRequest extends AbstractCommandRequest {

	private static final String cardInfoKey = "cardInfo";
	private static final String pinKey = "pin";
	private static final String pinCacheKey = "pinCache";
	private static final String certificateKey = "certificate";

	/**
	 * This key lacks the general prefix, so HandlerMessages.getMessage places the handler-specific
	 * prefix in front of it.
	 */
	private final static String invalidParameterValueKey = "validate.invalidParameterValue";

	private CardInfo cardInfo;
	private PinCacheSettings pinCache;
	private X509Certificate certificate;
	private PinEntry pin;
	

	/**
	 * Parametry obowiązkowe: certyfikat oraz informacje o karcie
	 */
	public AddCertificateRequest(JsonObject object, HandlerMessages handlerMessages) throws ParameterException {
		super(object, handlerMessages);
		try {
			// Any exception while building CardInfo, whether from a missing key, a wrong type or
			// bad content, is reported under the cardInfo key.
			cardInfo = new CardInfo(getParameters().getJsonObject(cardInfoKey), handlerMessages);
			
		} catch (Exception e) {
			throw new ParameterException(e, cardInfoKey);
		}
		// Runs after cardInfo is parsed, so cardInfo errors are reported before certificate
		// errors.
		validate();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	public PinCacheSettings getPinCache() {
		return pinCache;
	}

	public Optional<PinEntry> getPin() {
		return Optional.ofNullable(pin);
	}

	/**
	 * Wyciąga i waliduje parametry requestu.
	 * 
	 * @throws ParameterException gdy parametru brak lub jest nieprawidłowy
	 */
	private void validate() throws ParameterException {

		// A missing key and a blank string are both rejected as a required value.
		if (!getParameters().containsKey(certificateKey) ||
			StringUtils.isBlank(getParameters().getString(certificateKey)))	{
			throw new ParameterException(certificateKey).setLocalizedUserMessage(getMessage(HandlerMessages.VALUE_IS_REQUIRED));
		} 
		
		try {
			// The string's UTF-8 bytes go to the IAIK X509Certificate constructor. A parse failure
			// is reported as a format error rather than as a missing value.
			certificate = new X509Certificate(getParameters().getString(certificateKey).getBytes(StandardCharsets.UTF_8));
		} catch (CertificateException e) {
			throw new ParameterException(e, certificateKey).setLocalizedUserMessage(getMessage(HandlerMessages.INVALID_PARAMETER_FORMAT));
		}

		if (getParameters().containsKey(pinCacheKey)) {
			try {
				// A pinCache value that is not a JSON object raises ClassCastException, which is
				// reported as malformed.
				pinCache = new PinCacheSettings(getParameters().getJsonObject(pinCacheKey), getHandlerMessages());			
			} catch (ClassCastException e) {
				throw new ParameterException(e, pinCacheKey).setLocalizedUserMessage(getMessage(HandlerMessages.PARAMETER_MALFORMED));
			} 
		}	
		
		if (getParameters().containsKey(pinKey)) {
			try {
				// A pin key that is present but blank is rejected instead of being treated as
				// absent, so an empty PIN never reaches the handler.
				checkIsNotBlank(pinKey, invalidParameterValueKey);
				pin = new PinEntry(getParameters().getString(pinKey).toCharArray());
			} catch (ClassCastException e) {
				throw new ParameterException(e, pinKey).setLocalizedUserMessage(getMessage(HandlerMessages.PARAMETER_MALFORMED));
			}
		}
	}

	/**
	 * Rejects a key that is missing or whose string value is blank, with the localized text for
	 * messageKey.
	 */
	private void checkIsNotBlank(String key, String messageKey) throws ParameterException {
		if (!getParameters().containsKey(key) || StringUtils.isBlank(getParameters().getString(key))) {
			throw new ParameterException(key).setLocalizedUserMessage(getHandlerMessages().getMessage(messageKey));
		}
	}
}
