package pl.pelritec.socrates.cryptoagent.command.core.handler;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;

/**
 * A websocket command. Every command module adds its handler to the one Set&lt;CommandHandler&gt;;
 * names must be unique.
 */
public interface CommandHandler {

    /**
     * The command name matched against the request's "name".
     */
    String getName();

    /**
     * Carries out the request and returns the reply to send, or null for no reply.
     *
     * @throws CommandException with the localized message to send back as the error
     */
    JsonObject process(CommandRequest request) throws CommandException;
}
