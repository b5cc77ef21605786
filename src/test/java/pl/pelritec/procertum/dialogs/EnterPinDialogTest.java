/*
 * Drives the modal EnterPinDialog through SwingDriver. The dialog is created on the event thread
 * and shown from a single-thread executor, which leaves the test thread free to find the window,
 * type into its password field and click a button. The Future then returns getPin. OK must return
 * the typed PIN, while Anuluj must return null even though text was typed. The finally block
 * closes all windows and stops the executor.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

class EnterPinDialogTest {

	/** Shows the dialog (modal) off the test thread and answers its PIN once it is closed. */
	private static Future<char[]> show(ExecutorService executor, X509Certificate certificate) {
		// setVisible on the modal dialog blocks this worker until the dialog closes, so getPin
		// runs only after the button choice.
		return executor.submit(() -> {
			EnterPinDialog dialog = SwingDriver.onEdt(() -> new EnterPinDialog((Frame) null, certificate, null, 1));
			dialog.setVisible(true);
			return dialog.getPin();
		});
	}

	@Test
	void returnsTheTypedPinOnOkAndNullOnCancel() throws Exception {
		X509Certificate certificate = TestCertificates.userCertificate(TestCertificates.rsa().getPublic());
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<char[]> pin = show(executor, certificate);
			// Waits until the dialog from the background task is open before looking inside it.
			EnterPinDialog dialog = SwingDriver.waitForWindow(EnterPinDialog.class);
			assertTrue(SwingDriver.findAll(dialog, JLabel.class, l -> l.getText().contains("Anna Testowa")).size() == 1);
			JPasswordField field = SwingDriver.find(dialog, JPasswordField.class, f -> true);
			SwingDriver.onEdt(() -> {
				field.setText("1234");
				return null;
			});
			SwingDriver.screenshot(dialog, "enterPin");
			SwingDriver.click(dialog, b -> "OK".equals(b.getText()));
			// The 30-second limit makes a dialog that never closes fail the test instead of
			// hanging it.
			assertArrayEquals("1234".toCharArray(), pin.get(30, TimeUnit.SECONDS));

			// The first task has already finished, so the single worker thread is free to show the
			// second dialog.
			pin = show(executor, certificate);
			dialog = SwingDriver.waitForWindow(EnterPinDialog.class);
			JPasswordField second = SwingDriver.find(dialog, JPasswordField.class, f -> true);
			SwingDriver.onEdt(() -> {
				second.setText("9999");
				return null;
			});
			SwingDriver.click(dialog, b -> "Anuluj".equals(b.getText()));
			assertNull(pin.get(30, TimeUnit.SECONDS));
		} finally {
			SwingDriver.closeAll();
			// shutdownNow interrupts the worker if it is still blocked in a modal dialog after a
			// failure.
			executor.shutdownNow();
		}
	}
}
