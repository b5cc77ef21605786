/*
 * Turns a page's request into a trusted RSA key. processRequest first parses the parameter through
 * the nested PairingKeyParameters, which rejects a missing, blank or undecodable value with a
 * ParameterException before anything else happens. When pairing is enabled and the key is not held
 * yet, a yes/no dialog must be answered Yes or the command aborts. Otherwise the key goes into the
 * shared PublicKeyStore and an empty result is returned.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pairing.key;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import javax.inject.Inject;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationAbortedException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.sign.ConfirmDialog;
import pl.pelritec.socrates.cryptoagent.command.sign.SwingConfirmDialog;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.key.PublicKeyStore;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;

/**
 * Handles "setPairingKey": parameter "publicKey" is the page's RSA public key, base64 of its X.509
 * SubjectPublicKeyInfo (PEM armour and line breaks allowed). The key joins the PublicKeyStore, so
 * with pairing required (-p) commands signed with SHA256withRSA by its private key are accepted.
 * The endpoint lets this command through unsigned, so with pairing required a key not yet paired
 * is trusted only once the user has confirmed it; it has no result.
 */
public class SetPairingKeyHandler extends AbstractCommandHandler {

    private static final String COMMAND_NAME = "setPairingKey";
    /**
     * Name of the request parameter that PairingKeyParameters reads; unlike the command name it
     * has package visibility.
     */
    static final String PUBLIC_KEY = "publicKey";

    private final Logger log = LoggerFactory.getLogger(SetPairingKeyHandler.class);

    private final PublicKeyStore publicKeyStore;

    /**
     * Not final and package-visible, so it can be replaced after construction; the constructor
     * sets it to a SwingConfirmDialog.
     */
    ConfirmDialog confirmDialog;

    @Inject
    public SetPairingKeyHandler(PublicKeyStore publicKeyStore, Locale locale, Options options) {
        // No operation message: the only window is the question whether to trust the key.
        super(COMMAND_NAME, locale, null, options);
        this.publicKeyStore = publicKeyStore;
        this.confirmDialog = new SwingConfirmDialog();
    }

    @Override
    protected boolean isSilentMode(CommandRequest request) {
        // True for every request; the only user interaction is the trust question asked in
        // processRequest.
        return true;
    }

    @Override
    protected JsonObject processRequest(CommandRequest request) throws CommandException {
        RSAPublicKey publicKey = new PairingKeyParameters(request.getObject(), getHandlerMessages()).getPublicKey();
        // Because of short-circuiting, the dialog opens only when pairing is enabled and no equal
        // key is stored. With pairing disabled, or with the key already known, the key is added
        // without asking. Any dialog result other than YES_OPTION aborts before the store is
        // touched.
        if (getOptions().isPairingEnabled() && !publicKeyStore.getPublicKeys().contains(publicKey)
                && confirmDialog.showConfirmDialog(null, getMessage("confirm.message"), getMessage("confirm.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            throw new OperationAbortedException().setLocalizedUserMessage(getMessage(HandlerMessages.OPERATION_ABORTED_BY_USER));
        }
        // Re-adding a key already held is harmless with MemoryPublicKeyStore, which keeps only one
        // of equal keys.
        publicKeyStore.addPublicKey(publicKey);
        // Only the modulus size is logged, not the key itself; a 2048-bit key logs 2048.
        log.info("Dodano klucz parowania ({} bitów)", publicKey.getModulus().bitLength());
        // The command has no result payload.
        return null;
    }

    /**
     * Does all parsing and validation in the constructor, so an instance that exists always holds
     * a decoded RSA key.
     */
    private static final class PairingKeyParameters extends AbstractCommandRequest {

        private final RSAPublicKey publicKey;

        PairingKeyParameters(JsonObject object, HandlerMessages handlerMessages) throws ParameterException {
            super(object, handlerMessages);
            JsonValue value = getParameters().get(PUBLIC_KEY);
            // An absent parameter (get gives null), a non-string value or a whitespace-only string
            // all fail here with VALUE_IS_REQUIRED.
            if (!(value instanceof JsonString) || ((JsonString) value).getString().trim().isEmpty()) {
                throw new ParameterException(PUBLIC_KEY).setLocalizedUserMessage(getMessage(HandlerMessages.VALUE_IS_REQUIRED));
            }
            try {
                // Strips armour lines such as the BEGIN/END markers; the pattern matches only
                // capitals and spaces between five dashes.
                String base64 = ((JsonString) value).getString().replaceAll("-----[A-Z ]+-----", "");
                // The MIME decoder skips characters outside the base64 alphabet, so line breaks
                // left by PEM formatting do not break decoding.
                byte[] encoded = Base64.getMimeDecoder().decode(base64);
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
                if (!(key instanceof RSAPublicKey)) {
                    // Turning a non-RSA result into an exception sends it through the same catch
                    // as every other parse failure.
                    throw new IllegalArgumentException("Not an RSA public key: " + key.getClass().getName());
                }
                publicKey = (RSAPublicKey) key;
            } catch (Exception e) {
                // Bad base64, malformed DER or a non-RSA key all end as INVALID_PARAMETER_FORMAT,
                // with the original exception kept as the cause.
                throw new ParameterException(e, PUBLIC_KEY).setLocalizedUserMessage(getMessage(HandlerMessages.INVALID_PARAMETER_FORMAT));
            }
        }

        RSAPublicKey getPublicKey() {
            return publicKey;
        }
    }
}
