package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.view.TokenView;
import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

/**
 * Gives the handlers the main window, as the parent of their dialogs and as their progress view.
 */
@Singleton
public class GuiContext {

	private final Locale locale;
	private MainWindow mainWindow;

	@Inject
	public GuiContext(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The window is made on first use, so a start hidden in the tray makes none until needed.
	 */
	public synchronized MainWindow getMainWindow() {
		if (mainWindow == null) {
			mainWindow = new MainWindow(MessageBundles.getBundle(locale));
		}
		return mainWindow;
	}

	public void setMessage(String message) {
		getMainWindow().setMessage(message);
	}

	public void setIndeterminate(boolean indeterminate) {
		getMainWindow().setIndeterminate(indeterminate);
	}

	/**
	 * Blocks until the user has typed the card's PIN; null when cancelled.
	 */
	public PinEntry showEnterPin(TokenView token) {
		EnterPinDialog dialog = new EnterPinDialog(token, locale);
		MainWindow window = getMainWindow();
		dialog.addDefaultButton(window.getRootPane());
		window.showOnceCardAndWait(dialog);
		return dialog.getPin();
	}
}
