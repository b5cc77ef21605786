/*
 * Per-request signature settings read by the signing commands. A null reason or commitment type
 * means SignCommandBase adds no declaration or commitment indication. The two booleans are exposed
 * for format-specific commands to consult.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.document;

import pl.pelritec.socrates.cryptoagent.command.sign.model.type.CommitmentType;

public class SignatureProperties {

    private String reason;
    private boolean onlyXmlContentType;
    private boolean oneSignForMultipleData;
    private CommitmentType commitmentTypeIndication;

    /**
     * The argument order puts oneSignForMultipleData before onlyXmlContentType, unlike the fields;
     * both are boolean, so a swap compiles silently.
     */
    public SignatureProperties(String reason, boolean oneSignForMultipleData, boolean onlyXmlContentType, CommitmentType commitmentTypeIndication) {
        this.reason = reason;
        this.onlyXmlContentType = onlyXmlContentType;
        this.oneSignForMultipleData = oneSignForMultipleData;
        this.commitmentTypeIndication = commitmentTypeIndication;
    }

    public String getReason() {
        return reason;
    }

    public boolean isOnlyXmlContentType() {
        return onlyXmlContentType;
    }

    public boolean isOneSignForMultipleData() {
        return oneSignForMultipleData;
    }

    public CommitmentType getCommitmentTypeIndication() {
        return commitmentTypeIndication;
    }

}
