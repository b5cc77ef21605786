/*
 * Drives setPin through the management endpoint with force set. The PUK and the new PIN come
 * either inside the request or from the agent's dialog, which answerDialog fills in. Each outcome
 * is then checked on the token itself through Pkcs11Manager.changePin. Every test that changes the
 * PIN restores SoftHsmToken.PIN, because the other tests log in with that constant.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;

import javax.json.JsonObject;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import iaik.pkcs.pkcs11.TokenException;
import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.MainWindow;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WaitableDialog;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;

class SetPinHandlerTest {

	/**
	 * Both codes are spliced into the JSON unescaped, so they must not contain quotes; the
	 * endpoint's reply object is returned.
	 */
	private JsonObject setPin(SoftHsmToken token, ManagementEndpoint endpoint, String puk, String newPin) throws Exception {
		return token.send(endpoint, "{\"name\":\"setPin\",\"parameters\":{\"cardInfo\":" + token.cardInfo()
				+ ",\"force\":true,\"puk\":\"" + puk + "\",\"newPin\":\"" + newPin + "\"}}");
	}

	/** Logs in with the PIN and changes it (Pkcs11Manager.changePin). */
	private static void changePin(SoftHsmToken token, String pin, String newPin) throws Exception {
		// finalize(null) sits in finally so it also runs when a wrong PIN makes changePin throw,
		// which is the path assertThrows relies on.
		Pkcs11Manager manager = Pkcs11Manager.getInstance(token.driverPath());
		try {
			manager.changePin(pin.toCharArray(), newPin.toCharArray(), token.getSerialNumber());
		} finally {
			manager.finalize(null);
		}
	}

	@Test
	void withThePukSetsANewPinThatLogsIn() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		ManagementEndpoint endpoint = token.endpoint();

		JsonObject reply = setPin(token, endpoint, SoftHsmToken.PUK, "new5PIN");
		assertEquals("ok", reply.getString("status"), reply.toString());

		// The old PIN must no longer log in, so changePin throws TokenException and changes
		// nothing.
		assertThrows(TokenException.class, () -> changePin(token, SoftHsmToken.PIN, SoftHsmToken.PIN));
		changePin(token, "new5PIN", SoftHsmToken.PIN); // logs in with the new PIN, and sets the old one back
	}

	@Test
	void withoutCodesInTheRequestTakesThemFromTheDialog() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		ManagementEndpoint endpoint = token.endpoint();
		// The dialog answer is registered before send, which blocks until the agent replies; the
		// new PIN is given twice, followed by the PUK.
		SoftHsmToken.answerDialog(SoftHsmToken.mainWindow(), "gui5PIN", "gui5PIN", SoftHsmToken.PUK);
		JsonObject reply = token.send(endpoint, "{\"name\":\"setPin\",\"parameters\":{\"cardInfo\":" + token.cardInfo()
				+ ",\"force\":true}}");
		assertEquals("ok", reply.getString("status"), reply.toString());
		changePin(token, "gui5PIN", SoftHsmToken.PIN);
	}

	@Test
	void closingTheWindowWhileTheDialogAsksKeepsTheDialogUpToBeAnswered() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		ManagementEndpoint endpoint = token.endpoint();
		MainWindow window = SoftHsmToken.mainWindow();
		// Polls up to 300 times at 100 ms, about 30 s, until the window shows a WaitableDialog. It
		// then dispatches WINDOW_CLOSING on the EDT and records isShowing immediately after the
		// close event.
		CompletableFuture<Boolean> showingAfterClose = CompletableFuture.supplyAsync(() -> {
			try {
				for (int i = 0; i < 300 && !(window.getContentPane() instanceof WaitableDialog && window.isShowing()); i++) {
					Thread.sleep(100);
				}
				SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
				boolean showing = window.isShowing();
				// Answering afterwards with SoftHsmToken.PIN as the new PIN lets setPin finish
				// with ok and leaves the token's PIN at its usual value.
				SoftHsmToken.answerDialog(window, SoftHsmToken.PIN, SoftHsmToken.PIN, SoftHsmToken.PUK);
				return showing;
			} catch (Exception e) {
				// Supplier cannot throw checked exceptions, so they are wrapped here; they
				// resurface as an ExecutionException from get().
				throw new IllegalStateException(e);
			}
		});
		JsonObject reply = token.send(endpoint, "{\"name\":\"setPin\",\"parameters\":{\"cardInfo\":" + token.cardInfo()
				+ ",\"force\":true}}");
		assertEquals("ok", reply.getString("status"), reply.toString());
		// get() waits for the background task; true means the window was still showing after the
		// close event.
		assertTrue(showingAfterClose.get());
	}

	@Test
	void refusesATooShortOrNonAlphanumericPinAndAWrongPuk() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		ManagementEndpoint endpoint = token.endpoint();

		// "12" has 2 characters, below the minimum of 4; "12-34" has the right length but contains
		// a hyphen.
		assertEquals("The PIN must have 4 to 255 characters", setPin(token, endpoint, SoftHsmToken.PUK, "12").getString("message"));
		assertEquals("The PIN may hold only letters and digits", setPin(token, endpoint, SoftHsmToken.PUK, "12-34").getString("message"));
		// a wrong PUK: the TokenException of the login ends as the card-reading message
		assertEquals("The card could not be read", setPin(token, endpoint, "11111111", "5678").getString("message"));
		// Logging in with the original PIN succeeds, which proves that none of the three refused
		// requests changed it.
		changePin(token, SoftHsmToken.PIN, SoftHsmToken.PIN); // the PIN is unchanged
	}
}
