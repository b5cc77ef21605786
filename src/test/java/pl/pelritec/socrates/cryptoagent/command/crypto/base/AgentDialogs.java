package pl.pelritec.socrates.cryptoagent.command.crypto.base;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import pl.pelritec.procertum.dialogs.CertificateSelectionPanel;
import pl.pelritec.procertum.dialogs.SwingDriver;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;

/**
 * Commands sent through the agent's management endpoint while the test answers, as the user would,
 * the dialogs they open.
 */
public final class AgentDialogs {

	/** What the user does in a dialog the command shows. */
	public interface Answer {
		void answer(Window dialog) throws Exception;
	}

	private AgentDialogs() {
	}

	/**
	 * Sends the message on another thread and, until its reply comes, hands each dialog of the types
	 * that shows to the answer (on this thread). Returns the reply.
	 */
	public static JsonObject send(SoftHsmToken token, ManagementEndpoint endpoint, String message, Answer answer,
			Class<?>... types) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<JsonObject> reply = executor.submit(() -> token.send(endpoint, message));
			long end = System.currentTimeMillis() + 120_000;
			while (!reply.isDone() && System.currentTimeMillis() < end) {
				Window dialog = SwingDriver.onEdt(() -> {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && Arrays.stream(types).anyMatch(t -> t.isInstance(w))) {
							return w;
						}
					}
					return null;
				});
				if (dialog == null) {
					Thread.sleep(100);
				} else {
					Thread.sleep(300);
					answer.answer(dialog);
					for (int j = 0; j < 50 && dialog.isShowing(); j++) {
						Thread.sleep(100);
					}
				}
			}
			return reply.get(10, TimeUnit.SECONDS);
		} finally {
			SwingDriver.closeAll();
			executor.shutdownNow();
		}
	}

	/** Picks in a CertificateSelectionDialog the certificate whose subject holds the name, then presses OK. */
	public static void chooseCertificate(Window dialog, String name) throws Exception {
		// a test certificate is not qualified: the list shows only qualified ones until this is unticked
		if (SwingDriver.find(dialog, JCheckBox.class, b -> "pokazTylkoKwalifikowaneCheckBox".equals(b.getName())).isSelected()) {
			SwingDriver.click(dialog, b -> "pokazTylkoKwalifikowaneCheckBox".equals(b.getName()));
		}
		JTable table = SwingDriver.find(dialog, JTable.class, t -> "certificatesTable".equals(t.getName()));
		int row = SwingDriver.onEdt(() -> {
			StringBuilder listed = new StringBuilder();
			for (int i = 0; i < table.getRowCount(); i++) {
				if (String.valueOf(table.getValueAt(i, 0)).contains(name)) {
					return i;
				}
				listed.append(table.getValueAt(i, 0)).append('\n');
			}
			throw new AssertionError(name + "'s certificate is not listed:\n" + listed);
		});
		click(table, SwingDriver.onEdt(() -> table.getCellRect(row, 0, true)));
		SwingDriver.click(dialog, b -> CertificateSelectionPanel.OK_BUTTON_NAME.equals(b.getName()));
	}

	/**
	 * A mouse click in the middle of the area of the component (SwingDriver.mouseClick without its
	 * Robot.waitForIdle, which waits ten seconds beside the handler's modal dialog).
	 */
	public static void click(Component component, Rectangle area) throws Exception {
		Point p = SwingDriver.onEdt(() -> component.getLocationOnScreen());
		Robot robot = new Robot();
		robot.mouseMove(p.x + area.x + area.width / 2, p.y + area.y + area.height / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(500);
	}
}
