package pl.pelritec.socrates.cryptoagent.command.core.request;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * One websocket message: {"name": command, "parameters": {...}, "signature": base64}. The signature
 * (optional) is SHA256withRSA over {@link #getObject()}, the message without its "signature"
 * member, written as compact JSON in the order received.
 */
public class CommandRequest {

    private static final String NAME = "name";
    private static final String SIGNATURE = "signature";

    private final JsonObject object;
    private final String signature;

    /**
     * @throws javax.json.JsonException when the message is not a JSON object
     */
    public CommandRequest(String message) {
        JsonObject json;
        try (JsonReader reader = Json.createReader(new StringReader(message))) {
            json = reader.readObject();
        }
        JsonValue signatureValue = json.get(SIGNATURE);
        signature = signatureValue instanceof JsonString ? ((JsonString) signatureValue).getString() : null;
        object = Json.createObjectBuilder(json).remove(SIGNATURE).build();
    }

    /**
     * The command name, or an empty string when the message names none.
     */
    public String getName() {
        return object.getString(NAME, "");
    }

    /**
     * The message without its signature: name and parameters.
     */
    public JsonObject getObject() {
        return object;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isSigned() {
        return signature != null && !signature.trim().isEmpty();
    }
}
