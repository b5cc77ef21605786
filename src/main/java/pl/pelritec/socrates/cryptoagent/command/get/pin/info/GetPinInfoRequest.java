/*
 * Parses a getPinInfo request. The base class holds the JSON and its parameters, and the
 * constructor turns the "cardInfo" parameter object into a CardInfo that the handler reads through
 * getCardInfo.
 */
package pl.pelritec.socrates.cryptoagent.command.get.pin.info;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;

public class GetPinInfoRequest extends AbstractCommandRequest {

	private static final String	cardInfoKey	= "cardInfo";

	private CardInfo			cardInfo;

	public GetPinInfoRequest(JsonObject jsonRequest, HandlerMessages handlerMessages) throws ParameterException {
		super(jsonRequest, handlerMessages);

		// CardInfo is built eagerly in the constructor, so any ParameterException it raises comes
		// out of construction, before the handler touches a card.
		cardInfo = new CardInfo(getParameters().getJsonObject(cardInfoKey), handlerMessages);
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

}
