/*
 * Adds ShowCertificateHandler to the Guice multibound set of CommandHandler implementations,
 * alongside the handlers that other modules contribute.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.show.certificate.ShowCertificateHandler;

public class ShowCertificateModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder<CommandHandler> multibinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
		multibinder.addBinding().to(ShowCertificateHandler.class);
	}
}
