/*
 * Wraps a getCardsInfo request and turns its cardsInfo object into a CardSelection during
 * construction, so the handler only reads the prepared selection.
 */
package pl.pelritec.socrates.cryptoagent.command.get.cards.info;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardSelection;

public class GetCardsInfoParameters extends AbstractCommandRequest {
    private static final String CARDS_INFO_PARAM = "cardsInfo";

    private CardSelection cardsInfo;

    /**
     * Extracts card selection data from parameters.
     * 
     * @param object parameter object
     * @param messages Messages
     * @throws ParameterException thrown when unsupported parameters are provided
     */
    public GetCardsInfoParameters(JsonObject object, HandlerMessages messages)
            throws ParameterException {
        super(object, messages);
        // The nested cardsInfo object is parsed once here, and reading its fields is left to the
        // CardSelection constructor.
        this.cardsInfo = new CardSelection(getParameters().getJsonObject(CARDS_INFO_PARAM),
                messages);

    }

    public CardSelection getCardsInfo() {
        return cardsInfo;
    }

}
