/*
 * Turns a request's parameters into an X.509 certificate. Construction fails with a localized
 * ParameterException when the certificate field is missing, blank or does not parse, so an
 * existing instance always holds a parsed certificate.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate;

import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.core.request.base.AbstractCommandRequest;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;

public class CertificateParameters extends AbstractCommandRequest {

	private static final String CERTIFICATE_KEY = "certificate";
	private X509Certificate certificate;

	public CertificateParameters(JsonObject object, HandlerMessages handlerMessages) throws ParameterException {
		super(object, handlerMessages);
		validate();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	private void validate() throws ParameterException {
		// A missing key and a string that is empty or only whitespace both produce the
		// required-value message.
		if (!getParameters().containsKey(CERTIFICATE_KEY) || StringUtils.isBlank(getParameters().getString(CERTIFICATE_KEY))) {
			throw new ParameterException(CERTIFICATE_KEY).setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
		}

		try {
			// The string's UTF-8 bytes are handed to the parser as the encoded certificate. A
			// parse failure is rethrown with its cause and the invalid-format message.
			certificate = new X509Certificate(getParameters().getString(CERTIFICATE_KEY).getBytes(StandardCharsets.UTF_8));
		} catch (CertificateException e) {
			throw new ParameterException(e, CERTIFICATE_KEY).setLocalizedUserMessage(getMessage("handler.general.validate.invalidParameterFormat"));
		}
	}
}
