/*
 * Writes a CMS envelope for two recipients to a temporary .env file through CmsEnvelopeCipher,
 * opens EnvelopedDataDialog on it on the event thread, and reads the recipient table back on that
 * thread. A second test feeds a plain text file and expects an empty table and one label with an
 * error prefix. Every window is closed after each test, so a failing test leaves none open.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.cms.CmsEnvelopeCipher;
import pl.pelritec.procertum.cms.EnvelopeType;
import servers.TestCa;

/** EnvelopedDataDialog lists the recipients of a CMS envelope made by the library. */
class EnvelopedDataDialogTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		SwingDriver.closeAll();
	}

	/**
	 * Builds and shows the dialog on the event thread and returns the instance for later checks.
	 */
	private static EnvelopedDataDialog show(File file) throws Exception {
		return SwingDriver.onEdt(() -> {
			EnvelopedDataDialog d = new EnvelopedDataDialog((Frame) null, false, file);
			d.setVisible(true);
			return d;
		});
	}

	@Test
	void showsTheRecipientsOfAnEnvelope() throws Exception {
		X509Certificate anna = TestPki.encryptionCertificate("CN=Anna Odbiorca,O=Test,C=PL", TestCa.newKeyPair());
		X509Certificate jan = TestPki.encryptionCertificate("CN=Jan Odbiorca,O=Test,C=PL", TestCa.newKeyPair());
		File file = dir.resolve("tajne.env").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			// IMPLICIT with a null separate stream keeps the ciphertext in the file, and both
			// certificates are passed as recipients.
			CmsEnvelopeCipher.getInstance().encrypt(new ByteArrayInputStream("Poufne".getBytes(StandardCharsets.UTF_8)),
					EnvelopeType.IMPLICIT, out, null, anna, jan);
		}

		EnvelopedDataDialog dialog = show(file);
		SwingDriver.waitForWindow(EnvelopedDataDialog.class);
		assertEquals(file, dialog.getEncryptedData());
		JTable recipients = SwingDriver.find(dialog, JTable.class, t -> true);
		// The table is read on the event thread, and the joined text serves as the failure message
		// for the next two checks.
		String rows = SwingDriver.onEdt(() -> {
			StringBuilder text = new StringBuilder();
			for (int row = 0; row < recipients.getRowCount(); row++) {
				for (int column = 0; column < recipients.getColumnCount(); column++) {
					text.append(recipients.getValueAt(row, column)).append(" | ");
				}
				text.append('\n');
			}
			return text.toString();
		});
		assertEquals(2, SwingDriver.onEdt(recipients::getRowCount), rows);
		assertTrue(rows.contains("Anna Odbiorca") && rows.contains("Jan Odbiorca"), rows);
		assertFalse(SwingDriver.findAll(dialog, JLabel.class, l -> l.getText().startsWith("Format")).isEmpty());
		SwingDriver.screenshot(dialog, "envelopedDataDialog");

		SwingDriver.click(dialog, b -> "OK".equals(b.getText()));
		// Waits 300 ms so the event thread can dispose of the dialog after the click; the dialog
		// must then no longer be displayable.
		Thread.sleep(300);
		assertFalse(SwingDriver.onEdt(dialog::isDisplayable));
	}

	@Test
	void aFileThatIsNoEnvelopeListsNoRecipients() throws Exception {
		File file = dir.resolve("zwykly.env").toFile();
		Files.writeString(file.toPath(), "nie koperta");
		EnvelopedDataDialog dialog = show(file);
		SwingDriver.waitForWindow(EnvelopedDataDialog.class);
		JTable recipients = SwingDriver.find(dialog, JTable.class, t -> true);
		assertEquals(0, SwingDriver.onEdt(recipients::getRowCount));
		// A file that cannot be parsed must produce exactly one label starting with this escaped
		// prefix.
		assertTrue(SwingDriver.findAll(dialog, JLabel.class, l -> l.getText().startsWith("B\u0142\u0105d")).size() == 1);
	}
}
