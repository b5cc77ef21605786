/*
 * Generates an RSA key pair on a PKCS#11 card and returns the public key as Base64. The main entry
 * point picks the driver from the card type and qualified flag. It takes the PIN from the request,
 * else from the PIN cache, else from a PIN dialog. It then generates the pair on the token with
 * the given serial, caches the PIN when cache settings are supplied, and clears the PIN entry.
 * Each helper opens a Pkcs11Manager for the driver and calls finalize on it in a finally block.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.entry.KeyOperationException;
import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationAbortedException;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.PinCacheSettings;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.token.TokenDetails;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.cache.PinCache;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriverLoader;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

class RsaKeyPairGenerator {

	private static final Logger LOG = LoggerFactory.getLogger(RsaKeyPairGenerator.class);

	private DriverLoader driverProvider;
	private GuiContext pinDialogProvider;
	private final HandlerMessages messages;
	private PinCache pinCache;
	
	public RsaKeyPairGenerator(DriverLoader driverProvider, GuiContext pinDialogProvider, PinCache pinCache, HandlerMessages messages){
		this.driverProvider = driverProvider;
		this.pinDialogProvider = pinDialogProvider;
		this.pinCache = pinCache;
		this.messages = messages;
	}

	public String generateRSAKeyPair(CardInfo cardInfo, PinCacheSettings pinCacheSettings, PinEntry enteredPin,
                                     int keySize, String serialNumber)
	throws TokenException, IOException, KeyOperationException, OperationAbortedException {
		KeyPair keyPair;
		String driver = driverProvider.getDriver(cardInfo.getType(), resolveDriverMode(cardInfo.isQualified()));

		// The PIN from the request wins. The cache is consulted by serial and qualified flag only
		// when that PIN is null, and the user is prompted only when the cache also yields null.
		PinEntry pinEntry = Optional.ofNullable(enteredPin)
				.orElseGet(() -> pinCache.get(serialNumber, cardInfo.isQualified()));
		
		if (pinEntry == null) {
			pinEntry = showEnterPinDialog(driver, serialNumber, cardInfo);
		}

        // A null result after the dialog is treated as the user cancelling, so no card operation
        // is attempted.
        if (pinEntry == null) {
            LOG.info("Operacja zmiany PIN-u została anulowana");
            throw new OperationAbortedException().setLocalizedUserMessage(messages.getMessage("handler.general.operation.abortedByUser"));
        }

		keyPair = generateRSAKeyPair(driver, serialNumber, pinEntry, keySize);

		try {
			// The PIN is cached only after generation has returned, so a PIN is stored only once a
			// key pair exists. Without cache settings nothing is cached.
			if(pinCacheSettings != null)
				pinCache.add(serialNumber, cardInfo.isQualified(), pinEntry, pinCacheSettings.getTimeout(),
                        pinCacheSettings.getInvocations());

            // The Base64 of the public key's encoded form becomes the publicKey value of the
            // command response.
            return Base64Codec.encode(keyPair.getPublic().getEncoded());

		} finally {
			// czyściny
			pinEntry.clear();
		}
	}

	private CertificateType resolveDriverMode(boolean qualified) {
		return qualified ?
				CertificateType.qualified :
				CertificateType.nonQualified;
	}

	public KeyPair generateRSAKeyPair(String driver, String serialNumber, PinEntry pinEntry, int keySize) throws TokenException, IOException, KeyOperationException  {
		LOG.debug("Generowanie pary kluczy na karcie: {}", serialNumber);

		Pkcs11Manager uniPkcs11 = null;

		try {
			uniPkcs11 = Pkcs11Manager.getInstance(driver);
			Token token = uniPkcs11.getToken(serialNumber);

			LOG.debug("Usuwanie śmieci z karty...");
			// Corrupted objects are removed from the token, using the same PIN, before a new pair
			// is generated.
			uniPkcs11.destroyCorruptedObjects(token, pinEntry.getPin());

			LOG.debug("Przystępowanie do generowania pary kluczy...");
			KeyPair keyPair = uniPkcs11.generateRSAKeyPair(serialNumber, pinEntry.getPin(), null, keySize);

			LOG.info("Wygenerowano parę kluczy RSA {} na karcie: {}", keySize, serialNumber);
			return keyPair;

		} finally {
			// getInstance may throw before the assignment, so finalize(null) is called only when a
			// manager was obtained. It runs whether generation succeeds or throws.
			if (uniPkcs11 != null) {
				uniPkcs11.finalize(null);
			}
		}
	}


	/**
	 * Reads the token's info so the dialog can show which card the PIN is for. Returns whatever
	 * showEnterPin returns, and the caller treats null as cancellation.
	 */
	public PinEntry showEnterPinDialog(String driver, String serialNumber, CardInfo cardInfo) throws TokenException, KeyOperationException {
		Pkcs11Manager uniPkcs11 = null;
		try {
			uniPkcs11 = Pkcs11Manager.getInstance(driver);
			Token token = uniPkcs11.getToken(serialNumber);
			return pinDialogProvider.showEnterPin(new TokenDetails(token.getTokenInfo(), cardInfo, messages.getLocale()));
		} finally {
			if (uniPkcs11 != null) {
				uniPkcs11.finalize(null);
			}
		}
	}
}
