/*
 * Answers the "getPinInfo" command by parsing the card description from the request, finding the
 * matching PKCS#11 token and returning a JSON object. The object holds the token's serial number,
 * its PIN length limits, and the final-try and locked flags of the user PIN (under "pin") and the
 * security officer PIN (under "puk"). Parameter errors pass through unchanged, and every other
 * failure is wrapped in a CommandException2 with a localized message.
 */
package pl.pelritec.socrates.cryptoagent.command.get.pin.info;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.entry.KeyOperationException;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CardTokenLocator;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardType;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;

public class GetPinInfoHandler extends AbstractCommandHandler {

    /**
     * The command name is passed to the base class and identifies which requests this handler
     * serves.
     */
    private static final String commandName = "getPinInfo";

	private static final String	PARAM_CARD_SERIAL_NUMBER	= "serialNumber";

	/**
	 * Used both to count the tokens that match a card type and to look up a single token's info.
	 */
	private final CardTokenLocator	tokenService;

	@Inject
	public GetPinInfoHandler(CardTokenLocator tokenService, Locale locale, GuiContext guiContext, Options options) {
		super(commandName, locale, guiContext, options);
		this.tokenService = tokenService;
	}

	@Override
	protected JsonObject processRequest(CommandRequest request) throws CommandException2, ParameterException {

		// The request is parsed outside the try block, so a malformed request raises its
		// ParameterException straight to the caller.
		GetPinInfoRequest getPinInfoRequest = new GetPinInfoRequest(request.getObject(), getHandlerMessages());
		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
		CardInfo cardInfo = getPinInfoRequest.getCardInfo();
		try {
			TokenInfo tokenInfo = findTokenInfo(cardInfo.getSerialNumber(), cardInfo.getType(), cardInfo
					.isQualified());

			responseBuilder.add(PARAM_CARD_SERIAL_NUMBER, tokenInfo.getSerialNumber());
			responseBuilder.add("minLength", tokenInfo.getMinPinLen());
			responseBuilder.add("maxLength", tokenInfo.getMaxPinLen());
			responseBuilder.add("pin", buildPinStatus(tokenInfo));
			responseBuilder.add("puk", buildPukStatus(tokenInfo));

		} catch (ParameterException parameterException) {
			throw parameterException;
		} catch (NoSuchElementException noSuchElementException) {
			throw new CommandException2(noSuchElementException)
					.setLocalizedUserMessage(getMessage("handler.general.card.tokenInfoNotFound"));
		} catch (Exception exception) {
			throw new CommandException2(exception)
					.setLocalizedUserMessage(getMessage("operation.getPinInfoFailed"));
		}

		return responseBuilder.build();
	}

	/**
	 * The serial number may be left blank only when at most one token of that type and
	 * qualification is present. With two matching cards and no serial number this throws; with one
	 * card the lookup proceeds. A blank but non-null string is still wrapped as a present
	 * Optional.
	 */
	private TokenInfo findTokenInfo(String serialNumber, CardType cardType, boolean qualified) throws TokenException,
			KeyOperationException, ParameterException {
		if (StringUtils.isBlank(serialNumber) && tokenService.getTokenInfoList(cardType, qualified).size() > 1) {
			throw new ParameterException("serialNumber").setLocalizedUserMessage(getMessage("handler.general.card.serialNumberNotSpecified"));
		}
		return tokenService.getTokenInfo(Optional.ofNullable(serialNumber), cardType, qualified, getHandlerMessages());
	}

	/**
	 * Builds the "pin" sub-object from the user PIN flags of the token info.
	 */
	private JsonObjectBuilder buildPinStatus(TokenInfo tokenInfo) {
		JsonObjectBuilder pinObject = Json.createObjectBuilder();
		pinObject.add("finalTry", tokenInfo.isUserPinFinalTry());
		pinObject.add("locked", tokenInfo.isUserPinLocked());
		return pinObject;
	}

	/**
	 * The "puk" sub-object reports the security officer PIN flags, which this handler exposes as
	 * the PUK.
	 */
	private JsonObjectBuilder buildPukStatus(TokenInfo tokenInfo) {
		JsonObjectBuilder pukObject = Json.createObjectBuilder();
		pukObject.add("finalTry", tokenInfo.isSoPinFinalTry());
		pukObject.add("locked", tokenInfo.isSoPinLocked());
		return pukObject;
	}
}
