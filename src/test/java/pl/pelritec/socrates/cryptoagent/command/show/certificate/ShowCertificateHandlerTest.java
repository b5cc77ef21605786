/*
 * Sends showCertificate with a PEM certificate and inspects the CertificateDialog the agent opens.
 * The test reads the general texts, the details table and the certification path, takes
 * screenshots, and presses OK. The agent must then reply ok with the dialog hidden. A second test
 * checks the errors for an absent certificate and for an unparsable one. The token and endpoint
 * are created once in @BeforeAll and shared by both tests.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.procertum.dialogs.SwingDriver;
import pl.pelritec.procertum.dialogs.TestCertificates;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.AgentDialogs;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;

class ShowCertificateHandlerTest {

	private static SoftHsmToken token;
	private static ManagementEndpoint endpoint;

	@BeforeAll
	static void agent() throws Exception {
		token = SoftHsmToken.get();
		endpoint = token.endpoint();
	}

	/**
	 * With null the parameters object is sent empty rather than left out; the JSON builder escapes
	 * the PEM's newlines.
	 */
	private static String request(String certificate) {
		return Json.createObjectBuilder().add("name", "showCertificate")
				.add("parameters", certificate == null ? Json.createObjectBuilder() : Json.createObjectBuilder().add("certificate", certificate))
				.build().toString();
	}

	/**
	 * The MIME encoder breaks the Base64 into lines of 76 characters separated by CRLF, so the PEM
	 * body spans several lines.
	 */
	private static String pem(X509Certificate certificate) throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	@Test
	void showsTheCertificateInTheCertificateDialog() throws Exception {
		X509Certificate certificate = TestCertificates.userCertificate(TestCertificates.rsa().getPublic());
		// A one-element array lets the lambda store the dialog so its visibility can be checked
		// after the reply arrives.
		CertificateDialog[] shown = new CertificateDialog[1];
		JsonObject result = AgentDialogs.send(token, endpoint, request(pem(certificate)), window -> {
			CertificateDialog dialog = shown[0] = (CertificateDialog) window;
			// Only text areas that have a name are collected; their texts are joined with newlines
			// into one string for the contains checks.
			String general = SwingDriver.findAll(dialog, JTextArea.class, a -> a.getName() != null).stream()
					.map(JTextArea::getText).collect(Collectors.joining("\n"));
			assertTrue(general.contains("CN=Anna Testowa"), general);
			assertTrue(general.contains("CN=Test CA"), general);
			// Both validity dates are formatted as yyyy-MM-dd in the default time zone, so the
			// dialog must show the same calendar days.
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			assertTrue(general.contains(day.format(certificate.getNotBefore())), general);
			assertTrue(general.contains(day.format(certificate.getNotAfter())), general);
			SwingDriver.screenshot(dialog, "showCertificate-general");

			// Tab 1 holds the extension table; each row becomes "column0 = column1", read on the
			// EDT because Swing components are touched.
			SwingDriver.selectTab(dialog, 1);
			JTable table = SwingDriver.find(dialog, JTable.class, t -> true);
			List<String> rows = SwingDriver.onEdt(() -> {
				List<String> out = new ArrayList<>();
				for (int i = 0; i < table.getRowCount(); i++) {
					out.add(table.getValueAt(i, 0) + " = " + table.getValueAt(i, 1));
				}
				return out;
			});
			String details = String.join("\n", rows);
			assertTrue(details.contains("Użycie klucza = "), details);
			assertTrue(details.contains("Podstawowe ograniczenia = Urząd certyfikacji=Nie"), details);
			// Either the policy identifier or the CPS address counts, so the row may show either
			// form of the policy.
			assertTrue(details.contains(TestCertificates.POLICY) || details.contains("http://cps.pelritec.test"), details);
			assertTrue(details.contains(TestCertificates.UPN), details);
			assertTrue(details.contains("Deklaracje wystawcy certyfikatu kwalifikowanego"), details);
			assertTrue(details.contains("Numer seryjny"), details);
			// Finds the first row starting with "Zasady certyfikatu"; get() throws and fails the
			// test if there is none. The row is selected only so the screenshot shows it.
			int policies = rows.indexOf(rows.stream().filter(r -> r.startsWith("Zasady certyfikatu")).findFirst().get());
			SwingDriver.onEdt(() -> {
				table.setRowSelectionInterval(policies, policies);
				return null;
			});
			SwingDriver.screenshot(dialog, "showCertificate-details");

			// Tab 2 shows the path; row 0's last component must be the subject name checked on the
			// general tab.
			SwingDriver.selectTab(dialog, 2);
			JTree path = SwingDriver.find(dialog, JTree.class, t -> true);
			assertEquals("Anna Testowa", SwingDriver.onEdt(() -> String.valueOf(path.getPathForRow(0).getLastPathComponent())));
			SwingDriver.screenshot(dialog, "showCertificate-path");

			SwingDriver.click(dialog, b -> "OK".equals(b.getText()));
		}, CertificateDialog.class);
		assertEquals("ok", result.getString("status"), String.valueOf(result));
		// isShowing is read on the EDT; false means pressing OK closed the dialog before the reply
		// was sent.
		assertFalse(SwingDriver.onEdt(shown[0]::isShowing));
	}

	@Test
	void rejectsAMissingOrUnreadableCertificate() throws Exception {
		// A missing certificate must give an error whose message starts with "The value of"; text
		// that is not a certificate must give one starting with "Invalid format".
		JsonObject missing = token.send(endpoint, request(null));
		assertEquals("error", missing.getString("status"));
		assertTrue(missing.getString("message").startsWith("The value of"), missing.toString());
		JsonObject unreadable = token.send(endpoint, request("no certificate"));
		assertEquals("error", unreadable.getString("status"));
		assertTrue(unreadable.getString("message").startsWith("Invalid format"), unreadable.toString());
	}
}
