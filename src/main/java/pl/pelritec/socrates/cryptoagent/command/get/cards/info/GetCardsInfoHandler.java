/*
 * Answers the getCardsInfo command with a JSON object whose cards array describes the PKCS#11
 * tokens found for the requested card types. The request is parsed into a CardSelection, and
 * tokenInfoProvider lists the token infos for each card type. Each token becomes an object holding
 * its serial number, manufacturer, model, and firmware and hardware versions. When the selection
 * asks for keys, driverFactory resolves the card type and driver, and cardService reads the public
 * keys, which are added as Base64 strings. A requested serial number narrows the output to exactly
 * one token, and failures are rethrown as CommandException2 with a localized user message.
 */
package pl.pelritec.socrates.cryptoagent.command.get.cards.info;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.entry.KeyOperationException;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.CertificateCryptoService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardSelection;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.exception.UnsupportedCardException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CardTokenLocator;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriverLoader;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;

public class GetCardsInfoHandler extends AbstractCommandHandler {
    private static final String COMMAND_NAME = "getCardsInfo";

    public static final String PARAM_CARD_SERIAL_NUMBER = "serialNumber";
    public static final String PARAM_CARD_MANUFACTURER_ID = "manufacturerId";
    public static final String PARAM_CARD_MODEL = "model";
    public static final String PARAM_CARD_FIRMWARE_VERSION = "firmwareVersion";
    public static final String PARAM_CARD_HARDWARE_VERSION = "hardwareVersion";
    public static final String PARAM_CARDS = "cards";
    public static final String PARAM_PUBLIC_KEYS = "keys";

    private final Logger log;

    /**
     * tokenInfoProvider finds tokens for each card type, driverFactory maps a token to its card
     * type and driver path, and cardService reads public keys through that driver.
     */
    private final CardTokenLocator tokenInfoProvider;
    private final CertificateCryptoService cardService;
    private final DriverLoader driverFactory;

    @Inject
    public GetCardsInfoHandler(CardTokenLocator tokenInfoProvider, Locale locale,
            GuiContext guiContext, Options options, CertificateCryptoService cardService,
            DriverLoader driverFactory) {

        super(COMMAND_NAME, locale, guiContext, options);

        this.tokenInfoProvider = tokenInfoProvider;

        log = LoggerFactory.getLogger(GetCardsInfoHandler.class);

        this.cardService = cardService;
        this.driverFactory = driverFactory;
    }

    @Override
    protected JsonObject processRequest(CommandRequest request)
            throws CommandException2, ParameterException {

        // Parameter errors surface as ParameterException before any token is listed.
        CardSelection cardsInfo =
                new GetCardsInfoParameters(request.getObject(), getHandlerMessages()).getCardsInfo();

        JsonObjectBuilder result = Json.createObjectBuilder();

        // An IllegalStateException here can come from singletonCollector when a requested serial
        // number matches no token or more than one.
        try {
            List<TokenInfo> tokensList = listTokenInfos(cardsInfo);
            JsonArrayBuilder cards =
                    buildCardsArray(tokensList, cardsInfo, cardsInfo.isReadKeys());
            result.add(PARAM_CARDS, cards);
            return result.build();
        } catch (NoSuchElementException | IllegalStateException ex) {
            throw new CommandException2(ex)
                    .setLocalizedUserMessage(getMessage("handler.general.card.tokenInfoNotFound"));
        }

    }


    private List<TokenInfo> listTokenInfos(CardSelection cardSelection) throws CommandException2 {
        List<TokenInfo> tokensList = new ArrayList<>();
        // Card types are tried one by one. A missing driver, a type the agent cannot serve (2.3) or
        // no available cards only skips that type with a log entry, so the list may end up empty. A
        // KeyOperationException aborts the whole request.
        for (CardType ct : cardSelection.getCardTypes()) {
            try {
                tokensList
                        .addAll(tokenInfoProvider.getTokenInfoList(ct, cardSelection.isQualified()));
            } catch (IllegalStateException | IllegalArgumentException ex) {
                log.warn(String.format(getMessage("operation.skippingCardsTypeWithMissingDriver"),
                        ct.toString()));
            } catch (TokenException ex) {
                log.debug(String.format(
                        getMessage("operation.skippingCardsTypeWithNoAvailableCards"),
                        ct.toString()));
            } catch (KeyOperationException e) {
                throw new CommandException2(e)
                        .setLocalizedUserMessage(getMessage("operation.unknownException"));
            }
        }

        // Tokens follow the order of the card types in the selection.
        return tokensList;
    }

