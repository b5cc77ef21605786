/*
 * Adds SetPinHandler to the Guice set of CommandHandler bindings, which other modules also add to
 * through the same set binder.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.set.pin.SetPinHandler;

public class SetPinModule extends AbstractModule {
	@Override
	protected void configure() {
		Multibinder<CommandHandler> multibinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
		multibinder.addBinding().to(SetPinHandler.class);
	}
}
