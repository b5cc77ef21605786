/*
 * Guice module that binds ProviderRegistry, CertificateCryptoService and DriverLoader as eager
 * singletons, so the injector builds one instance of each as soon as it is created rather than on
 * first injection.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.module;

import com.google.inject.AbstractModule;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.CertificateCryptoService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.ProviderRegistry;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriverLoader;

public class CryptoModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ProviderRegistry.class).asEagerSingleton();
        bind(CertificateCryptoService.class).asEagerSingleton();
        bind(DriverLoader.class).asEagerSingleton();
    }
}
