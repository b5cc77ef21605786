/*
 * Guice module that registers the version command. It exposes the supplied main class under the
 * name "main class" and adds VersionHandler to the shared set of command handlers. It also serves
 * the "app version" string through VersionProvider, which reads that main class binding.
 */
package pl.pelritec.socrates.cryptoagent.command.version.guice;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.Objects;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.version.VersionHandler;

/**
 * Guice module
 */
public class VersionModule extends AbstractModule
{
	private Class mainClass;

	public VersionModule(Class mainClass)
	{
		// A null main class fails here with NullPointerException instead of later, when the
		// provider asks for the version.
		Objects.requireNonNull(mainClass);
		this.mainClass = mainClass;
	}

	@Override
	protected void configure()
	{
		// The set binder lets other modules add their own handlers to the same
		// Set<CommandHandler>, which CryptoAgentThread receives and checks for duplicate names.
		final Multibinder<CommandHandler> handlerBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
		bind(Class.class).annotatedWith(Names.named("main class")).toInstance(mainClass);

		handlerBinder.addBinding().to(VersionHandler.class);

		bind(new TypeLiteral<String>(){}).annotatedWith(Names.named("app version")).toProvider(VersionProvider.class);
	}
}
