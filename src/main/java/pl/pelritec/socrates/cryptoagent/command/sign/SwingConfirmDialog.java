/*
 * Implements ConfirmDialog by passing every argument to JOptionPane.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import java.awt.Component;

import javax.swing.JOptionPane;

public class SwingConfirmDialog implements ConfirmDialog {

	@Override
	public int showConfirmDialog(Component parentComponent, Object message, String title, int optionType) {
		// Blocks until the user answers and returns JOptionPane's option code, such as YES_OPTION,
		// or CLOSED_OPTION when the window is closed.
		return JOptionPane.showConfirmDialog(parentComponent, message, title, optionType);
	}

}
