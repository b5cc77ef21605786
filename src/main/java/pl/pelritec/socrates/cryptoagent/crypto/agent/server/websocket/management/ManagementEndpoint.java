/*
 * Serves a WebSocket at /management that admits a connection only when its origin has a valid
 * license, then runs JSON commands sent over it. On open, the first entry of the session's
 * "requestOrigin" user property is looked up in the license store; if nothing is cached, the store
 * is asked to check and record it first, and an invalid status closes the session with an error
 * JSON. Each text message becomes a CommandRequest and claims the shared OperationState, so a
 * command is refused while another is registered. It then passes pairing and signature checks and
 * goes to the handler with the same name, whose JSON is sent back. Every failure becomes an error
 * JSON, and the finally block always clears the tracker.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management;

import java.io.IOException;
import java.io.StringWriter;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonWriter;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfoProvider;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStatus;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStoreApi;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.operation.OperationState;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.key.PublicKeyStore;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

@ServerEndpoint("/management")
public class ManagementEndpoint {

    private static final int RETRY_LIMIT = 4000;
    private static final int MAX_MESSAGE_SIZE = 100 * 1024 * 1024; // 100MB
    /**
     * validateRequest lets a command with this name skip the pairing, signature-presence and
     * signature checks, so it is accepted even while no public key is registered.
     */
    private static final String SET_PAIRING_KEY_COMMAND = "setPairingKey";

    private final Logger log = LoggerFactory.getLogger(ManagementEndpoint.class);

    private final Set<CommandHandler> commandHandlers;
    /**
     * Shared with whatever else receives the injected OperationState; it is read and changed only
     * inside synchronized blocks on this object.
     */
    private final OperationState operationTracker;
    private final LicenseInfoProvider agentContext;
    private final LicenseStoreApi licenseManager;
    private final Options options;
    private final PublicKeyStore publicKeyRegistry;
    /**
     * Resolved once from the injected locale; every user-facing error text sent by this endpoint
     * is read from it.
     */
    private final ResourceBundle bundle;

    @Inject
    public ManagementEndpoint(Set<CommandHandler> commandHandlers, LicenseInfoProvider agentContext, LicenseStoreApi licenseManager, PublicKeyStore publicKeyRegistry, Options options, OperationState operationTracker, Locale locale) {

        this.commandHandlers = commandHandlers;
        this.licenseManager = licenseManager;
        this.operationTracker = operationTracker;
        this.agentContext = agentContext;
        this.publicKeyRegistry = publicKeyRegistry;
        this.options = options;
        this.bundle = MessageBundles.getBundle(locale);

    }

    @OnOpen
    public void onOpen(Session session) throws IOException {
        log.debug("Zarejestrowano sesję {}", session.getId());

        // The property must already hold a non-empty List<String> when the session opens; only its
        // first element is passed to the license store.
        @SuppressWarnings("unchecked")
        List<String> origin = (List<String>) session.getUserProperties().get("requestOrigin");

        Optional<LicenseStatus> licenseStatus = licenseManager.getLicenseInfo(origin.get(0));
        // When no status is cached, checkAndStore is asked to determine and record one and the
        // lookup is repeated; if it is still empty, NOT_ACTIVE is used below.
        if (!licenseStatus.isPresent()) {
            licenseManager.checkAndStore(origin.get(0));
            licenseStatus = licenseManager.getLicenseInfo(origin.get(0));
        }
        LicenseStatus status = licenseStatus.orElse(LicenseStatus.NOT_ACTIVE);
        // A valid status leaves the session open with no further state kept; otherwise the client
        // gets the localized reason both as an error JSON and as the close reason.
        if (!status.isValid()) {
            String message = status.getMessage(bundle.getLocale());
            String reason = MessageFormat.format(bundle.getString("management.validate.noActiveLicense"), message);
            rejectSession(session, reason);
        }
    }

    private void rejectSession(Session session, String reason) throws IOException {
        log.debug("Sesja zostanie zamknięta");
        // The error text is sent before closing because the session cannot carry messages once
        // closed.
        session.getBasicRemote().sendText(buildErrorJson("openConnection", reason));
        session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, reason));
    }

    @OnClose
    public void onClose(Session session) {
        log.debug("Usunięto sesję {}", session.getId());
    }

    @OnError
    public void onError(Throwable t, Session session) {
        // Errors are only logged; closing or keeping the session is left to the WebSocket
        // container.
        log.debug("", t);
    }

    @OnMessage(maxMessageSize = MAX_MESSAGE_SIZE)
    public void onMessage(String message, Session session) throws IOException {

        CommandRequest request = parseRequest(message);
        String name = request.getName();
        log.info("Rozpoczęcie operacji {}", name);

        // The in-progress test and setOperation happen in one lock, so two concurrent messages
        // cannot both see a free tracker. A refused message returns before the try, so its finally
        // never clears the operation that is still running.
        synchronized (operationTracker) {
            if (this.operationTracker.isInProgress()) {
                String operationName = operationTracker.getOperationName();
                String operationStartTime = operationTracker.getOperationStartTime();
                log.warn("Operacja \"{}\" została przerwana, ponieważ wcześniejsza - \"{}\" - rozpoczęta o {} jeszcze trwa", name, operationName, operationStartTime);
                String reason = MessageFormat.format(getBundle().getString("management.validate.anotherOperationInProgress"), operationName);
                session.getBasicRemote().sendText(buildErrorJson(name, reason));
                return;
            }
            operationTracker.setOperation(name);
        }
        log.debug("Zarejestrowano operację {}", name);

        // Every path after registration reaches the finally below; exceptions other than
        // CommandException, such as an IOException from sendText, still propagate but only after
        // the tracker is cleared.
        try {
            validateRequest(request);

            log.debug("Wywołano akcję: {}", name);

            CommandHandler commandHandler = getCommandHandler(request);
            if (commandHandler == null) {
                log.error("Nieobsługiwany komunikat: {}", name);
                throw new CommandException().setLocalizedUserMessage(getBundle().getString("management.validate.commandNotRecognized"));
            }

            JsonObject jsonObject = commandHandler.process(request);
            // A null result means the handler answers nothing and the client receives no message
            // for this command.
            if (jsonObject != null) {

                StringWriter stringWriter = new StringWriter();
                JsonWriter writer = Json.createWriter(stringWriter);
                writer.writeObject(jsonObject);
                stringWriter.close();
                String jsonMessage = stringWriter.toString();
                session.getBasicRemote().sendText(jsonMessage);
            } else {
                log.debug("Implementacja nie zwróciła odpowiedzi");
            }

        } catch (CommandException e) {
            // Validation failures, unknown names and handler errors all reach the client as
            // {"name": <command>, "status": "error", "message": <localized text>}.
            session.getBasicRemote().sendText(buildErrorJson(name, e.getLocalizedUserMessage()));
        } finally {
            synchronized (operationTracker) {
                String operationName = operationTracker.getOperationName();
                operationTracker.clear();
                log.debug("Wyrejestrowano operację {}", operationName);
            }
            log.info("Zakończenie operacji {}", name);
        }
    }

    private String buildErrorJson(String commandName, String message) {
        return Json.createObjectBuilder().add("name", commandName).add("status", "error").add("message", message).build().toString();
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    private CommandRequest parseRequest(String message) {
        return new CommandRequest(message);
    }

    /**
     * Returns the first handler whose getName equals the request name, or null when none matches;
     * with several handlers of one name, the Set's iteration order decides which one runs.
     */
    public CommandHandler getCommandHandler(CommandRequest request) {
        return commandHandlers.stream().filter(h -> h.getName().equals(request.getName())).findFirst().orElse(null);
    }

    private void validateRequest(CommandRequest request) throws CommandException {
        // With pairing disabled every request passes. With it enabled, any command other than
        // setPairingKey needs at least one registered key, a signature, and a successful
        // verification, checked in that order.
        if (isPairingEnabled() && !SET_PAIRING_KEY_COMMAND.equals(request.getName())) {
            if (!isAgentPaired()) {
                throw new CommandException().setLocalizedUserMessage(getBundle().getString("management.validate.agentNotPaired"));
            }
            if (!request.isSigned()) {
                throw new CommandException().setLocalizedUserMessage(getBundle().getString("management.validate.missingSignature"));
            }
            verifySignature(request);
        }
    }

    private void verifySignature(CommandRequest request) throws CommandException {

        String signatureString = request.getSignature();
        // Malformed Base64 throws IllegalArgumentException here rather than CommandException, so
        // it is not turned into an error JSON.
        byte[] signature = Base64.getDecoder().decode(signatureString);
        boolean signatureVerified = false;
        // The signature must cover exactly this string form of the request object, encoded by
        // getBytes() in the platform default charset.
        String dataString = request.getObject().toString();
        
        // Each registered key is tried in turn until one verifies; an exception from one key is
        // ignored so the remaining keys still get a chance.
        for (RSAPublicKey publicKey : publicKeyRegistry.getPublicKeys()) {
            
            try {
                Signature instance = Signature.getInstance("SHA256withRSA");
                instance.initVerify(publicKey);
                instance.update(dataString.getBytes());
                if(instance.verify(signature)) {
                    signatureVerified = true;
                    break;
                }
            } catch (Exception ignore) {
                // Nie ma co wywalać wyjątku, dajemy szansę innym kluczom.
            }
        }
        // Reached with false when no key matched, including when the key list is empty.
        if (!signatureVerified) {
            throw new CommandException().setLocalizedUserMessage(getBundle().getString("management.validate.signatureNotVerified"));
        }
    }

    private boolean isPairingEnabled() {
        return options.isPairingEnabled();
    }

    private boolean isAgentPaired() {
        // The agent counts as paired as soon as the key store holds at least one public key.
        return !publicKeyRegistry.getPublicKeys().isEmpty();
    }

}
