/*
 * Parses and validates setPin parameters during construction. It checks that an optional "force"
 * value is a boolean, and switches to GUI mode when neither "newPin" nor "puk" is given; otherwise
 * both must be non-blank. It then builds a CardInfo, restricted to card type, qualification and
 * serial number when a serial number is present. The getters read the raw parameters, and the PIN
 * and PUK getters are meaningful only outside GUI mode.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin;

import java.util.EnumSet;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;

public class SetPinRequest extends AbstractCommandRequest {

    private final Logger log = LoggerFactory.getLogger(SetPinRequest.class);

	private static final String				cardInfoKey					= "cardInfo";

	private static final String				PARAM_CARD_SERIAL_NUMBER	= "serialNumber";

	private static final String				newPinKey					= "newPin";
	private static final String				pukKey						= "puk";
	private static final String				forceKey					= "force";

	/**
	 * When the request names a serial number, CardInfo is built with just these three fields.
	 */
	private static final EnumSet<CardInfo.Field>	cardInfoFields		= EnumSet.of(CardInfo.Field.cardType,
																				CardInfo.Field.qualified,
																				CardInfo.Field.serialNumber);

	private CardInfo						cardInfo;

	private boolean							guiRequested;

	public SetPinRequest(JsonObject jsonRequest, HandlerMessages handlerMessages) throws ParameterException {
		super(jsonRequest, handlerMessages);
		validate();
	}

	private void validate() throws ParameterException {

		// A missing "force" value is only logged; isForceInit supplies the default false.
		checkBoolean(forceKey, "forceInit - wartość domyślna została ustawiona");
		// GUI mode requires both keys to be absent. Supplying only "puk" makes this non-GUI, and
		// the newPin check below then throws.
		if (!getParameters().containsKey(newPinKey) && !getParameters().containsKey(pukKey)) {
			guiRequested = true;
            log.info("Nowy PIN oraz PUK zostaną pobrane z interfejsu użytkownika");
        } else {
			guiRequested = false;
			checkIsNotBlank(newPinKey, "validate.invalidParameterValue");
			checkIsNotBlank(pukKey, "validate.invalidParameterValue");
		}

		if (getParameters().getJsonObject(cardInfoKey).containsKey(PARAM_CARD_SERIAL_NUMBER)) {
			cardInfo = new CardInfo(getParameters().getJsonObject(cardInfoKey), getHandlerMessages(), cardInfoFields);
		} else {
			cardInfo = new CardInfo(getParameters().getJsonObject(cardInfoKey), getHandlerMessages());
		}
	}

	/**
	 * javax.json getBoolean throws when the value is not a JSON boolean; that error is wrapped as
	 * a ParameterException for the key. The messageKey text is only logged when the key is
	 * missing.
	 */
	private void checkBoolean(String key, String messageKey) throws ParameterException {
		if (getParameters().containsKey(key)) {
			try {
				getParameters().getBoolean(key);
			} catch (Exception boolEx) {
				throw new ParameterException(boolEx, key).setLocalizedUserMessage(getMessage("validate.invalidParameterValue"));
			}
		} else {
			log.info(messageKey);
		}
	}

	/**
	 * A key that is absent, empty or only whitespace raises a ParameterException whose message
	 * comes from resolving errorMessage as a message key.
	 */
	public void checkIsNotBlank(String paramName, String errorMessage) throws ParameterException {
		if (!getParameters().containsKey(paramName) || StringUtils.isBlank(getParameters().getString(paramName))) {
			throw new ParameterException(paramName).setLocalizedUserMessage(getHandlerMessages().getMessage(errorMessage));
		}
	}

	/**
	 * Returns the raw PUK string, which validate guarantees is present and non-blank only in
	 * non-GUI mode.
	 */
	public String getCardPukCode() {
		return getParameters().getString(pukKey);
	}

	public String getCardPinCode() {
		return getParameters().getString(newPinKey);
	}

	/**
	 * Defaults to false when "force" is absent; validate has already rejected non-boolean values.
	 */
	public boolean isForceInit() {
		return getParameters().getBoolean(forceKey, false);
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	public boolean useGui() {
		return guiRequested;
	}

}
