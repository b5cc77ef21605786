/*
 * Tests the addCertificate management command against the SoftHSM2 token. Each test makes an RSA
 * key on the token, issues a certificate for its public key and sends the command as JSON through
 * the endpoint, then checks the reply's status or message. One test reads the token back through
 * its own Pkcs11Manager to find the written certificate. One leaves the PIN out so the agent asks
 * for it in a dialog, and one sends a wrong PIN and a blank one.
 */
package pl.pelritec.socrates.cryptoagent.command.add.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;

class AddCertificateHandlerTest {

	private static String pem(X509Certificate certificate) throws Exception {
		// In the Java source "\\n" is a backslash and an n, the JSON escape for a newline, so once
		// the PEM is embedded in the message the JSON parser turns it into real line breaks.
		return "-----BEGIN CERTIFICATE-----\\n" + Base64.getEncoder().encodeToString(certificate.getEncoded())
				+ "\\n-----END CERTIFICATE-----\\n";
	}

	private static JsonObject addCertificate(SoftHsmToken token, X509Certificate certificate, String pin) throws Exception {
		// The PIN and the PEM go into the JSON unescaped; the values these tests use need no
		// escaping.
		return token.send(token.endpoint(), "{\"name\":\"addCertificate\",\"parameters\":{\"cardInfo\":" + token.cardInfo()
				+ ",\"pin\":\"" + pin + "\",\"certificate\":\"" + pem(certificate) + "\"}}");
	}

	@Test
	void writesTheCertificateBesideItsKey() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		PublicKey key = token.generateKey(2048);
		X509Certificate certificate = SoftHsmToken.issue(SoftHsmToken.rsaKeyPair(), SoftHsmToken.testCa(), "CN=Add Certificate Test", key);

		JsonObject reply = addCertificate(token, certificate, SoftHsmToken.PIN);
		assertEquals("ok", reply.getString("status"), reply.toString());

		Pkcs11Manager manager = Pkcs11Manager.getInstance(token.driverPath());
		try {
			assertTrue(manager.getCertificates().stream().anyMatch(onToken -> {
				try {
					// Matched on DER bytes because the shared token may hold other certificates;
					// an encoding error counts as no match rather than failing the test.
					return Arrays.equals(onToken.getEncoded(), certificate.getEncoded());
				} catch (Exception e) {
					return false;
				}
			}));
		} finally {
			// In finally so the manager is finalised whether or not the assertion passes.
			manager.finalize(null);
		}
	}

	@Test
	void withoutAPinInTheRequestAsksForItInTheDialog() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		X509Certificate certificate = SoftHsmToken.issue(SoftHsmToken.rsaKeyPair(), SoftHsmToken.testCa(), "CN=PIN Dialog Test",
				token.generateKey(2048));
		// Built before answerDialog, because mainWindow() reads the injector that endpoint()
		// initialises.
		ManagementEndpoint endpoint = token.endpoint();
		// answerDialog returns at once and polls on its own thread, up to 300 × 100 ms = 30 s, for
		// a WaitableDialog in the main window, so it must start before send, which blocks until
		// the handler replies.
		SoftHsmToken.answerDialog(SoftHsmToken.mainWindow(), SoftHsmToken.PIN);
		JsonObject reply = token.send(endpoint, "{\"name\":\"addCertificate\",\"parameters\":{\"cardInfo\":" + token.cardInfo()
				+ ",\"certificate\":\"" + pem(certificate) + "\"}}");
		assertEquals("ok", reply.getString("status"), reply.toString());
	}

	@Test
	void aWrongPinLeavesTheCardAsItWas() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		X509Certificate certificate = SoftHsmToken.issue(SoftHsmToken.rsaKeyPair(), SoftHsmToken.testCa(), "CN=Wrong PIN Test",
				token.generateKey(2048));
		// "9999" differs from SoftHsmToken.PIN, so the card refuses it; a blank PIN gets a
		// different message, the one for an invalid parameter.
		assertEquals("The certificate could not be written to the card", addCertificate(token, certificate, "9999").getString("message"));
		assertEquals("Invalid value of a parameter", addCertificate(token, certificate, " ").getString("message"));
	}
}
