package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.GridLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.view.TokenView;
import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

/**
 * Shows which card a dialog is about: its label, type and serial number.
 */
public class CardInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ResourceBundle bundle;
	private final JLabel cardLabel = new JLabel();
	private final JLabel serialLabel = new JLabel();

	public CardInfoPanel(Locale locale) {
		super(new GridLayout(0, 1));
		bundle = MessageBundles.getBundle(locale);
		setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
		add(cardLabel);
		add(serialLabel);
	}

	/**
	 * The type and the qualified profile are shown after the label when the card data gave them.
	 */
	public void setTokenInfo(TokenView token) {
		StringBuilder card = new StringBuilder(nonNull(token.getLabel()).trim());
		if (token.getType() != null) {
			card.append(' ').append(token.getType());
		}
		if (token.getQualifiedProfile() != null) {
			card.append(" (").append(token.getQualifiedProfile()).append(')');
		}
		cardLabel.setText(bundle.getString("gui.cardInfo.card") + " " + card);
		serialLabel.setText(bundle.getString("gui.cardInfo.serialNumber") + " " + nonNull(token.getSerialNumber()).trim());
	}

	private static String nonNull(String text) {
		return text == null ? "" : text;
	}
}
