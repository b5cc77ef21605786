/*
 * Binds the shared CAdES signing flow to the plain CAdES format, so the base class skips its
 * time-stamp step.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.cades;

import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.base.CadesSignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;

public class CadesSign extends CadesSignBase{

	public CadesSign(HandlerMessages messages){
		super(messages, SignatureFormat.CAdES);	
	}
	
}
