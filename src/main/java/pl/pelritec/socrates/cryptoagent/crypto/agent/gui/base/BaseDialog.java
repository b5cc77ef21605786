package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.HierarchyEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Base of the panels the agent shows in its main window.
 */
public class BaseDialog extends JPanel {

	private static final long serialVersionUID = 1L;

	/** One size for all buttons of a panel, wide enough for the longest label. */
	private static final Dimension BUTTON_SIZE = new Dimension(140, 28);

	protected Font getLabelFont() {
		return UIManager.getFont("Label.font");
	}

	protected Dimension getButtonMaxDimension() {
		return new Dimension(BUTTON_SIZE);
	}

	/**
	 * Runs focusAction each time the panel becomes showing, after the window has laid it out.
	 */
	protected void addFocusListeners(Runnable focusAction) {
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
				SwingUtilities.invokeLater(focusAction);
			}
		});
	}
}
