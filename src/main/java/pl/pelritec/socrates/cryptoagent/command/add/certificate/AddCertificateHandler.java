/*
 * Handles the addCertificate command by writing a certificate to an inserted card. The request is
 * parsed first, then CardTokenLocator finds a token that matches the card type, the qualified flag
 * and an optional serial number. The PIN comes from the request if present, otherwise from
 * PinCache, otherwise from the GUI prompt, and a missing PIN aborts the command. The certificate
 * is written through a Pkcs11Manager built for the driver chosen by card type and qualification,
 * and that manager is always finalized afterwards. The PIN is cached only after a successful
 * write, and it is cleared whether the write succeeds or fails.
 */
package pl.pelritec.socrates.cryptoagent.command.add.certificate;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.x509.X509Certificate;

import java.util.Locale;
import java.util.Optional;

import javax.inject.Inject;
import javax.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationAbortedException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.cache.PinCache;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.token.TokenDetails;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.PinCacheSettings;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CardTokenLocator;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriverLoader;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

/**
 * Handler dla dodawania certyfikatu.
 *
 */
public class AddCertificateHandler extends AbstractCommandHandler {

	private static final String commandName = "addCertificate";
	private final Logger log = LoggerFactory.getLogger(AddCertificateHandler.class);
	private final GuiContext progressView;
	private final DriverLoader driverProvider;
	private final CardTokenLocator tokenInfoProvider;
	private final PinCache pinCache;

	/**
	 * @param driverProvider dostawca sterownikow PKCS#11
	 * @param tokenInfoProvider informacje o tokenie
	 * @param pinCache pamiec podreczna do PIN
	 * @param progressView komunikaty operacji i okno wpisywania PIN
	 * @param locale jezyk komunikatow
	 */
	@Inject
	public AddCertificateHandler(DriverLoader driverProvider, CardTokenLocator tokenInfoProvider, PinCache pinCache, GuiContext progressView, Locale locale, Options options) {
		super(commandName, locale, progressView, options);
		this.progressView = progressView;
		this.driverProvider = driverProvider;
		this.tokenInfoProvider = tokenInfoProvider;
		this.pinCache = pinCache;
	}

	/**
	 * Dodaje certyfikat wskazany w otrzymanym zadaniu na wskazanej karcie.
	 */
	@Override
	protected JsonObject processRequest(CommandRequest commandRequest) throws CommandException, ParameterException {
		// Parsing and validation happen in the request constructor, so a missing or malformed
		// cardInfo or certificate throws ParameterException before any token or driver is touched.
		AddCertificateRequest request = new AddCertificateRequest(commandRequest.getObject(), getHandlerMessages());

		X509Certificate certificate = request.getCertificate();
		CardType type = request.getCardInfo().getType();
		boolean qualified = request.getCardInfo().isQualified();

		//weryfikacja czy istnieje wlozony token o wskazanych parametrach
	TokenInfo tokenInfo = null;
		try {
			// An absent serial number is passed as an empty Optional, which leaves the choice of
			// token to the locator.
			tokenInfo = this.tokenInfoProvider.getTokenInfo(Optional.ofNullable(request.getCardInfo().getSerialNumber()), type, qualified, getHandlerMessages());
		} catch (Exception e) {
			// Any failure from the locator, including no matching token, is wrapped with an empty
			// message, so the detail is only in the cause.
			throw new CommandException("", e);
		}

		//PIN z zadania, a gdy go brak - z pamieci podrecznej lub od uzytkownika
		PinEntry pin;
		// A PIN given in the request takes precedence and bypasses both the cache and the prompt.
		if(request.getPin().isPresent()) {
			pin = request.getPin().get();
		}else {
			pin = resolvePin(tokenInfo, request.getCardInfo(), qualified);
		}
		// A present request PIN is never null, so null here comes from resolvePin: the cache had
		// no entry and the prompt returned none. It is reported as an abort by the user.
		if (pin == null) {
			throw new OperationAbortedException().setLocalizedUserMessage(getMessage(HandlerMessages.OPERATION_ABORTED_BY_USER));
		}
		try {
			// The serial number is taken from the located token rather than from the request, so
			// it is set even when the request omitted it.
			loadCertificate(certificate, pin, tokenInfo.getSerialNumber(), type, qualified);
			// This runs only if loadCertificate returned normally, so a PIN whose write failed is
			// never cached.
			cachePin(request.getPinCache(), pin, tokenInfo.getSerialNumber(), qualified);
		} finally {
			// Runs on success and on every exception path.
			pin.clear();
		}

		return null;
	}

	//pobierz PIN z cache lub z panelu
	private PinEntry resolvePin(TokenInfo info, CardInfo cardInfo, boolean qualified) {
		// Entries are keyed by serial number and qualified flag, so the qualified and
		// non-qualified PINs of one card are kept separately.
		PinEntry pin = pinCache.get(info.getSerialNumber(), qualified);
		if (pin == null) {
			pin = progressView.showEnterPin(new TokenDetails(info, cardInfo, getHandlerMessages().getLocale()));//pokaz okno do wpisania pin
		}
		return pin;
	}

	//zapisuje PIN w pamieci podrecznej, jesli zadanie zawiera ustawienia pinCache
	private void cachePin(PinCacheSettings settings, PinEntry pin, String serialNumber, boolean qualified) {
		// Without pinCache settings in the request nothing is cached, and the lifetime comes
		// entirely from the settings' timeout and invocation count.
		if (settings != null) {
			pinCache.add(serialNumber, qualified, pin, settings.getTimeout(), settings.getInvocations());
		}
	}

	/**
     * Ładuje certyfikat na kartę.
	 */
	protected void loadCertificate(X509Certificate certificate, PinEntry pin, String serialNumber, CardType type, boolean qualified) throws CommandException {
		Pkcs11Manager manager = null;
		try {
			// The driver is chosen from the card type and the qualified flag mapped to
			// CertificateType. Creation goes through the overridable getUniPkcs11.
			manager = getUniPkcs11(driverProvider.getDriver(type, qualified ? CertificateType.qualified : CertificateType.nonQualified));
			//proba zapisania na karcie certyfikatu
			manager.addCertificateToKey(certificate, pin.getPin(), serialNumber);
		} catch (Exception e) {	
			// Any exception, including one from driver lookup, becomes this error. The key has no
			// general prefix, so for messages built for this class it resolves to
			// "handler.AddCertificate.card.uploadingCertificateFailed".
			throw new CommandException(e).setLocalizedUserMessage(getHandlerMessages().getMessage(("card.uploadingCertificateFailed")));
		} finally {
			// The manager is still null here if driver lookup or getInstance threw, and
			// closeQuietly skips null.
			closeQuietly(manager);
		}
	}

	protected Pkcs11Manager getUniPkcs11(String driverName) {
		return Pkcs11Manager.getInstance(driverName);
	}

	/**
	 * Finalization errors are only logged at debug level, so they never replace the exception or
	 * result of the write.
	 */
	protected void closeQuietly(Pkcs11Manager manager) {
		try {
			if (manager != null) {
				manager.finalize(null);
			}
		} catch (TokenException e) {
			log.debug("Błąd finalizacji uniPkcs11", e);
		}
	}
}
