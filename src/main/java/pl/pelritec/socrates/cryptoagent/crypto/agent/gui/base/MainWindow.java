package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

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
}
