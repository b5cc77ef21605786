/*
 * Holds the agent's Guice injector in a static field: init builds it from the parsed options,
 * AgentModule and the command modules, and getInjector hands it out. Each init call builds a new
 * injector and replaces the one before. Both methods lock the class, so a thread calling
 * getInjector after init has returned sees the built injector; before any init it gets null.
 * AgentModule supplies the agent-wide bindings: the options, the locale, the licence and
 * operation-state services, the application directory and the key storage.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.guice;

import java.io.File;
import java.util.Locale;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import pl.pelritec.socrates.cryptoagent.command.add.certificate.guice.AddCertificateModule;
import pl.pelritec.socrates.cryptoagent.command.certificate.selection.guice.CertificateSelectionModule;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.module.CryptoModule;
import pl.pelritec.socrates.cryptoagent.command.generate.key.guice.GenerateKeyModule;
import pl.pelritec.socrates.cryptoagent.command.get.cards.info.guice.GetCardsInfoModule;
import pl.pelritec.socrates.cryptoagent.command.get.pin.info.guice.GetPinInfoModule;
import pl.pelritec.socrates.cryptoagent.command.set.pairing.key.guice.SetPairingKeyModule;
import pl.pelritec.socrates.cryptoagent.command.set.pin.guice.SetPinModule;
import pl.pelritec.socrates.cryptoagent.command.show.certificate.guice.ShowCertificateModule;
import pl.pelritec.socrates.cryptoagent.command.sign.guice.SignModule;
import pl.pelritec.socrates.cryptoagent.command.version.guice.VersionModule;
import pl.pelritec.socrates.cryptoagent.crypto.agent.CryptoAgentLauncher;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.annotation.AppDirectory;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfoProvider;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStatus;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStoreApi;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.operation.OperationState;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.license.LicenseHolder;
import pl.pelritec.socrates.cryptoagent.crypto.agent.license.LicenseStore;
import pl.pelritec.socrates.cryptoagent.crypto.agent.operation.OperationTracker;
import pl.pelritec.socrates.cryptoagent.keys.KeyStorage;
import pl.pelritec.socrates.cryptoagent.keys.store.DatabaseKeyStore;

/**
 * Builds the one injector of the agent: the options of the command line, the agent's services and
 * the modules of the commands, which all add their handlers to one Set&lt;CommandHandler&gt;.
 */
public final class CryptoAgentInjector {

	/**
	 * Null until init runs; read and written only under the class lock.
	 */
	private static Injector injector;

	public static synchronized void init(Options options) {
		// All modules share one injector, so the same key bound in two modules makes Guice throw
		// at this call, and the old injector stays in place.
		injector = Guice.createInjector(new AgentModule(options),
				new VersionModule(CryptoAgentLauncher.class),
				new SetPairingKeyModule(),
				new CryptoModule(),
				new GetCardsInfoModule(),
				new GetPinInfoModule(),
				new SetPinModule(),
				new GenerateKeyModule(),
				new AddCertificateModule(),
				new ShowCertificateModule(),
				new CertificateSelectionModule(),
				new SignModule()
				// compile
				);
	}

	public static synchronized Injector getInjector() {
		return injector;
	}

	private CryptoAgentInjector() {
	}

	private static final class AgentModule extends AbstractModule {

		private final Options options;

		AgentModule(Options options) {
			this.options = options;
		}

		@Override
		protected void configure() {
			bind(Options.class).toInstance(options);
			// Resolved once, when the injector is built: with no locale option the JVM default at
			// that moment is bound, and later changes to the default do not reach it.
			bind(Locale.class).toInstance(options.getLocale().orElse(Locale.getDefault()));
			bind(LicenseStoreApi.class).to(LicenseStore.class);
			// Starts with no licence: one LicenseHolder instance, holding NO_LICENSE and a null
			// second argument, is shared by every injection point.
			bind(LicenseInfoProvider.class).toInstance(new LicenseHolder(LicenseStatus.NO_LICENSE, null));
			bind(OperationState.class).to(OperationTracker.class);
			// the agent's data (the HSQLDB key store of generateKey) lives in ~/.cryptoagent
			bind(File.class).annotatedWith(AppDirectory.class)
					.toInstance(new File(System.getProperty("user.home"), ".cryptoagent"));
			bind(KeyStorage.class).to(DatabaseKeyStore.class);
		}
	}
}
