/*
 * Drives the certificate selection dialog end to end on the event thread. A certificate is written
 * to a temporary file, loaded through the chooser on the file tab, added and approved, and must
 * come back as the only selection. A second test works on the table model alone: it turns on
 * expired certificates while the encryption-purpose filter is set and expects a signing-only
 * certificate to stay hidden.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.entry.CertificateEntry;

/**
 * MultiCertificateSelectionDialog gives back a certificate the user added from a file on its file tab;
 * its certificate tables keep to the purpose filter when expired certificates are shown.
 */
class MultiCertificateSelectionDialogTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		// Disposes dialogs left open by a failed step, so a later waitForWindow does not find
		// them.
		SwingDriver.closeAll();
	}

	@Test
	void givesBackACertificateAddedFromAFile() throws Exception {
		X509Certificate certificate = TestCertificates.userCertificate(TestCertificates.rsa().getPublic());
		File file = Files.write(dir.resolve("anna.cer"), certificate.getEncoded()).toFile();
		MultiCertificateSelectionDialog dialog = SwingDriver.onEdt(() -> new MultiCertificateSelectionDialog(null, true));
		// Queued with invokeLater so the test thread never waits on setVisible; waitForWindow then
		// polls until the dialog shows.
		EventQueue.invokeLater(() -> dialog.setVisible(true));
		SwingDriver.waitForWindow(MultiCertificateSelectionDialog.class);

		JPanel filePanel = SwingDriver.find(dialog, JPanel.class, p -> "fileCertificatePanel".equals(p.getName()));
		SwingDriver.onEdt(() -> {
			((JTabbedPane) filePanel.getParent()).setSelectedComponent(filePanel);
			return null;
		});
		AbstractButton addFromFile = SwingDriver.find(filePanel, AbstractButton.class, b -> "addCertFromFileButton".equals(b.getName()));
		EventQueue.invokeLater(addFromFile::doClick); // the file chooser it opens is modal
		JFileChooser chooser = null;
		// The chooser is a separate window, not a child of the dialog, so every window is
		// searched, up to 100 rounds of 100 ms (about 10 s); a match in a later window replaces
		// one from an earlier window.
		for (int i = 0; chooser == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				List<JFileChooser> found = SwingDriver.findAll(window, JFileChooser.class, c -> c.isShowing());
				chooser = found.isEmpty() ? chooser : found.get(0);
			}
		}
		// A final copy, because chooser is reassigned in the loop and cannot be used inside the
		// lambda.
		JFileChooser shown = chooser;
		SwingDriver.onEdt(() -> {
			shown.setSelectedFiles(new File[] { file });
			// Approving closes the modal chooser, which lets the click handler queued above carry
			// on with the chosen file.
			shown.approveSelection();
			return null;
		});
		Thread.sleep(300);
		SwingDriver.click(dialog, b -> "addButton".equals(b.getName()));
		SwingDriver.click(dialog, b -> MultiCertificateSelectionPanel.APPROVE_BUTTON_NAME.equals(b.getName()));

		assertEquals(List.of(certificate), SwingDriver.onEdt(() -> dialog.getSelectedCertificates().stream()
				.map(entry -> entry.getCertificate()).toList()));
	}

	@Test
	void showingExpiredCertificatesKeepsThePurposeFilter() throws Exception {
		CertificateTableModel model = new CertificateTableModel();
		model.setShowOnlyQualifiedCertificates(false);
		model.setFilterCertificatesByEncryptPurpose(true);
		model.setShowExpiredCertificates(true);
		// signature and non-repudiation only, not for encryption
		model.addCertificate(new CertificateEntry(TestCertificates.userCertificate(TestCertificates.rsa().getPublic()), null));

		// The certificate's key usage has no encryption bit, so the purpose filter must still drop
		// it when expired certificates are shown.
		assertTrue(model.getVisibleCertificates().isEmpty());
	}
}
