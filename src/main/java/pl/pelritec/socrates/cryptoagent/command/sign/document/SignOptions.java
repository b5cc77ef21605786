/*
 * Carries the timestamp authority and signature properties into SignCommandBase.process and
 * processMultiple; it has no setters.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.document;

import pl.pelritec.socrates.cryptoagent.command.core.timestamp.TimeStampAuthority;

public class SignOptions {

    private SignatureProperties signatureProperties;
    private TimeStampAuthority timeStampAuthority;

    /**
     * The constructor takes the timestamp authority first, the reverse of the field order.
     */
    public SignOptions(TimeStampAuthority timeStampAuthority, SignatureProperties signatureProperties) {
        this.signatureProperties = signatureProperties;
        this.timeStampAuthority = timeStampAuthority;
    }

    public SignatureProperties getSignatureProperties() {
        return signatureProperties;
    }

    public TimeStampAuthority getTimeStampAuthority() {
        return timeStampAuthority;
    }

}
