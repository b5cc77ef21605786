package pl.pelritec.socrates.cryptoagent.command.core.handler;

import java.util.Locale;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;

/**
 * Base of the command handlers. {@link #process} shows the handler's operation message (unless
 * silent), runs {@link #processRequest} and wraps its result as
 * {"name": command, "status": "ok", "result": {...}} ("result" left out when there is none).
 * Errors leave as CommandException with a localized message, the general error message when the
 * handler gave none.
 */
public abstract class AbstractCommandHandler implements CommandHandler {

    private static final String NAME = "name";
    private static final String STATUS = "status";
    private static final String STATUS_OK = "ok";
    private static final String RESULT = "result";

    private final Logger log = LoggerFactory.getLogger(AbstractCommandHandler.class);

    private final String name;
    private final HandlerMessages handlerMessages;
    private final Options options;

    protected AbstractCommandHandler(String name, Locale locale, GuiContext guiContext, Options options) {
        this.name = Objects.requireNonNull(name);
        this.handlerMessages = new HandlerMessages(getClass(), locale, guiContext);
        this.options = options;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JsonObject process(CommandRequest request) throws CommandException {
        boolean silent = isSilentMode(request);
        if (!silent) {
            handlerMessages.showDefaultOperationMessage();
        }
        try {
            JsonObject result = processRequest(request);
            JsonObjectBuilder response = Json.createObjectBuilder().add(NAME, name).add(STATUS, STATUS_OK);
            if (result != null) {
                response.add(RESULT, result);
            }
            return response.build();
        } catch (CommandException e) {
            log.info("Operacja {} zakończona błędem: {}", name, e.toString());
            log.debug("", e);
            if (e.getLocalizedUserMessage() == null) {
                e.setLocalizedUserMessage(findUserMessage(e.getCause()));
            }
            throw e;
        } catch (RuntimeException | LinkageError e) {
            log.error("Błąd operacji " + name, e);
            throw new CommandException(e).setLocalizedUserMessage(getMessage(HandlerMessages.GENERAL_OPERATION_ERROR));
        } finally {
            if (!silent) {
                handlerMessages.clearOperationMessage();
            }
        }
    }

    /**
     * The localized message of the nearest CommandException among the causes, or the general error
     * message.
     */
    private String findUserMessage(Throwable cause) {
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof CommandException && ((CommandException) t).getLocalizedUserMessage() != null) {
                return ((CommandException) t).getLocalizedUserMessage();
            }
        }
        return getMessage(HandlerMessages.GENERAL_OPERATION_ERROR);
    }

    /**
     * Carries out the command.
     *
     * @return the result object, or null when the command has no result
     */
    protected abstract JsonObject processRequest(CommandRequest request) throws CommandException;

    /**
     * A silent command shows no operation message. Not silent by default.
     */
    protected boolean isSilentMode(CommandRequest request) {
        return false;
    }

    protected HandlerMessages getHandlerMessages() {
        return handlerMessages;
    }

    /**
     * The handler's message for the key (keys outside "handler.general." get the handler's prefix),
     * or null when the bundle has none.
     */
    protected String getMessage(String key) {
        return handlerMessages.getMessage(key);
    }

    protected Options getOptions() {
        return options;
    }

    /**
     * Whether certificates are kept in the local stores (-save).
     */
    protected boolean useLocalCertificateStorage() {
        return options.useLocalCertificateStorage();
    }

    /**
     * Whether certification paths are completed through XKMS (-xkms).
     */
    protected boolean isXkmsEnabled() {
        return options.useXkmsConnection();
    }
}
