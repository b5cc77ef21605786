/*
 * Guice module that registers GetCardsInfoHandler as one more member of the shared set of
 * CommandHandler bindings.
 */
package pl.pelritec.socrates.cryptoagent.command.get.cards.info.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.get.cards.info.GetCardsInfoHandler;

public class GetCardsInfoModule extends AbstractModule {

	@Override
	public void configure() {
		// newSetBinder returns the same multibound set each time it is called for CommandHandler,
		// so handlers added by different modules end up in one set.
		Multibinder<CommandHandler> commandHandlers = Multibinder.newSetBinder(binder(), CommandHandler.class);
		commandHandlers.addBinding().to(GetCardsInfoHandler.class);
	}

}
