package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.view.TokenView;
import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

/**
 * The new PIN typed twice, with a line telling the rules of the PIN or what is wrong with the input.
 */
public class PinPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ResourceBundle bundle;
	private final JPasswordField newPinField = new JPasswordField(16);
	private final JPasswordField repeatPinField = new JPasswordField(16);
	private final JLabel infoLabel = new JLabel(" ");
	private boolean showPinState;

	public PinPanel(Locale locale) {
		super(new GridBagLayout());
		bundle = MessageBundles.getBundle(locale);
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		addRow(0, bundle.getString("gui.newPin.label"), newPinField);
		addRow(1, bundle.getString("gui.newPin.repeat"), repeatPinField);
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 2;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 0, 0, 0);
		add(infoLabel, c);
	}

	private void addRow(int row, String text, JPasswordField field) {
		JLabel label = new JLabel(text);
		label.setLabelFor(field);
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 0, 2, 6);
		add(label, c);
		c = new GridBagConstraints();
		c.gridy = row;
		c.gridx = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(field, c);
	}

	/**
	 * With showPinState the info line warns first when the current PIN is locked or nearly so.
	 */
	public void setTokenInfo(TokenView token, boolean showPinState) {
		this.showPinState = showPinState;
		setDefaultInfoText(token);
	}

	public void setDefaultInfoText(TokenView token) {
		infoLabel.setForeground(UIManager.getColor("Label.foreground"));
		String state = showPinState ? PinState.of(token, bundle) : null;
		infoLabel.setText(state != null ? state
				: MessageFormat.format(bundle.getString("gui.newPin.info"), token.getMinPinLen(), token.getMaxPinLen()));
	}

	public void setErrorMessage(String message) {
		infoLabel.setForeground(Color.RED);
		infoLabel.setText(message);
	}

	/**
	 * The action runs after every change of either field.
	 */
	public void addFieldsListeners(Runnable action) {
		DocumentListener listener = new FieldChangeListener(action);
		newPinField.getDocument().addDocumentListener(listener);
		repeatPinField.getDocument().addDocumentListener(listener);
	}

	/**
	 * The repeat field can be typed in only once the new PIN has some characters; it follows each change.
	 */
	public void verifyInputFields() {
		repeatPinField.setEnabled(newPinField.getDocument().getLength() > 0);
		DocumentListener follow = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				repeatPinField.setEnabled(true);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				repeatPinField.setEnabled(newPinField.getDocument().getLength() > 0 || repeatPinField.getDocument().getLength() > 0);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		};
		newPinField.getDocument().addDocumentListener(follow);
	}

	/**
	 * Checks the new PIN's length against the card, its characters (letters and digits) and the repeat;
	 * the first failure is shown in the info line.
	 */
	public boolean validateInputData(TokenView token) {
		char[] pin = newPinField.getPassword();
		char[] repeat = repeatPinField.getPassword();
		try {
			if (pin.length < token.getMinPinLen() || pin.length > token.getMaxPinLen()) {
				setErrorMessage(MessageFormat.format(bundle.getString("gui.newPin.length"), token.getMinPinLen(), token.getMaxPinLen()));
				return false;
			}
			if (!new String(pin).matches("[\\p{Alnum}]+")) {
				setErrorMessage(bundle.getString("gui.newPin.signs"));
				return false;
			}
			if (!Arrays.equals(pin, repeat)) {
				setErrorMessage(bundle.getString("gui.newPin.mismatch"));
				return false;
			}
			return true;
		} finally {
			Arrays.fill(pin, '\0');
			Arrays.fill(repeat, '\0');
		}
	}

	public PinEntry getNewPinSecureCode() {
		char[] pin = newPinField.getPassword();
		try {
			return new PinEntry(pin);
		} finally {
			Arrays.fill(pin, '\0');
		}
	}

	public void clearPinInputs() {
		newPinField.setText("");
		repeatPinField.setText("");
	}
}
