package pl.pelritec.socrates.cryptoagent.command.sign.xadest;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.signing.XadesSignCommand;

/**
 * This caller format makes the base require a XAdES_T document and add a signature time stamp.
 */
public class XadestSign extends XadesSignCommand {

	public XadestSign(HandlerMessages messages) {
		super(messages, SignatureFormat.XAdES_T);
	}
}
