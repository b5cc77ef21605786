/*
 * Guice provider for the application version string: it asks VersionReader for the version of the
 * injected main class and falls back to "DEV" when the reader returns null.
 */
package pl.pelritec.socrates.cryptoagent.command.version.guice;

import com.google.inject.Provider;

import javax.inject.Inject;
import javax.inject.Named;

import pl.pelritec.socrates.cryptoagent.command.version.VersionReader;

/**
 * Provider of application version
 */
public class VersionProvider implements Provider<String>
{
	private final static String DEFAULT_VERSION = "DEV";

	private final VersionReader versionReader;

	/**
	 * Filled by field injection after the instance initializer has run, so get relies on Guice
	 * having injected this provider first.
	 */
	@Inject
	@Named("main class")
	private Class mainClass;

	{
		versionReader = new VersionReader();
	}

	@Override
	public String get()
	{
		String version = versionReader.getVersion(mainClass);
		return version != null ? version : DEFAULT_VERSION;
	}
}
