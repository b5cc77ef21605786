/*
 * Guice module that adds SignHandler to the multibound set of CommandHandler, so it joins other
 * handlers contributed to that set instead of replacing them.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.sign.SignHandler;

public class SignModule extends AbstractModule {

	@Override
	public void configure() {
		Multibinder<CommandHandler> commandHandlerBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
		commandHandlerBinder.addBinding().to(SignHandler.class);
	}
}
