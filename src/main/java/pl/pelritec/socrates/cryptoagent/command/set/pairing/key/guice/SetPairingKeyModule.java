package pl.pelritec.socrates.cryptoagent.command.set.pairing.key.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.set.pairing.key.SetPairingKeyHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.key.MemoryPublicKeyStore;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.key.PublicKeyStore;

/**
 * Adds SetPairingKeyHandler to the CommandHandler set and binds the one PublicKeyStore that the
 * handler fills and ManagementEndpoint checks signatures against.
 */
public class SetPairingKeyModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(PublicKeyStore.class).to(MemoryPublicKeyStore.class).in(Singleton.class);
        Multibinder<CommandHandler> commandHandlers = Multibinder.newSetBinder(binder(), CommandHandler.class);
        commandHandlers.addBinding().to(SetPairingKeyHandler.class);
    }
}
