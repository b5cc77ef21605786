/*
 * Handles the "setPin" command, which sets a card's user PIN with the PUK through
 * Pkcs11Manager.initPin. It parses a SetPinRequest, picks the PKCS#11 library from the card type
 * and qualified profile, finds the token and drops any cached PIN for it. It then takes the PUK
 * and new PIN either from a dialog, or from the request after checking length and characters. The
 * "force" flag chooses forced or unforced initialisation, errors become CommandException2 with
 * localized messages, and success returns null.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin;

import com.google.inject.Inject;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.util.Locale;
import java.util.Optional;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.entry.KeyOperationException;
import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationAbortedException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.cache.PinCache;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CardTokenLocator;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriverLoader;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardType;
import pl.pelritec.socrates.cryptoagent.command.set.pin.dialog.SetPinDialog;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.MainWindow;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

public class SetPinHandler extends AbstractCommandHandler {

    private final Logger log = LoggerFactory.getLogger(SetPinHandler.class);

    private static final String commandName = "setPin";

	private static final String	serialNumberKey		= "serialNumber";
	private static final String	newPinKey			= "newPin";

	/**
	 * Maps a card type and qualified profile to the path of a PKCS#11 library.
	 */
	private DriverLoader		driverProvider;
	private final Options		options;
	private MainWindow			mainWindow;
	private CardTokenLocator	tokenService;
	/**
	 * Cache of PINs keyed by serial number and qualification; the entry for the target card is
	 * removed before every change.
	 */
	private PinCache			pinStore;
	private GuiContext			guiContext;

	/**
	 * These hold the dialog's PUK and new PIN. showSetPinPanel fills them and setFromGui reads
	 * them, so the panel must be shown first. As instance fields they are shared by all calls on
	 * the same handler.
	 */
	private PinEntry			pukInput;
	private PinEntry			newPinInput;

	@Inject
	public SetPinHandler(DriverLoader driverProvider, Locale locale, GuiContext guiContext,
			CardTokenLocator tokenService, PinCache pinStore, Options options) {
		super(commandName, locale, guiContext, options);
		this.driverProvider = driverProvider;
		this.mainWindow = guiContext.getMainWindow();
		this.tokenService = tokenService;
		this.pinStore = pinStore;
		this.guiContext = guiContext;
		this.options = options;
	}

	@Override
	protected boolean isSilentMode(CommandRequest commandRequest) {
		try {
			return options.isSystemTrayEnabled() && !new SetPinRequest(commandRequest.getObject(), getHandlerMessages())
					.useGui();
		} catch (Exception parameterException) {
			log.trace("", parameterException);
		}
		return true;
	}

	@Override
	protected JsonObject processRequest(CommandRequest request) throws CommandException2, ParameterException {
		SetPinRequest setPinRequest = new SetPinRequest(request.getObject(), getHandlerMessages());

		return performSetPin(getCardDriver(setPinRequest), setPinRequest);
	}

	/**
	 * Zwraca ścieżkę do biblioteki z warstwą PKCS#11
	 */
	protected String getCardDriver(SetPinRequest setPinRequest) {
		// Both the card type and its qualified profile select the library, so the same type can
		// load different drivers.
		return driverProvider.getDriver(setPinRequest.getCardInfo().getType(), setPinRequest.getCardInfo()
				.getQualifiedProfile());
	}

	private JsonObject performSetPin(String pkcs11Library, SetPinRequest setPinRequest) throws CommandException2,
			ParameterException {
		try {
			Pkcs11Manager pkcs11Manager = Pkcs11Manager.getInstance(pkcs11Library);
			// The token is looked up before the cache is cleared, so the cache key is the token's
			// real serial number even when the request left the serial number blank.
			TokenInfo tokenInfo = findTokenInfo(setPinRequest.getCardInfo().getSerialNumber(), setPinRequest
					.getCardInfo().getType(), setPinRequest.getCardInfo().isQualified());

            // The cached PIN is removed before any change is attempted, so it is gone even if
            // setting the PIN then fails.
            removeStoredPin(tokenInfo.getSerialNumber(), setPinRequest.getCardInfo().isQualified());
            log.info("Rozpoczecie procesu usatwiania pinu");

			// The GUI path skips validatePin and passes the dialog input to initPin as entered.
			if (setPinRequest.useGui()) {
				log.info("Wyświetlanie okna ustawiania pinu");
				showSetPinPanel(setPinRequest.getCardInfo(), tokenInfo);
				setFromGui(setPinRequest, tokenInfo, pkcs11Manager);
			} else {

				// Length and character checks run before any call to the card, so a bad PIN never
				// reaches initPin.
				validatePin(setPinRequest, tokenInfo);

				// With force=true, initPin is called with its last argument true, which
				// forcedSetPin's log text describes as the case for a blocked card.
				if (setPinRequest.isForceInit()) {
					forcedSetPin(setPinRequest, tokenInfo, pkcs11Manager);
                    log.info("Proces zmiany kodu PIN dla zablokowanej karty na podstawie kodu PUK zakończony pomyślnie");
                } else {
					unforcedSetPin(setPinRequest, tokenInfo, pkcs11Manager);
                    log.info("Proces zmiany kodu PIN dla karty na podstawie kodu PUK zakończony pomyślnie");
                }
			}
		} catch (ParameterException parameterException) {
			throw parameterException;
		} catch (TokenException tokenException) {
			throw new CommandException2(tokenException).setLocalizedUserMessage(getMessage("handler.general.card.readingError"));
		} catch (CommandException2 commandException) {
			throw commandException;
		} catch (Exception exception) {
			throw new CommandException2(exception).setLocalizedUserMessage(getMessage("operation.setPinError"));
		}

		// Success produces no JSON body, so the caller receives null.
		return null;
	}

    /**
     * Uses the char arrays captured by showSetPinPanel and the request's force flag. A
     * KeyOperationException gets the same message as the unforced path.
     */
    protected void setFromGui(SetPinRequest setPinRequest, TokenInfo tokenInfo, Pkcs11Manager pkcs11Manager)
			throws TokenException, CommandException2 {
		try {
			pkcs11Manager.initPin(pukInput.getPin(), newPinInput.getPin(), tokenInfo.getSerialNumber(),
					setPinRequest.isForceInit());
		} catch (KeyOperationException e) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.unforcedSetPin.setPinError"));
		}
	}

	/**
	 * The PIN length must lie within the token's inclusive range. For example, with a minimum of 4
	 * and a maximum of 8, "123" and "123456789" fail and "1234" passes. Only then is the content
	 * checked: it must be one or more ASCII letters or digits, so "12a4" passes and "12-4" fails.
	 */
	protected void validatePin(SetPinRequest setPinRequest, TokenInfo tokenInfo) throws CommandException2 {
		long minPinLen = tokenInfo.getMinPinLen();
		long maxPinLen = tokenInfo.getMaxPinLen();

		if (maxPinLen < setPinRequest.getCardPinCode().length()
				|| minPinLen > setPinRequest.getCardPinCode().length()) {
			throw new CommandException2(newPinKey).setLocalizedUserMessage(getHandlerMessages().getMessage(
					"handler.general.validate.incorrectPinLength", minPinLen, maxPinLen));
		}

		if (!new String(setPinRequest.getCardPinCode()).matches("[\\p{Alnum}]+")) {
			throw new CommandException2(newPinKey).setLocalizedUserMessage(getMessage("handler.general.validate.incorrectPinSigns"));
		}
	}

	/**
	 * Same rule as in the PIN info lookup: a blank serial number is rejected only when more than
	 * one token of that type and qualification is present.
	 */
	private TokenInfo findTokenInfo(String serialNumber, CardType cardType, boolean qualified) throws TokenException,
			KeyOperationException, ParameterException {
		if (StringUtils.isBlank(serialNumber) && tokenService.getTokenInfoList(cardType, qualified).size() > 1) {
			throw new ParameterException(serialNumberKey).setLocalizedUserMessage(getMessage("handler.general.card.serialNumberNotSpecified"));
		}

		return tokenService.getTokenInfo(Optional.ofNullable(serialNumber), cardType, qualified, getHandlerMessages());
	}

	/**
	 * Shows the dialog over the main window and blocks until it closes, with the dialog's default
	 * button attached to the main window's root pane. If either input comes back null, this is
	 * treated as a user cancellation and throws OperationAbortedException.
	 */
	protected void showSetPinPanel(CardInfo cardInfo, TokenInfo tokenInfo) throws OperationAbortedException {
		SetPinDialog setPinDialog = new SetPinDialog(cardInfo, tokenInfo, getHandlerMessages());
		setPinDialog.addDefaultButton(guiContext.getMainWindow().getRootPane());
		mainWindow.showOnceCardAndWait(setPinDialog);
		pukInput = setPinDialog.getPuk();
		newPinInput = setPinDialog.getNewPin();
		if (pukInput == null || newPinInput == null)
			throw new OperationAbortedException().setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
	}

	/**
	 * Calls initPin with the force argument false, using the request's PUK and new PIN, which
	 * validate and validatePin have already checked.
	 */
	protected void unforcedSetPin(SetPinRequest setPinRequest, TokenInfo tokenInfo, Pkcs11Manager pkcs11Manager)
			throws TokenException, CommandException2 {
		try {
			pkcs11Manager.initPin(setPinRequest.getCardPukCode().toCharArray(), setPinRequest.getCardPinCode()
					.toCharArray(), tokenInfo.getSerialNumber(), false);
		} catch (KeyOperationException e) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.unforcedSetPin.setPinError"));
		}
	}

	/**
	 * Differs from unforcedSetPin only in passing true to initPin and in using the forced error
	 * message.
	 */
	protected void forcedSetPin(SetPinRequest setPinRequest, TokenInfo tokenInfo, Pkcs11Manager pkcs11Manager)
			throws TokenException, CommandException2 {
		try {
			pkcs11Manager.initPin(setPinRequest.getCardPukCode().toCharArray(), setPinRequest.getCardPinCode()
					.toCharArray(), tokenInfo.getSerialNumber(), true);
		} catch (KeyOperationException e) {
			throw new CommandException2(e).setLocalizedUserMessage(getMessage("operation.forcedSetPin.setPinError"));
		}
	}

    private void removeStoredPin(String serialNumber, boolean qualified) {
        pinStore.remove(serialNumber, qualified);
    }
}
