/*
 * Binds the shared CAdES signing flow to the CAdES-T format, which makes the base class demand a
 * CAdES-T document and add a time stamp.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.cadest;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.base.CadesSignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;

public class CadestSign extends CadesSignBase {

	public CadestSign(HandlerMessages messages){
		super(messages, SignatureFormat.CAdES_T);	
	}
}
