package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.view.TokenView;
import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

/**
 * One masked field for either the card's PIN or its PUK; setPinTokenInfo or setPukTokenInfo picks which.
 */
public class PinOrPukPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ResourceBundle bundle;
	private final JLabel label = new JLabel();
	private final JPasswordField field = new JPasswordField(16);

	public PinOrPukPanel(Locale locale) {
		super(new BorderLayout(6, 0));
		bundle = MessageBundles.getBundle(locale);
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		label.setLabelFor(field);
		add(label, BorderLayout.WEST);
		add(field, BorderLayout.CENTER);
	}

	public void setPinTokenInfo(TokenView token) {
		label.setText(bundle.getString("gui.pin.label"));
	}

	/**
	 * PKCS#11 tells nothing of the PUK's length, so the token only names the card in the tooltip.
	 */
	public void setPukTokenInfo(TokenView token) {
		label.setText(bundle.getString("gui.puk.label"));
		field.setToolTipText(token.getLabel());
	}

	/**
	 * The action runs after every change of the field.
	 */
	public void addFieldListeners(Runnable action) {
		field.getDocument().addDocumentListener(new FieldChangeListener(action));
	}

	public boolean validateNotEmpty() {
		return field.getDocument().getLength() > 0;
	}

	public String getEmptyMessage(boolean pin) {
		return bundle.getString(pin ? "gui.pin.empty" : "gui.puk.empty");
	}

	/**
	 * A PUK holds letters and digits only.
	 */
	public boolean validatePUK() {
		char[] code = field.getPassword();
		try {
			return new String(code).matches("[\\p{Alnum}]+");
		} finally {
			Arrays.fill(code, '\0');
		}
	}

	public String getIncorrectPukMessage() {
		return bundle.getString("gui.puk.incorrect");
	}

	public PinEntry getSecureCode() {
		char[] code = field.getPassword();
		try {
			return new PinEntry(code);
		} finally {
			Arrays.fill(code, '\0');
		}
	}

	public void clearInput() {
		field.setText("");
	}

	public void addFieldFocus() {
		field.requestFocusInWindow();
	}
}
