/*
 * Builds a right-aligned row of two localized buttons, approve first and then cancel. Callers
 * attach their own listeners, switch the approve button on or off, and can make it the root pane's
 * default button so that Enter triggers it.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

/**
 * The Approve and Cancel buttons of a dialog, aligned right.
 */
public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JButton approveButton;
	private final JButton cancelButton;

	public ButtonPanel(Locale locale) {
		super(new FlowLayout(FlowLayout.RIGHT));
		// Both label keys must exist in the bundle; otherwise ResourceBundle.getString throws
		// MissingResourceException.
		ResourceBundle bundle = MessageBundles.getBundle(locale);
		approveButton = new JButton(bundle.getString("gui.button.approve"));
		cancelButton = new JButton(bundle.getString("gui.button.cancel"));
		add(approveButton);
		add(cancelButton);
	}

	public void addDefaultButton(JRootPane rootPane) {
		// With approve as the default button, Enter anywhere in the window presses it, but only
		// while it is enabled.
		rootPane.setDefaultButton(approveButton);
	}

	public void addApproveActionListener(ActionListener listener) {
		approveButton.addActionListener(listener);
	}

	public void addCancelActionListener(ActionListener listener) {
		cancelButton.addActionListener(listener);
	}

	public void setApproveEnabled(boolean enabled) {
		approveButton.setEnabled(enabled);
	}
}
