/*
 * Commitment kinds; SignCommandBase writes the chosen constant's name into the
 * commitmentTypeIndication signing property.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.model.type;

public enum CommitmentType {
    PROOF_OF_APPROVAL,
    PROOF_OF_CREATION,
    PROOF_OF_DELIVERY,
    PROOF_OF_ORIGIN,
    PROOF_OF_RECEIPT,
    PROOF_OF_SENDER
}