    private JsonArrayBuilder buildCardsArray(List<TokenInfo> tokensList,
            CardSelection cardSelection, boolean readKeys) throws CommandException2 {
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

        String serialNumberParam = cardSelection.getSerialNumber();
        try {
            // With no serial number, or an empty one, every listed token is returned, and an empty
            // token list gives an empty array.
            if (serialNumberParam == null || serialNumberParam.isEmpty()) {
                for (TokenInfo info : tokensList) {
                    arrayBuilder.add(buildCardJson(info, cardSelection, readKeys));
                }
            } else {
                // With a serial number, exactly one token must match; otherwise the
                // IllegalStateException from singletonCollector passes through here and is handled
                // in processRequest.
                arrayBuilder.add(buildSingleCard(tokensList, cardSelection, readKeys));
            }
        } catch (UnsupportedCardException ex) {
            // A failure on any one card aborts the whole array, and each checked exception type
            // gets its own message key.
            throw new CommandException2(ex)
                    .setLocalizedUserMessage(getMessage("unsupported.card"));
        } catch (IOException ex) {
            throw new CommandException2(ex).setLocalizedUserMessage(getMessage("io.error"));
        } catch (TokenException ex) {
            throw new CommandException2(ex).setLocalizedUserMessage(getMessage("error.token"));
        } catch (KeyOperationException ex) {
            throw new CommandException2(ex).setLocalizedUserMessage(getMessage("error.unipkcs11"));
        }

        return arrayBuilder;
    }

    private JsonObjectBuilder buildSingleCard(List<TokenInfo> tokensList,
            CardSelection cardSelection, boolean readKeys)
            throws TokenException, IOException, KeyOperationException, UnsupportedCardException {
        String serialNumberParam = cardSelection.getSerialNumber();

        // For example, with tokens whose serials are A and B, a request for B yields B's object,
        // while a request for C finds no match and throws IllegalStateException.
        return buildCardJson(
                tokensList.stream()
                        .filter(info -> Objects.equals(info.getSerialNumber(), serialNumberParam))
                        .collect(singletonCollector()),
                cardSelection, readKeys);
    }

    private JsonObjectBuilder buildCardJson(TokenInfo info, CardSelection cardSelection,
            boolean readKeys)
            throws TokenException, IOException, KeyOperationException, UnsupportedCardException {
        JsonObjectBuilder cardInfo = Json.createObjectBuilder();
        cardInfo.add(PARAM_CARD_SERIAL_NUMBER, info.getSerialNumber());
        cardInfo.add(PARAM_CARD_MANUFACTURER_ID, info.getManufacturerID());
        cardInfo.add(PARAM_CARD_MODEL, info.getModel());
        // Versions are written through toString, so the JSON holds their text form.
        cardInfo.add(PARAM_CARD_FIRMWARE_VERSION, info.getFirmwareVersion().toString());
        cardInfo.add(PARAM_CARD_HARDWARE_VERSION, info.getHardwareVersion().toString());
        // Keys are added only on request, because this step needs a card type lookup, a driver
        // path and a read through cardService.
        if (readKeys) {
            CardType cardType = driverFactory.getCardType(info);
            cardInfo.add(PARAM_PUBLIC_KEYS, buildKeysArray(cardType,
                    cardSelection.getQualifiedProfile(), info.getSerialNumber()));
        }
        return cardInfo;
    }

    private JsonArrayBuilder buildKeysArray(CardType cardType,
            CertificateType certificateType, String serialNumber)
            throws TokenException, IOException, KeyOperationException {
        JsonArrayBuilder keysArrayBuilder = Json.createArrayBuilder();

        // The driver path depends on both the card type and the selection's qualified profile.
        String driverPath = driverFactory.getDriver(cardType, certificateType);

        List<String> publicKeys = getPublicKeys(driverPath, serialNumber);

        // Keys keep the order in which cardService returns them, and no keys gives an empty array.
        publicKeys.forEach(keysArrayBuilder::add);

        return keysArrayBuilder;
    }

    private List<String> getPublicKeys(String driverPath, String serialNumber)
            throws TokenException, IOException, KeyOperationException {
        List<PublicKey> keys = cardService.getPublicKeys(driverPath, serialNumber);
        List<String> keysAsBase64 = new ArrayList<>();
        for (PublicKey key : keys) {
            // Each key's encoded bytes are converted to Base64 text.
            keysAsBase64.add(Base64Codec.encode(key.getEncoded()));
        }
        return keysAsBase64;
    }

    /**
     * Helper that makes sure that there was only one object in the stream otherwise
     * throws {@link IllegalStateException}
     */
    public static <T> Collector<T, ?, T> singletonCollector() {
        return Collectors.collectingAndThen(Collectors.toList(), list -> {
            // An empty stream and a stream with two or more elements both fail; for example, two
            // matching tokens throw instead of returning the first.
            if (list.size() != 1) {
                throw new IllegalStateException("List have different size than 1!");
            }
            return list.get(0);
        });
    }

}
