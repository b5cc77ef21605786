/*
 * Fills the inherited property list with the readable fields of a time-stamp token: version,
 * serial number, generation time, nonce, TSA name, message imprint, policy, accuracy and ordering,
 * in that order. Each private builder reads one field from the token's TSTInfo and returns a
 * CertificateProperty or null. The constructor adds only non-null results, so a missing or
 * unreadable field just drops its row. Some builders catch and log any exception, while others
 * guard with null checks instead.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.GeneralName;
import iaik.tsp.Accuracy;
import iaik.tsp.TimeStampToken;

import java.math.BigInteger;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.TextHelper;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * Model dla tabeli wyswietlajacej wlasciwosci znacznika czasu w 2 kolumnach:
 * nazwe i wartosc (VALUE).
 *
 */

class TimeStampPropertyTableModel extends PropertyTableModel {

    private static final Logger logger = LoggerFactory.getLogger(TimeStampPropertyTableModel.class);
    private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    public TimeStampPropertyTableModel(TimeStampToken token) {
        Object object = null;

        // The table rows follow the order of these calls, so reordering the calls reorders the
        // display.
        CertificateProperty tspVersion = buildVersionProperty(token);
        if (tspVersion != null) {
            this.properties.add(tspVersion);
        }
        CertificateProperty tspSerial = buildSerialNumberProperty(token);
        if (tspSerial != null) {
            this.properties.add(tspSerial);
        }
        CertificateProperty tspGenTime = buildGenTimeProperty(token);
        if (tspGenTime != null) {
            this.properties.add(tspGenTime);
        }

        CertificateProperty tspNonce = buildNonceProperty(token);
        if (tspNonce != null) {
            this.properties.add(tspNonce);
        }
        CertificateProperty tspTsa = buildTsaProperty(token);
        if (tspTsa != null) {
            this.properties.add(tspTsa);
        }
        CertificateProperty tspMessageImprint = buildMessageImprintProperty(token);
        if (tspMessageImprint != null) {
            this.properties.add(tspMessageImprint);
        }
        CertificateProperty tspPolicy = buildPolicyProperty(token);
        if (tspPolicy != null) {
            this.properties.add(tspPolicy);
        }
        CertificateProperty tspAccuracy = buildAccuracyProperty(token);
        if (tspAccuracy != null) {
            this.properties.add(tspAccuracy);
        }
        CertificateProperty tspOrdering = buildOrderingProperty(token);
        if (tspOrdering != null) {
            this.properties.add(tspOrdering);
        }

    }
    
    
    private CertificateProperty buildNonceProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        // The row appears only when the token carries a nonce; its hex form is upper-cased before
        // TextHelper.addSpaces spaces it.
        if ((token != null) && (token.getTSTInfo() != null) && token.getTSTInfo().getNonce() != null) {
            certificateProperty = new CertificateProperty(messages.getString("Token transakcji (nonce)"), TextHelper.addSpaces(HexUtils.biToHex(token.getTSTInfo().getNonce()).toUpperCase(), 2));
        }
        return certificateProperty;
    }

    private CertificateProperty buildOrderingProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        if ((token != null) && (token.getTSTInfo() != null)) {
            // Added whenever TSTInfo exists; the boolean ordering flag is shown as one of two
            // localized texts.
            certificateProperty = new CertificateProperty(messages.getString("Uporządkowanie żądań"), token.getTSTInfo().getOrdering() ? messages.getString("tak") : messages.getString("nie"));
        }
        return certificateProperty;
    }

    private CertificateProperty buildPolicyProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        if ((token != null) && (token.getTSTInfo() != null)) {
            // Shows the policy object identifier string as the library returns it from
            // getTSAPolicyID().getID().
            certificateProperty = new CertificateProperty(messages.getString("Identyfikator polityki"), token.getTSTInfo().getTSAPolicyID().getID());
        }
        return certificateProperty;
    }

    private CertificateProperty buildTsaProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        if ((token != null) && (token.getTSTInfo() != null)) {
            GeneralName generalName = token.getTSTInfo().getTsa();
            if (generalName != null) {
                String generalNameStr = generalName.getName().toString();
                // Two forms are stored: the single-line name and a form where every comma becomes
                // a newline, e.g. "CN=TSA,O=Org" becomes "CN=TSA" and "O=Org" on separate lines.
                String generalNameStrLines = generalNameStr.replace(',', '\n');
                certificateProperty = new CertificateProperty(messages.getString("Urząd znakowania czasem"), generalNameStr, generalNameStrLines);
            }
        }
        return certificateProperty;
    }

    private CertificateProperty buildVersionProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        try {
            // A null token or TSTInfo throws here; the exception is caught and logged, so the
            // version row is left out. A version of 1 shows as "V1".
            certificateProperty = new CertificateProperty(messages.getString("Wersja"), "V" + new Integer(token.getTSTInfo().getVersion()));
        } catch (Exception e) {
            logger.error("Błąd podczas pobierania wersji znacznika czasu", e);
        }
        return certificateProperty;
    }

    private CertificateProperty buildSerialNumberProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        try {
            BigInteger serialNumber = token.getTSTInfo().getSerialNumber();
            // Formatted by CertificateStrings.getBigIntegerHexString; any failure, including a
            // null token, leaves this row out.
            certificateProperty = new CertificateProperty(messages.getString("Numer seryjny"), CertificateStrings.getBigIntegerHexString(serialNumber));
        } catch (Exception e) {
            logger.error("Błąd podczas pobierania numeru seryjnego znacznika czasu", e);
        }
        return certificateProperty;
    }

    private CertificateProperty buildGenTimeProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        try {
            Date timestamp = token.getTSTInfo().getGenTime();
            // The pattern gives the date, 24-hour time and a numeric zone offset such as +0100;
            // DateFormatUtils formats in the JVM's default time zone.
            certificateProperty = new CertificateProperty(messages.getString("Czas"), DateFormatUtils.format(timestamp, "yyyy-MM-dd HH:mm:ss Z"));
        } catch (Exception e) {
            logger.error("Błąd podczas pobierania daty wygenerowania znacznika czasu", e);
        }
        return certificateProperty;
    }

    private CertificateProperty buildMessageImprintProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        try {
            byte[] hashedMessage = token.getTSTInfo().getMessageImprint().getHashedMessage();
            String hashAlgorithmStr = token.getTSTInfo().getMessageImprint().getHashAlgorithm().getName();
            // In this row the second argument is the hash algorithm name and the third is the
            // upper-case, spaced hex digest. This differs from the TSA and accuracy rows, where
            // those two arguments are single-line and multi-line forms of the same text.
            certificateProperty = new CertificateProperty(messages.getString("Skrót z oznakowanych danych"), hashAlgorithmStr, TextHelper.addSpaces(HexUtils.bytesToHex(hashedMessage).toUpperCase(), 2));
        } catch (Exception e) {
            logger.error("Błąd podczas pobierania skrótu podpisanej wiadomości ze znacznika czasu", e);
        }
        return certificateProperty;
    }

    private CertificateProperty buildAccuracyProperty(TimeStampToken token) {
        CertificateProperty certificateProperty = null;
        try {
            Accuracy accuracy = token.getTSTInfo().getAccuracy();
            if (accuracy != null) {
                StringBuilder stringBuilder = new StringBuilder();
                // Each part ends with ", ". With 1 s, 0 ms and 500 µs the single-line text is
                // "<Seconds>: 1, <Millis>: 0, <Micros>: 500, " with a trailing separator. The
                // multi-line form swaps every ", " for the platform line separator, giving three
                // lines, each ending in a line break.
                stringBuilder.append(messages.getString("Sekundy") + ": " + accuracy.getSeconds() + ", ");
                stringBuilder.append(messages.getString("Milisekundy") + ": " + accuracy.getMillis() + ", ");
                stringBuilder.append(messages.getString("Mikrosekundy") + ": " + accuracy.getMicros() + ", ");
                certificateProperty = new CertificateProperty(messages.getString("Dokładność"), stringBuilder.toString(), StringUtils.replace(stringBuilder.toString(), ", ", SystemUtils.LINE_SEPARATOR));
            }
        } catch (Exception e) {
            logger.error("Błąd podczas pobierania dokładności znacznika czasu", e);
        }
        return certificateProperty;
    }
    
}
