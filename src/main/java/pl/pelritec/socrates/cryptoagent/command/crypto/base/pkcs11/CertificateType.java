/*
 * Two certificate kinds; getMessage looks up each one's display text by its message key in the
 * resource bundle for the given locale.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import java.util.Locale;

import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

public enum CertificateType {
	
	qualified("enum.certificate.qualified"), nonQualified("enum.certificate.nonQualified");
	
	private final String messageKey;
	
	private CertificateType(String key) {
		this.messageKey = key;
	}
	
	public String getMessage(Locale locale) {
		return MessageBundles.getBundle(locale).getString(messageKey);
	}
	
}
