package pl.pelritec.socrates.cryptoagent.command.sign.pades;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.signing.PadesSignBase;

/**
 * Plain PAdES signing: this caller format skips the base class's time-stamp step.
 */
public class PadesSign extends PadesSignBase {

	public PadesSign(HandlerMessages messages) {
		super(messages, SignatureFormat.PAdES);
	}
}
