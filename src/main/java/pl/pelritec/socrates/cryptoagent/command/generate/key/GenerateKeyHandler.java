/*
 * Handles the generateKey command by parsing the request into GenerateKeyParameters and generating
 * an RSA key pair on a smart card or in the local key storage, depending on the requested mode.
 * The reply is a JSON object holding the public key. The card path first checks that the qualified
 * or non-qualified feature class can be loaded. It then resolves the token serial through
 * CardTokenLocator and hands off to RsaKeyPairGenerator together with the PIN cache and PIN dialog
 * provider. Failures reach the caller as ProcessingException or ParameterException carrying
 * localized messages.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Optional;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.entry.KeyOperationException;
import pl.pelritec.socrates.cryptoagent.keys.KeyStorage;
import pl.pelritec.socrates.cryptoagent.keys.exception.CryptoException;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ProcessingException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.Location;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.cache.PinCache;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CardTokenLocator;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriverLoader;
import pl.pelritec.socrates.cryptoagent.command.generate.key.pair.PairGenerator;
import pl.pelritec.socrates.cryptoagent.command.generate.key.params.GenerateKeyParameters;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;

public class GenerateKeyHandler extends AbstractCommandHandler {

	private static final String serialNumberKey = "serialNumber";
	private final Logger log = LoggerFactory.getLogger(GenerateKeyHandler.class);
	private static final String generateKeyCommand = "generateKey";
	private static final String publicKeyField = "publicKey";
	/**
	 * Only this mode selects the card path; every other mode, including null, goes to storage.
	 */
	private static final Location cardMode = Location.CARD;

	private DriverLoader driverProvider;
	private GuiContext pinDialogProvider;
	private KeyStorage keyStore;
	private CardTokenLocator cardTokenLocator;
	private PinCache pinCache;

	@Inject
	public GenerateKeyHandler(DriverLoader driverProvider, GuiContext pinDialogProvider, KeyStorage keyStore,
							  Locale locale, CardTokenLocator cardTokenLocator, PinCache pinCache, Options options) {
		super(generateKeyCommand, locale, pinDialogProvider, options);
		this.driverProvider = driverProvider;
		this.pinDialogProvider = pinDialogProvider;
		this.keyStore = keyStore;
		this.cardTokenLocator = cardTokenLocator;
		this.pinCache = pinCache;
	}


	@Override
	public JsonObject processRequest(CommandRequest request) throws ProcessingException, ParameterException {
		GenerateKeyParameters parameters = new GenerateKeyParameters(request.getObject(), getHandlerMessages());

		String publicKey;
		try {
			if (cardMode.equals(parameters.getMode())) {
				publicKey = saveOnCard(parameters);
			} else {
				publicKey = saveOnStorage(parameters);
			}

			return buildPublicKeyJson(publicKey);
		} catch (CommandException ex) {
			throw ex;

		} catch (Exception e) {
			throw new ProcessingException(e).setLocalizedUserMessage(getMessage("processRequest.keyPairGenerationError"));
		}
	}

	/**
	 * An Error is not caught by the catch of Exception in processRequest. So a
	 * NoClassDefFoundError from the storage generator is turned into a ProcessingException with a
	 * localized message here.
	 */
	protected String saveOnStorage(GenerateKeyParameters parameters) throws NoSuchAlgorithmException, CryptoException, ProcessingException {
		try {
			PairGenerator generator = new PairGenerator(keyStore);

			log.info("Generowanie kluczy, które zostaną zapisane w magazynie");
			String publicKey = generator.generateKeyPair(parameters);

			return publicKey;
		} catch (NoClassDefFoundError ex) {
			throw new ProcessingException(ex).setLocalizedUserMessage(getMessage("storage.unsupportedOperation"));
		}
	}

	protected String saveOnCard(GenerateKeyParameters parameters) throws TokenException, IOException,
			KeyOperationException, ProcessingException, ParameterException {

		// The card's qualified flag decides which feature class must be loadable. If it cannot be
		// loaded, the request stops with a ProcessingException before any card access.
		if (parameters.getCardInfo().isQualified()) {
            checkFeatureAvailable("pl.pelritec.socrates.cryptoagent.command.generate.key.qualified.Feature",
                    "qualified.unsupportedOperation");
		} else {
            checkFeatureAvailable("pl.pelritec.socrates.cryptoagent.command.generate.key.nonqualified.Feature",
                    "nonqualified.unsupportedOperation");
        }

		// A new generator is built for each request from the injected collaborators and this
		// handler's messages.
		RsaKeyPairGenerator generator = new RsaKeyPairGenerator(driverProvider, pinDialogProvider, pinCache, getHandlerMessages());

		log.info("Generowanie kluczy, które zostaną zapisane na karcie");
		// The requested serial is resolved to a concrete token serial first. The generator and PIN
		// cache therefore receive a real token's serial even when the request omitted it and only
		// one token is present.
		String serialNumber = resolveSerialNumber(parameters.getCardInfo().getSerialNumber(), parameters.getCardInfo().getType(), parameters.getCardInfo().isQualified());

		String publicKey = generator.generateRSAKeyPair(
		        parameters.getCardInfo(),
                parameters.getPinCache(),
                parameters.getPin().orElse(null),
                parameters.getKeySize(),
                serialNumber
        );

		return publicKey;
	}

	private JsonObject buildPublicKeyJson(String publicKey) {
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
		jsonObjectBuilder.add(publicKeyField, publicKey);
		return jsonObjectBuilder.build();
	}

	/**
	 * Mirrors CardTokenLocator.getTokenInfo(CardInfo, ...) but uses its own message key. A blank
	 * serial is rejected when more than one token is present; otherwise the located token's serial
	 * is returned. Example: a null serial with one token present gives that token's serial. Serial
	 * "ABC" with no matching token raises the tokenInfoNotFound ParameterException.
	 */
	private String resolveSerialNumber(String serialNumber, CardType cardType,
			boolean qualified) throws TokenException, KeyOperationException, ParameterException {
		if (StringUtils.isBlank(serialNumber) &&
				cardTokenLocator.getTokenInfoList(cardType, qualified).size() > 1) {
			throw new ParameterException(serialNumberKey).setLocalizedUserMessage(getMessage("handler.general.card.serialNumberNotSpecified"));
		}
		return cardTokenLocator.getTokenInfo(Optional.ofNullable(serialNumber), cardType, qualified, getHandlerMessages()).getSerialNumber();
	}

	/**
	 * Class.forName loads and initializes the named class. Both ClassNotFoundException and a
	 * LinkageError, such as a failed static initializer, mean the feature is unavailable. Either
	 * becomes a ProcessingException with the given message key.
	 */
	private void checkFeatureAvailable(String featureClassCanonicalName, String errorMessageKey) throws ProcessingException {
		try {
			Class.forName(featureClassCanonicalName);
		}
		catch(ClassNotFoundException | LinkageError e) {
			throw new ProcessingException(e).setLocalizedUserMessage(getMessage(errorMessageKey));
		}
	}

}
