/*
 * Wraps the certificateSelection request JSON. The only parameter it reads is readPublicKeys,
 * taken from the superclass's parameters object, falling back to false when the key is missing or
 * not a boolean.
 */
package pl.pelritec.socrates.cryptoagent.command.certificate.selection;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;

public class CertificateSelectionRequest extends AbstractCommandRequest {
    
    private final static String readPublicKeysKey = "readPublicKeys";
    
    public CertificateSelectionRequest(JsonObject request, HandlerMessages handlerMessages) {
        super(request, handlerMessages);
    }
    
    public Boolean getReadPublicKeys() {
        return getParameters().getBoolean(readPublicKeysKey, false);
    }
    
    
}
