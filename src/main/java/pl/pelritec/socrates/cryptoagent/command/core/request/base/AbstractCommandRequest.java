package pl.pelritec.socrates.cryptoagent.command.core.request.base;

import javax.json.JsonObject;
import javax.json.JsonValue;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;

/**
 * Base of the parsed parameters of a command: holds the request's "parameters" object (empty when
 * the request has none) and the handler's messages for validation errors.
 */
public abstract class AbstractCommandRequest {

    private static final String PARAMETERS = "parameters";

    private final JsonObject parameters;
    private final HandlerMessages handlerMessages;

    /**
     * @param object the request object, see CommandRequest.getObject()
     * @throws ParameterException when "parameters" is not a JSON object
     */
    protected AbstractCommandRequest(JsonObject object, HandlerMessages handlerMessages) throws ParameterException {
        this.handlerMessages = handlerMessages;
        JsonValue value = object == null ? null : object.get(PARAMETERS);
        if (value == null || value == JsonValue.NULL) {
            parameters = JsonValue.EMPTY_JSON_OBJECT;
        } else if (value instanceof JsonObject) {
            parameters = (JsonObject) value;
        } else {
            throw new ParameterException(PARAMETERS).setLocalizedUserMessage(getMessage(HandlerMessages.PARAMETER_MALFORMED));
        }
    }

    public JsonObject getParameters() {
        return parameters;
    }

    protected HandlerMessages getHandlerMessages() {
        return handlerMessages;
    }

    /**
     * The handler's message for the key formatted with the arguments, or null when the bundle has
     * none.
     */
    protected String getMessage(String key, Object... args) {
        return handlerMessages.getMessage(key, args);
    }
}
