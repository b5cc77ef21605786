package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

/**
 * A dialog taking a PIN: it moves the keyboard focus to its first input field.
 */
public interface PinInputListener {

	void addFieldFocus();
}
