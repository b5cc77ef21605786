/*
 * Guice module that adds GetPinInfoHandler to the shared multibound set of CommandHandler
 * implementations.
 */
package pl.pelritec.socrates.cryptoagent.command.get.pin.info.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.get.pin.info.GetPinInfoHandler;

public class GetPinInfoModule extends AbstractModule {

	@Override
	public void configure() {
        // Every module calling newSetBinder for CommandHandler contributes to the same set.
        Multibinder<CommandHandler> commandHandlers = Multibinder.newSetBinder(binder(), CommandHandler.class);
        commandHandlers.addBinding().to(GetPinInfoHandler.class);
	}

}
