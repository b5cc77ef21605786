/*
 * Answers a version query without any user interaction. The string injected under the name "app
 * version" is stored at construction and returned in a one-field JSON object for every request.
 */
package pl.pelritec.socrates.cryptoagent.command.version;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.Json;
import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;

/**
 * Answers "version" with {"version": the application version} (the jar's Implementation-Version,
 * "DEV" outside a jar).
 */
public class VersionHandler extends AbstractCommandHandler {

    private static final String COMMAND_NAME = "version";
    private static final String VERSION_KEY = "version";

    private final String version;

    @Inject
    public VersionHandler(@Named("app version") String version, Locale locale, Options options) {
        // No window needed: the command runs silently.
        super(COMMAND_NAME, locale, null, options);
        this.version = version;
    }

    @Override
    protected boolean isSilentMode(CommandRequest request) {
        // True for every request, whatever it holds.
        return true;
    }

    @Override
    protected JsonObject processRequest(CommandRequest request) {
        // The version "1.2" yields {"version":"1.2"}. The injected value must not be null, because
        // JsonObjectBuilder.add rejects null values.
        return Json.createObjectBuilder().add(VERSION_KEY, version).build();
    }
}
