/*
 * Registers JCA security providers when the singleton is built. On the first construction it
 * removes any providers already registered under the names of its four provider instances. It then
 * inserts whichever of the delegate, IAIK and XSec providers are absent, starting at position 2 so
 * the provider at position 1 stays first. The static installCount limits the removal step to that
 * first run; later constructions only add what is missing.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.provider.delegate.DelegateProvider;

/**
 * Klasa zajmująca się rejestrowaniem provider'ów kryptograficznych.
 */
@Singleton
public class ProviderRegistry {

    private final Logger log = LoggerFactory.getLogger(ProviderRegistry.class);

    /**
     * Kept as fields so their names can be compared with the registered providers and the same
     * objects can be inserted.
     */
    private final Provider delegateProvider;
    private final Provider iaikProvider;
    private final Provider cryptoApiProvider;
    private final Provider xsecProvider;

    /**
     * Static, so it counts installations across all ProviderRegistry instances; zero means none
     * has installed yet.
     */
    private static int installCount = 0;

    public ProviderRegistry() {
        this.delegateProvider = new DelegateProvider();
        this.iaikProvider = new IAIK();
        this.cryptoApiProvider = new CryptoAPIProvider();
        this.xsecProvider = new XSecProvider();
        installProviders();
    }

    private synchronized void installProviders() {

        logProviderList("Lista providerów przed inicjalizacją:");

        // First run only: matching providers are collected in one pass and then removed by name,
        // so nothing registered under any of the four names remains before insertion.
        if (installCount == 0) {
            log.debug("Przywracanie początkowego stanu listy providerów");
            List<Provider> providersToRemove = new ArrayList<Provider>();
            for (Provider security : Security.getProviders()) {
                if (security.getName().equals(delegateProvider.getName())) {
                    providersToRemove.add(security);
                }
                if (security.getName().equals(iaikProvider.getName())) {
                    providersToRemove.add(security);
                }
                if (security.getName().equals(cryptoApiProvider.getName())) {
                    providersToRemove.add(security);
                }
                if (security.getName().equals(xsecProvider.getName())) {
                    providersToRemove.add(security);
                }
            }
            while (!providersToRemove.isEmpty()) {
                Security.removeProvider(providersToRemove.get(0).getName());
                providersToRemove.remove(0);
            }
        }

        log.debug("Instalowanie providerów DelegateProvider, IAIK, CryptoAPIProvider i XSec");

        // Incremented before insertion, so every later construction skips the removal step above.
        installCount++;

        boolean containsDelegateProvider = false;
        boolean containsIaikProvider = false;
        boolean containsCryptoApiProvider = false;
        boolean containsXSecProvider = false;

        // Second scan, after any removal; a flag stays false when no registered provider carries
        // that name.
        for (Provider security : Security.getProviders()) {
            if (security.getName().equals(delegateProvider.getName())) {
                containsDelegateProvider = true;
            } else if (security.getName().equals(iaikProvider.getName())) {
                containsIaikProvider = true;
            } else if (security.getName().equals(cryptoApiProvider.getName())) {
                containsCryptoApiProvider = true;
            } else if (security.getName().equals(xsecProvider.getName())) {
                containsXSecProvider = true;
            }
        }
        log.debug("Instalowanie providerów:");
        // Each logged value is the negated flag, so true means no provider of that name is
        // registered.
        log.debug("DelegateProvider: {}", BooleanUtils.toStringTrueFalse(!containsDelegateProvider));
        log.debug("IAIK: {}", BooleanUtils.toStringTrueFalse(!containsIaikProvider));
        log.debug("CryptoAPIProvider: {}", BooleanUtils.toStringTrueFalse(!containsCryptoApiProvider));
        log.debug("XSecProvider: {}", BooleanUtils.toStringTrueFalse(!containsXSecProvider));

        // Security.insertProviderAt counts positions from 1, and each insertion takes the next
        // position. If none is present, delegate goes to 2, IAIK to 3 and XSec to 4; if IAIK is
        // already registered, delegate goes to 2 and XSec to 3.
        int i = 2;
        if (!containsDelegateProvider) {
            Security.insertProviderAt(delegateProvider, i++);
        }
        if (!containsIaikProvider) {
            Security.insertProviderAt(iaikProvider, i++);
        }
        if (!containsXSecProvider) {
            Security.insertProviderAt(xsecProvider, i++);
        }

        logProviderList("Lista providerów po inicjalizacji:");
    }

    /**
     * Fetches and prints the list only when debug logging is on; the printed index starts at 0, so
     * entry [1] is Security position 2.
     */
    private void logProviderList(String text) {
        if (log.isDebugEnabled()) {
            log.debug(text);
            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++) {
                log.debug("[" + i + "] " + providers[i]);
            }
        }
    }
}
