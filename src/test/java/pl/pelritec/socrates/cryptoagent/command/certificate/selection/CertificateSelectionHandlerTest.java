package pl.pelritec.socrates.cryptoagent.command.certificate.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.CertificateSelectionPanel;
import pl.pelritec.procertum.dialogs.SwingDriver;
import pl.pelritec.procertum.dialogs.TestCertificates;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationAbortedException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;

class CertificateSelectionHandlerTest {

	private static SoftHsmToken token;
	private static X509Certificate certificate;

	@BeforeAll
	static void putCertificateOnToken() throws Exception {
		token = SoftHsmToken.get();
		token.endpoint();
		certificate = token.putKeyAndCertificate(TestCertificates::userCertificate);
	}

	private static Future<JsonObject> select(ExecutorService executor, boolean readPublicKeys) {
		CertificateSelectionHandler handler = CryptoAgentInjector.getInjector().getInstance(CertificateSelectionHandler.class);
		return executor.submit(() -> handler.process(new CommandRequest(
				"{\"name\":\"certificateSelection\",\"parameters\":{\"readPublicKeys\":" + readPublicKeys + "}}")));
	}

	@Test
	void returnsTheChosenCertificateWithItsCardInfo() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<JsonObject> reply = select(executor, true);
			CertificateSelectionDialog dialog = SwingDriver.waitForWindow(CertificateSelectionDialog.class);
			JTable table = SwingDriver.find(dialog, JTable.class, t -> "certificatesTable".equals(t.getName()));
			// the test certificate is not qualified: the list shows only qualified ones until this is unticked
			SwingDriver.click(dialog, b -> "pokazTylkoKwalifikowaneCheckBox".equals(b.getName()));
			int row = SwingDriver.onEdt(() -> {
				for (int i = 0; i < table.getRowCount(); i++) {
					if (String.valueOf(table.getValueAt(i, 0)).contains("Anna Testowa")) {
						return i;
					}
				}
				return -1;
			});
			assertTrue(row >= 0, "the token's certificate is listed: " + SwingDriver.onEdt(() -> {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < table.getRowCount(); i++) {
					sb.append(table.getValueAt(i, 0)).append(" | ").append(table.getValueAt(i, 3)).append('\n');
				}
				return sb.toString();
			}));
			SwingDriver.mouseClick(table, SwingDriver.onEdt(() -> table.getCellRect(row, 0, true)));
			SwingDriver.screenshot(dialog, "h8-certificateSelection");
			SwingDriver.click(dialog, b -> CertificateSelectionPanel.OK_BUTTON_NAME.equals(b.getName()));

			JsonObject result = reply.get(60, TimeUnit.SECONDS).getJsonObject("result");
			assertEquals(certificate.getSerialNumber().toString(), result.getJsonObject("certificateInfo").getString("serialNumber"));
			assertFalse(result.getJsonObject("certificateInfo").getBoolean("qualified"));
			JsonObject cardInfo = result.getJsonObject("cardInfo");
			assertEquals(token.getSerialNumber(), cardInfo.getString("serialNumber"));
			assertEquals("3.0", cardInfo.getString("type"));
			String expectedKey = Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded());
			assertTrue(cardInfo.getJsonArray("publicKeys").getValuesAs(javax.json.JsonString.class).stream()
					.anyMatch(k -> k.getString().replaceAll("\\s", "").equals(expectedKey)), cardInfo.toString());
		} finally {
			SwingDriver.closeAll();
			executor.shutdownNow();
		}
	}

	@Test
	void cancellingAnswersWithTheAbortedMessage() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<JsonObject> reply = select(executor, false);
			CertificateSelectionDialog dialog = SwingDriver.waitForWindow(CertificateSelectionDialog.class);
			SwingDriver.click(dialog, b -> CertificateSelectionPanel.CANCEL_BUTTON_NAME.equals(b.getName()));
			ExecutionException e = assertThrows(ExecutionException.class, () -> reply.get(60, TimeUnit.SECONDS));
			assertTrue(e.getCause() instanceof OperationAbortedException, String.valueOf(e.getCause()));
			assertEquals("The operation was cancelled by the user",
					((OperationAbortedException) e.getCause()).getLocalizedUserMessage());
		} finally {
			SwingDriver.closeAll();
			executor.shutdownNow();
		}
	}
}
