/*
 * Adapts a single Runnable to Swing's DocumentListener, so any insert, removal or attribute change
 * in a field's document runs it.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FieldChangeListener implements DocumentListener {

	private final Runnable action;

	FieldChangeListener(Runnable action) {
		this.action = action;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		action.run();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		action.run();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		action.run();
	}
}
