/*
 * Guice module contributing CertificateSelectionHandler to the multibound Set of CommandHandler,
 * alongside the handlers other modules add. Guice builds the handler through its @Inject
 * constructor.
 */
package pl.pelritec.socrates.cryptoagent.command.certificate.selection.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.certificate.selection.CertificateSelectionHandler;

public class CertificateSelectionModule extends AbstractModule {

    @Override
    public void configure() {
        Multibinder<CommandHandler> multibinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
        multibinder.addBinding().to(CertificateSelectionHandler.class);
    }

}
