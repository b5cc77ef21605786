/*
 * Adds GenerateKeyHandler to the Guice set of CommandHandler implementations, so it is injected
 * together with the other handlers bound through the same multibinder.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.generate.key.GenerateKeyHandler;

public class GenerateKeyModule extends AbstractModule {

    @Override
    public void configure() {
        Multibinder<CommandHandler> cmdBinder =
                Multibinder.newSetBinder(binder(), CommandHandler.class);
        // A set binding lets several modules contribute handlers to the same Set<CommandHandler>
        // without conflicting.
        cmdBinder.addBinding().to(GenerateKeyHandler.class);
    }
}
