/*
 * Signs a short text with the library's signature service, opens SignatureDialog on the result and
 * reads its widgets: the signer tree, the signature table, the signed-attribute table and the
 * value area of a selected attribute. Components are reached by type and by their depth-first
 * order in the dialog, so rearranging the dialog's layout changes which table or tab pane an index
 * picks. A stream that fails on its first read must make the constructor throw
 * IllegalArgumentException.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.signing.SignatureServiceFactory;
import pl.pelritec.procertum.signing.TaggingMode;

/**
 * SignatureDialog shows a CAdES signature made by the library: its signer and its signed attributes;
 * a stream it cannot read is reported to the caller.
 */
class SignatureDialogTest {

	@RegisterExtension
	static final TestPki pki = new TestPki(null, "CN=Jan Testowy,C=PL", false);

	@AfterEach
	void close() throws Exception {
		// Disposes the non-modal dialog that each test leaves open.
		SwingDriver.closeAll();
	}

	private static List<String> column(TableModel model, int column) {
		List<String> out = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			// String.valueOf turns an empty cell into the text "null", so the contains checks
			// below never meet a null.
			out.add(String.valueOf(model.getValueAt(row, column)));
		}
		return out;
	}

	@Test
	void showsTheSignerAndTheSignedAttributes() throws Exception {
		ByteArrayOutputStream signature = new ByteArrayOutputStream();
		SignatureServiceFactory.getInstance().sign(new ByteArrayInputStream("Dokument\n".getBytes(StandardCharsets.UTF_8)),
				pki.cert, pki.key, TaggingMode.IMPLICIT, signature);

		SignatureDialog dialog = SwingDriver.onEdt(() -> {
			SignatureDialog d = new SignatureDialog(new ByteArrayInputStream(signature.toByteArray()));
			// Non-modal so that setVisible returns and the event-thread call can hand the dialog
			// back; a modal dialog would block the call.
			d.setModal(false);
			d.setVisible(true);
			return d;
		});
		SwingDriver.waitForWindow(SignatureDialog.class);

		// Switches the first tab pane found to its second tab before the tree is looked up.
		SwingDriver.selectTab(dialog, 1);
		JTree signers = SwingDriver.find(dialog, JTree.class, t -> true);
		String tree = SwingDriver.onEdt(() -> {
			StringBuilder text = new StringBuilder();
			for (int row = 0; row < signers.getRowCount(); row++) {
				// Each visible row's last path component is printed through its toString, one line
				// per row.
				text.append(signers.getPathForRow(row).getLastPathComponent()).append('\n');
			}
			return text.toString();
		});
		assertTrue(tree.contains("Jan Testowy"), tree);

		// the signature's table (issuer of the signer's certificate), then the signed attributes
		List<JTable> tables = SwingDriver.findAll(dialog, JTable.class, t -> true);
		assertTrue(SwingDriver.onEdt(() -> column(tables.get(0).getModel(), 1)).stream().anyMatch(v -> v.contains("Test Root CA")));
		List<String> names = SwingDriver.onEdt(() -> column(tables.get(0).getModel(), 0)); // the digest, then the signature algorithm and value
		assertTrue(names.containsAll(List.of("Algorytm skr\u00f3tu", "Algorytm i warto\u015b\u0107 podpisu")), names.toString());
		List<String> signed = SwingDriver.onEdt(() -> column(tables.get(1).getModel(), 0));
		assertTrue(signed.containsAll(List.of("Certyfikat podpisuj\u0105cego", "Typ zawarto\u015bci", "Skr\u00f3t wiadomo\u015bci",
				"Czas podpisu")), signed.toString());

		JTabbedPane attributes = SwingDriver.findAll(dialog, JTabbedPane.class, t -> true).get(1);
		// Picks the second tab of the second tab pane and the first row of the attribute table, so
		// that row's value shows in a text area.
		SwingDriver.onEdt(() -> {
			attributes.setSelectedIndex(1);
			tables.get(1).setRowSelectionInterval(0, 0);
			return null;
		});
		// isShowing excludes text areas on hidden tabs that might hold the same label.
		JTextArea value = SwingDriver.find(dialog, JTextArea.class, a -> a.isShowing() && a.getText().contains("Wystawca"));
		assertTrue(SwingDriver.onEdt(value::getText).contains("Test Root CA"));
		SwingDriver.screenshot(dialog, "signatureDialog");
	}

	@Test
	void anUnreadableStreamIsReported() {
		InputStream unreadable = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("odczyt przerwany");
			}
		};
		// onEdt rethrows the exception caught on the event thread, so assertThrows sees the
		// constructor's IllegalArgumentException itself.
		assertThrows(IllegalArgumentException.class, () -> SwingDriver.onEdt(() -> new SignatureDialog(unreadable)));
	}
}
