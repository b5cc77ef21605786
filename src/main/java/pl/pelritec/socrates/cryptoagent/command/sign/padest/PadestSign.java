package pl.pelritec.socrates.cryptoagent.command.sign.padest;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.signing.PadesSignBase;

/**
 * This caller format makes the base require a PAdES_T document and add a time stamp to the signature.
 */
public class PadestSign extends PadesSignBase {

	public PadestSign(HandlerMessages messages) {
		super(messages, SignatureFormat.PAdES_T);
	}
}
