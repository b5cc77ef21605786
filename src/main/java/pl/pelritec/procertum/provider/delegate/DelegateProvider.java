package pl.pelritec.procertum.provider.delegate;

import java.security.Provider;

/**
 * The provider ProviderRegistry installs ahead of IAIK. Its callers only construct it and use its
 * name, so it registers no services of its own: lookups pass on to the providers after it.
 */
public class DelegateProvider extends Provider {

	public DelegateProvider() {
		super("DelegateProvider", "1.0", "Delegating provider slot ahead of IAIK (no services of its own)");
	}
}
