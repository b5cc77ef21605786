/*
 * A confirmation prompt that returns the chosen option as an int, so callers can ask without
 * calling Swing directly.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import java.awt.Component;

public interface ConfirmDialog {

	public int showConfirmDialog(Component parentComponent, Object message, String title, int optionType);

}
