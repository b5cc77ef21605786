package pl.pelritec.socrates.cryptoagent.command.sign.xades;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.signing.XadesSignCommand;

/**
 * Plain XAdES signing: this caller format signs without a time stamp.
 */
public class XadesSign extends XadesSignCommand {

	public XadesSign(HandlerMessages messages) {
		super(messages, SignatureFormat.XAdES);
	}
}
