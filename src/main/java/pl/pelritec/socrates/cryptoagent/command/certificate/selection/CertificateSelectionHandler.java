/*
 * Answers the certificateSelection command by showing a dialog of the certificates found on the
 * PKCS#11 tokens, then replying with JSON about the chosen certificate and its card.
 * processRequest parses the readPublicKeys flag and calls showCertificateDialog. It then builds
 * certificateInfo (serial number and qualified flag) and cardInfo (token serial, card type,
 * optional Base64 public keys and, for qualified certificates, the manufacturer ID). DriverLoader
 * maps the token to a card type and a driver, while CertificateCryptoService supplies the
 * certificate entries and public keys.
 */
package pl.pelritec.socrates.cryptoagent.command.certificate.selection;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.procertum.entry.KeyOperationException;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationAbortedException;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.CertificateCryptoService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.exception.UnsupportedCardException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriverLoader;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;

public class CertificateSelectionHandler extends AbstractCommandHandler {

    /**
     * JSON keys of the reply; serialNumberKey is used both inside certificateInfo and inside
     * cardInfo.
     */
    private final static String commandName = "certificateSelection";
    private final static String certificateInfoKey = "certificateInfo";
    private final static String qualifiedKey = "qualified";
    private final static String serialNumberKey = "serialNumber";
    private final static String cardInfoKey = "cardInfo";
    private final static String internalSerialNumberKey = "internalSerialNumber";
    private final static String publicKeysKey = "publicKeys";
    private final static String typeKey = "type";

    /**
     * Supplies the parent window for the selection dialog and is also handed to the superclass
     * constructor.
     */
    private final GuiContext mainWindowProvider;
    private final CertificateCryptoService cryptoService;
    /**
     * Resolves the card type of a token and the driver name to use for a given card type and
     * qualification.
     */
    private final DriverLoader cardResolver;

    @Inject
    public CertificateSelectionHandler(GuiContext mainWindowProvider,
            CertificateCryptoService cryptoService,
            DriverLoader cardResolver, Locale locale, Options options) {
        super(commandName, locale, mainWindowProvider, options);
        this.mainWindowProvider = mainWindowProvider;
        this.cryptoService = cryptoService;
        this.cardResolver = cardResolver;
    }

    @Override
    public JsonObject processRequest(CommandRequest asGenericRequest) throws CommandException {
        // The request is parsed before the dialog opens, so the readPublicKeys flag is ready by
        // the time the card info is built.
        CertificateSelectionRequest request = new CertificateSelectionRequest(asGenericRequest.getObject(), getHandlerMessages());
        try {
            CertificateEntry entry = showCertificateDialog();
            JsonObjectBuilder json = Json.createObjectBuilder();

            // A null entry means the dialog closed without a choice; it is reported as a user
            // abort with a localized message rather than as a failure.
            if (entry == null) {
                throw new OperationAbortedException().setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
            }

            json.add(certificateInfoKey, buildCertificateInfo(entry));
            // Qualification is computed here for the card info and again inside
            // buildCertificateInfo; both calls read the same certificate.
            json.add(cardInfoKey, buildCardInfo(
                    entry,
                    getQualification(entry.getCertificate()),
                    request.getReadPublicKeys()));

            return json.build();
        } catch (UnsupportedCardException e) {
            throw new CommandException(e).setLocalizedUserMessage(getMessage("unsupported.card"));
        } catch (OperationAbortedException abort) {
            throw abort;
        } catch (Exception e) {
            throw new CommandException("", e);
        }
    }

    /**
     * Builds the dialog from the certificates currently listed by the service and also hands it
     * the service's getCertificateEntries as a method reference. It returns whatever entry the
     * dialog reports, which processRequest treats as an abort when null.
     */
    CertificateEntry showCertificateDialog() throws TokenException {
        CertificateSelectionDialog dialog = new CertificateSelectionDialog(mainWindowProvider.getMainWindow(),
                true, cryptoService.getCertificateEntries(), cryptoService::getCertificateEntries);
        // A null argument centres the dialog on the screen rather than over the main window;
        // always-on-top and toFront keep it above other windows.
        dialog.setLocationRelativeTo(null);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        dialog.toFront();
        return dialog.getCertificateEntry();
    }

    /**
     * The serial number is written as a decimal string via BigInteger.toString, so serial 0x1F
     * becomes "31".
     */
    private JsonObjectBuilder buildCertificateInfo(CertificateEntry certificate) throws CertificateException {
        X509Certificate cert = certificate.getCertificate();
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add(serialNumberKey, cert.getSerialNumber().toString());
        builder.add(qualifiedKey, getQualification(cert) == CertificateType.qualified);

        return builder;
    }

    private JsonObjectBuilder buildCardInfo(CertificateEntry certificateEntry,
            CertificateType qualification, boolean readPublicKeys) throws TokenException, IOException,
            KeyOperationException, UnsupportedCardException {
        TokenInfo tokenInfo = certificateEntry.getTokenInfo();
        CardType cardType = cardResolver.getCardType(tokenInfo);

        //card serial number of the token holding the certificate
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // This is the token's serial number, not the certificate's, even though it shares the
        // serialNumber key.
        builder.add(serialNumberKey, tokenInfo.getSerialNumber());

        //add public keys data
        if (readPublicKeys) {
            // Public keys are looked up by the token serial through the driver chosen for this
            // card type and qualification; the key is left out entirely when readPublicKeys is
            // false.
            builder.add(publicKeysKey, buildPublicKeys(cardType, qualification, tokenInfo.getSerialNumber()));
        }

        builder.add(typeKey, cardType.toString());

        // The internal serial number is added only for qualified certificates with a non-blank
        // manufacturer ID. trimToNull turns "  X1  " into "X1" but "   " into null, so a blank ID
        // leaves the key out.
        if (qualification == CertificateType.qualified) {
            String manufacturerIdData = StringUtils.trimToNull(tokenInfo.getManufacturerID());
            if (manufacturerIdData != null) {
                builder.add(internalSerialNumberKey, manufacturerIdData);
            }
        }
        return builder;
    }

    /**
     * Resolves the driver name and then collects the encoded keys into a JSON array of strings; no
     * keys gives an empty array.
     */
    private JsonArrayBuilder buildPublicKeys(CardType cardType, CertificateType qualification,
            String serialNumber) throws TokenException, IOException, KeyOperationException {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        getPublicKeys(cardResolver.getDriver(cardType, qualification), serialNumber).forEach(builder::add);
        return builder;
    }

    /**
     * Each key becomes the Base64 text of its getEncoded bytes, in the order the service returns
     * them.
     */
    private List<String> getPublicKeys(String driver, String cardSerialNumber) throws TokenException, IOException, KeyOperationException {
        List<PublicKey> publicKeys = cryptoService.getPublicKeys(driver, cardSerialNumber);
        List<String> encodedPublicKeys = new ArrayList<>();

        for (PublicKey publicKey : publicKeys) {
            encodedPublicKeys.add(Base64Codec.encode(publicKey.getEncoded()));
        }
        return encodedPublicKeys;
    }

    /**
     * Maps CertificateValidator's qualified test onto the CertificateType enum, which drives both
     * driver selection and the qualified flag.
     */
    CertificateType getQualification(X509Certificate certificate) throws CertificateException {
        return CertificateValidator.isQualified(certificate) ? CertificateType.qualified : CertificateType.nonQualified;
    }

}
