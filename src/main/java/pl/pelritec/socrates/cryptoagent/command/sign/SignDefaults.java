/*
 * Provides a fixed Options instance in which every feature switch returns false, ports and locale
 * are empty, and the maximum files size is a constant.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;

public class SignDefaults {

	/**
	 * Protected and non-final, so a subclass can read it or replace it.
	 */
	protected Options options = new Options() {
		@Override
		public boolean useXkmsConnection() {
			return false;
		}

		@Override
		public boolean useLocalCertificateStorage() {
			return false;
		}

		@Override
		public boolean useDefaultDatabase() {
			return false;
		}

		@Override
		public boolean isSystemTrayEnabled() {
			return false;
		}

		@Override
		public boolean isPairingEnabled() {
			return false;
		}

		@Override
		public Optional<List<String>> getPorts() {
			return Optional.empty();
		}

		@Override
		public Long getMaxFilesSize() {
			return 30000000L;
		}

		@Override
		public Optional<Locale> getLocale() {
			return Optional.empty();
		}

	};

}
