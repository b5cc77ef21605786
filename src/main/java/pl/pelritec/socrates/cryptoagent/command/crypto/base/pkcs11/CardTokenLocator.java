/*
 * Finds the PKCS#11 token for a card. The card type and qualified flag pick a driver through
 * DriverLoader, and that driver's Pkcs11Manager lists its tokens. A serial number then picks one
 * of those tokens. The CardInfo overload first requires a serial number when more than one token
 * is present, then delegates to the Optional overload. That overload falls back to the first token
 * when no serial is given.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.entry.KeyOperationException;
import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardType;

@Singleton
public class CardTokenLocator {
	/**
	 * Parameter name reported in every ParameterException thrown here.
	 */
	private static final String SERIAL_NUMBER = "serialNumber";

	private DriverLoader driverRegistry;

	@Inject
	public CardTokenLocator(DriverLoader driverRegistry) {
		this.driverRegistry = driverRegistry;
	}

	public TokenInfo getTokenInfo(CardInfo card, HandlerMessages messages) throws TokenException, KeyOperationException, ParameterException {

		// A blank serial is accepted only when at most one token is present, because with several
		// tokens the choice would be ambiguous. The token list is fetched here and fetched again
		// in the delegated call.
		if (StringUtils.isBlank(card.getSerialNumber()) &&
				getTokenInfoList(card.getType(), card.isQualified()).size() > 1) {

			throw new ParameterException(SERIAL_NUMBER).setLocalizedUserMessage(messages.getMessage("handler.general.validate.value.isRequired"));
		}

		return getTokenInfo(Optional.ofNullable(card.getSerialNumber()), card.getType(), card.isQualified(), messages);
	}

	public TokenInfo getTokenInfo(Optional<String> cardSerialNumber, CardType cardType, boolean qualified, HandlerMessages messages)
			throws TokenException, KeyOperationException, ParameterException {

		Objects.requireNonNull(cardSerialNumber);
		List<TokenInfo> tokens = getTokenInfoList(cardType, qualified);

		// Only an absent or exactly empty serial takes the first token, so a whitespace-only
		// serial goes to the matching branch instead. If no tokens are listed, get() throws
		// NoSuchElementException.
		if (!cardSerialNumber.isPresent() || (cardSerialNumber.isPresent() && "".equals(cardSerialNumber.get()))) {
			return tokens.stream().findFirst().get();
		} else {
			// Exact, case-sensitive match against each token's serial. No match gives a
			// ParameterException rather than a default token.
			Optional<TokenInfo> findAny = tokens.stream().filter(tokenInfo -> cardSerialNumber.get().equals(tokenInfo.getSerialNumber())).findAny();
			if (findAny.isPresent()) {
				return findAny.get();
			} else {
				throw new ParameterException(SERIAL_NUMBER).setLocalizedUserMessage(messages.getMessage("handler.general.card.tokenInfoNotFound"));
			}
		}
	}

	public List<TokenInfo> getTokenInfoList(CardType cardType, boolean qualified) throws TokenException, KeyOperationException {
		String driver = driverRegistry.getDriver(cardType, qualified ? CertificateType.qualified : CertificateType.nonQualified);
		Pkcs11Manager uniPkcs11 = getUniPkcs11(driver);
		return uniPkcs11.getTokenInfoList();
	}

	/**
	 * Protected factory hook, so a subclass can supply a different Pkcs11Manager for a driver.
	 */
	protected Pkcs11Manager getUniPkcs11(String driver) {
		return Pkcs11Manager.getInstance(driver);
	}
}
