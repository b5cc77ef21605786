/*
 * Outcomes of a license check. Each is tied to a message bundle key so it can be shown in a given
 * locale.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base.license;

import java.util.Locale;

import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

public enum LicenseStatus {
    NO_LICENSE("enum.license.noLicense"),
    BLOCKED("enum.license.blocked"),
    EXPIRED("enum.license.expired"),
    NOT_ACTIVE("enum.license.notActive"),
    VALID("enum.license.valid");

    private final String messageKey;

    LicenseStatus(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessage(Locale locale) {
        return MessageBundles.getBundle(locale).getString(messageKey);
    }

    /**
     * Only VALID passes. NOT_ACTIVE, EXPIRED, BLOCKED and NO_LICENSE all count as not valid.
     */
    public boolean isValid(){
        return VALID.equals(this);
    }
}
