/*
 * Shows one card's PIN prompt and hands the typed PIN across threads. It stacks the card info, the
 * PIN field, an optional red state line and the button row. The Swing thread records the answer
 * under lock and calls notifyAll, while the caller blocks in waitForIt on the same lock until the
 * answered flag is set. Approve stays disabled while the field is empty.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.AgentWindow;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.view.TokenView;
import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

/**
 * Asks for the PIN of one card. The calling thread blocks in waitForIt until Approve or Cancel is
 * pressed; getPin is then the PIN, or null after Cancel.
 */
public class EnterPinDialog extends BaseDialog implements AgentWindow, PinInputListener, WaitableDialog {

	private static final long serialVersionUID = 1L;

	private final Object lock = new Object();
	private final ButtonPanel buttonPanel;
	private final PinOrPukPanel pinPanel;
	/**
	 * Guarded by lock, and kept apart from pin, so that a Cancel (null pin) still ends the wait.
	 */
	private boolean answered;
	/**
	 * Written under lock; getPin reads it without locking, which is reliable once waitForIt has
	 * returned through the same monitor.
	 */
	private PinEntry pin;

	public EnterPinDialog(TokenView token, Locale locale) {
		setLayout(new BorderLayout());
		CardInfoPanel cardInfoPanel = new CardInfoPanel(locale);
		cardInfoPanel.setTokenInfo(token);
		pinPanel = new PinOrPukPanel(locale);
		pinPanel.setPinTokenInfo(token);
		buttonPanel = new ButtonPanel(locale);

		JPanel center = new JPanel(new BorderLayout());
		center.add(pinPanel, BorderLayout.NORTH);
		// PinState.of gives null when there is nothing to warn about, and then no state line is
		// added.
		String state = PinState.of(token, MessageBundles.getBundle(locale));
		if (state != null) {
			JLabel stateLabel = new JLabel(state);
			stateLabel.setForeground(Color.RED);
			stateLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
			center.add(stateLabel, BorderLayout.SOUTH);
		}
		add(cardInfoPanel, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		// Starts disabled because the field is empty; the field listener then re-evaluates it on
		// every edit.
		buttonPanel.setApproveEnabled(false);
		pinPanel.addFieldListeners(() -> buttonPanel.setApproveEnabled(pinPanel.validateNotEmpty()));
		buttonPanel.addApproveActionListener(e -> answer(pinPanel.getSecureCode()));
		buttonPanel.addCancelActionListener(e -> answer(null));
		addFocusListeners(this::addFieldFocus);
	}

	private void answer(PinEntry entry) {
		// The approve listener reads the secure code before this runs, so clearing the field does
		// not lose the entry.
		pinPanel.clearInput();
		synchronized (lock) {
			pin = entry;
			answered = true;
			lock.notifyAll();
		}
	}

	public PinEntry getPin() {
		return pin;
	}

	@Override
	public void addDefaultButton(JRootPane rootPane) {
		buttonPanel.addDefaultButton(rootPane);
	}

	@Override
	public void addFieldFocus() {
		pinPanel.addFieldFocus();
	}

	@Override
	public void waitForIt() {
		synchronized (lock) {
			// The loop covers spurious wakeups and an answer given before the wait began, when no
			// wait happens at all.
			while (!answered) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns unanswered; getPin is then null
					// unless an answer came in meanwhile.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
