/*
 * Guice module that adds AddCertificateHandler to the set of CommandHandler bindings. Multibinder
 * merges this contribution with those of every other module that binds the same set, giving one
 * injectable Set.
 */
package pl.pelritec.socrates.cryptoagent.command.add.certificate.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.add.certificate.AddCertificateHandler;

public class AddCertificateModule extends AbstractModule {
    
    public AddCertificateModule() {
    }
    
    @Override
    public void configure() {
        Multibinder<CommandHandler> multibinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
        multibinder.addBinding().to(AddCertificateHandler.class);
    }
}
