/*
 * Builds a PIN prompt panel whose OK and Cancel buttons set a single approval flag, and getPIN
 * reads that flag to decide whether to return the typed PIN. The panel has no window of its own,
 * and callers react to the buttons through the add*ActionListener methods. Each approve listener
 * sets the flag again before it runs, so the flag is already true when the caller's code calls
 * getPIN.
 */
package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * The panel that asks for the PIN of a card: the certificate and card it is for, a warning after
 * failed attempts, the PIN field and the OK and Cancel buttons. The PIN is available only after OK.
 */
@SuppressWarnings("serial")
public class PinEntryDialog extends JPanel {

	private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	private final JPasswordField pinField = new JPasswordField(20);
	private final JButton okButton = new JButton(messages.getString("OK"));
	private final JButton cancelButton = new JButton(messages.getString("Anuluj"));
	/**
	 * False until OK is pressed. A later Cancel sets it back to false, so the last button pressed
	 * decides what getPIN returns.
	 */
	private boolean approved;

	public PinEntryDialog(X509Certificate certificate, TokenInfo tokenInfo, int retryCount) throws CertificateException {
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		okButton.setName("OK");
		cancelButton.setName("CANCEL");
		pinField.setName("PIN");
		okButton.addActionListener(e -> approved = true);
		cancelButton.addActionListener(e -> approved = false);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		// With gridx fixed at 0 and gridy left relative, each added component goes on its own row
		// below the previous one, in a single column.
		c.insets = new Insets(3, 0, 3, 0);
		if (certificate != null) {
			add(new JLabel(messages.getString("Certyfikat") + ": " + CertificateStrings.getSubjectFriendlyName(certificate),
					DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png"),
					JLabel.LEFT), c);
		}
		if (tokenInfo != null) {
			// The token label and serial number come from blank-padded, fixed-length PKCS#11
			// fields, so both are trimmed before display.
			add(new JLabel(messages.getString("Karta") + ": " + tokenInfo.getLabel().trim() + " (" + tokenInfo.getSerialNumber().trim() + ")"), c);
		}
		// The warning row appears only for a positive count. With 2, it shows the message followed
		// by "(2)" in red.
		if (retryCount > 0) {
			JLabel retry = new JLabel(messages.getString("B\u0142\u0119dny kod PIN") + " (" + retryCount + ")");
			retry.setForeground(java.awt.Color.RED);
			add(retry, c);
		}
		add(new JLabel(messages.getString("Podaj kod PIN") + ":"), c);
		// Set only at this point so that the PIN field and the button row stretch to the panel
		// width, while the labels above keep their natural size.
		c.fill = GridBagConstraints.HORIZONTAL;
		add(pinField, c);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttons.add(okButton);
		buttons.add(cancelButton);
		c.insets = new Insets(10, 0, 0, 0);
		add(buttons, c);
	}

	public JButton getDefaultButton() {
		return okButton;
	}

	public void addApproveActionListener(ActionListener l) {
		okButton.addActionListener(e -> {
			approved = true;
			l.actionPerformed(e);
		});
	}

	public void addCancelActionListener(ActionListener l) {
		cancelButton.addActionListener(l);
	}

	/** The PIN typed, or null when the entry was cancelled or not confirmed. */
	public char[] getPIN() {
		return approved ? pinField.getPassword() : null;
	}
}
