/*
 * Tests the certificateSelection command. A key and a user certificate are put on the shared token
 * once for the class, and each test then sends the command through AgentDialogs.send. That call
 * runs the command on another thread and hands the CertificateSelectionDialog to the test's
 * answer. One test picks the certificate and checks the certificate and card info in the result,
 * and the other presses Cancel and checks the error reply.
 */
package pl.pelritec.socrates.cryptoagent.command.certificate.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.CertificateSelectionPanel;
import pl.pelritec.procertum.dialogs.SwingDriver;
import pl.pelritec.procertum.dialogs.TestCertificates;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.AgentDialogs;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;

class CertificateSelectionHandlerTest {

	private static SoftHsmToken token;
	private static ManagementEndpoint endpoint;
	private static X509Certificate certificate;

	@BeforeAll
	static void putCertificateOnToken() throws Exception {
		token = SoftHsmToken.get();
		endpoint = token.endpoint();
		certificate = token.putKeyAndCertificate(TestCertificates::userCertificate);
	}

	/**
	 * readPublicKeys is written into the JSON as a bare true or false literal.
	 */
	private static JsonObject select(boolean readPublicKeys, AgentDialogs.Answer answer) throws Exception {
		return AgentDialogs.send(token, endpoint, "{\"name\":\"certificateSelection\",\"parameters\":{\"readPublicKeys\":" + readPublicKeys + "}}",
				answer, CertificateSelectionDialog.class);
	}

	@Test
	void returnsTheChosenCertificateWithItsCardInfo() throws Exception {
		// chooseCertificate unticks the qualified-only filter, picks the first row whose first
		// column contains the name, clicks it and presses OK; the name must appear in the subject
		// of the certificate written in putCertificateOnToken.
		JsonObject result = select(true, dialog -> AgentDialogs.chooseCertificate(dialog, "Anna Testowa")).getJsonObject("result");
		assertEquals(certificate.getSerialNumber().toString(), result.getJsonObject("certificateInfo").getString("serialNumber"));
		assertFalse(result.getJsonObject("certificateInfo").getBoolean("qualified"));
		JsonObject cardInfo = result.getJsonObject("cardInfo");
		assertEquals(token.getSerialNumber(), cardInfo.getString("serialNumber"));
		// "3.0" is the card type that SoftHsmToken.cardInfo() also reports for this token.
		assertEquals("3.0", cardInfo.getString("type"));
		String expectedKey = Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded());
		// Whitespace is stripped before comparing, which allows for wrapped Base64, and any entry
		// may match because the token is shared with other tests in the JVM and can hold further
		// keys.
		assertTrue(cardInfo.getJsonArray("publicKeys").getValuesAs(javax.json.JsonString.class).stream()
				.anyMatch(k -> k.getString().replaceAll("\\s", "").equals(expectedKey)), cardInfo.toString());
	}

	@Test
	void cancellingAnswersWithTheAbortedMessage() throws Exception {
		// The Cancel button is found by its component name rather than by its label.
		JsonObject reply = select(false, dialog -> SwingDriver.click(dialog, b -> CertificateSelectionPanel.CANCEL_BUTTON_NAME.equals(b.getName())));
		assertEquals("error", reply.getString("status"));
		assertEquals("The operation was cancelled by the user", reply.getString("message"));
	}
}
