package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.BorderLayout;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.AgentWindow;

/**
 * The agent's main window: the message of the operation in progress and its progress bar.
 */
public class MainWindow extends JFrame {

	private final JLabel messageLabel = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar();

	public MainWindow(ResourceBundle bundle) {
		super(bundle.getString("mainWindow.title"));
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(messageLabel, BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		setSize(400, 120);
		setLocationRelativeTo(null);
	}

	/**
	 * A null message clears the label.
	 */
	public void setMessage(String message) {
		SwingUtilities.invokeLater(() -> messageLabel.setText(message == null ? " " : message));
	}

	public void setIndeterminate(boolean indeterminate) {
		SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(indeterminate));
	}

	public String getMessage() {
		return messageLabel.getText();
	}

	/**
	 * Shows the dialog in place of the window's content, brings the window up and blocks the calling
	 * (non-Swing) thread until the dialog is answered; then the former content comes back.
	 */
	public <T extends JComponent & AgentWindow & WaitableDialog> void showOnceCardAndWait(T dialog) {
		Container[] former = new Container[1];
		onSwingThread(() -> {
			former[0] = getContentPane();
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			setContentPane(dialog);
			pack();
			setLocationRelativeTo(null);
			setVisible(true);
			toFront();
		});
		try {
			dialog.waitForIt();
		} finally {
			onSwingThread(() -> {
				setContentPane(former[0]);
				setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				getRootPane().setDefaultButton(null);
				setSize(400, 120);
				revalidate();
				repaint();
			});
		}
	}

	private static void onSwingThread(Runnable action) {
		if (SwingUtilities.isEventDispatchThread()) {
			action.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}
}
