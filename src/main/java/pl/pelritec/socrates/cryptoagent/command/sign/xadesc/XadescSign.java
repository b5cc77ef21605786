package pl.pelritec.socrates.cryptoagent.command.sign.xadesc;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.signing.XadesSignCommand;

/**
 * This caller format makes the base require a XAdES_C document: the signature is verified right
 * after signing and completed with certificate and revocation references.
 */
public class XadescSign extends XadesSignCommand {

	public XadescSign(HandlerMessages messages) {
		super(messages, SignatureFormat.XAdES_C);
	}
}
