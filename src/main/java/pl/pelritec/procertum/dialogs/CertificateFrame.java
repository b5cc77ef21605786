/*
 * Top-level window that shows one certificate with the same layout as CertificateDialog: a 400 by
 * 450 content area holding a CertificatePanel, and a right-aligned OK button below it. Escape is
 * bound through WindowUtils, and OK closes through WindowUtils as well. Unlike the dialog, the
 * frame uses EXIT_ON_CLOSE, so closing it ends the whole JVM. main opens a sample certificate file
 * on the event dispatch thread.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.util.cert.CertificateConverter;

/**
 * <p>
 * <b>Składnia:</b>
 * Okno wyświetlające informacje o certyfikacie.
 * </p>
 * 
 */
@SuppressWarnings("serial")
public class CertificateFrame extends JFrame {

	/** Creates new form CertificateFrame */
	public CertificateFrame(X509Certificate certificate) throws CertificateEncodingException {

		// initComponents creates contentPanel, so it must run before the certificate panel is
		// added to it.
		initComponents();
		certificatePanel = new CertificatePanel(certificate);
		contentPanel.add(certificatePanel, BorderLayout.CENTER);
		WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		// Packs again so the window size includes the certificate panel added after the first
		// pack.
		pack();
	}

	private void initComponents() {
		contentPanel = new JPanel();
		okButton = new JButton();

		// EXIT_ON_CLOSE ends the JVM when the frame is closed, so inside a larger application
		// closing this frame stops that application too.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		// A missing Messages bundle or key throws MissingResourceException and the frame is not
		// created.
		ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(messages.getString("Certyfikat"));
		(getContentPane()).setLayout(new GridBagLayout());

		// Fixing the preferred size at 400 by 450 sets the certificate area size that pack uses.
		contentPanel.setMinimumSize(new Dimension(400, 450));
		contentPanel.setPreferredSize(new Dimension(400, 450));
		contentPanel.setLayout(new BorderLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// The bottom inset of 5 here plus the button's top inset of 5 leave 10 pixels between the
		// certificate area and the OK button.
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		((GridBagLayout) getContentPane().getLayout()).setConstraints(contentPanel, gridBagConstraints);
		(getContentPane()).add(contentPanel);
		okButton.setText(messages.getString("OK"));
		okButton.setMaximumSize(new Dimension(100, 23));
		okButton.setMinimumSize(new Dimension(75, 23));
		okButton.setPreferredSize(new Dimension(75, 23));
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				onOkAction(evt);
			}
		});

		// The button sits in row 1 at the right and keeps its 75 by 23 preferred size, because no
		// fill is set.
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new Insets(5, 10, 10, 10);
		((GridBagLayout) getContentPane().getLayout()).setConstraints(okButton, gridBagConstraints1);
		(getContentPane()).add(okButton);
		pack();
	}

	/**
	 * OK does not dispose the frame itself; it leaves closing to the WindowUtils call.
	 */
	private void onOkAction(ActionEvent evt) {
		WindowUtils.fireWindowClosingEvent(this);
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// Creates the frame on the event dispatch thread; errors such as an unreadable certificate
		// file are only printed, and the frame is not shown.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				try {
					// Set before the frame is created, so its components use the system look and
					// feel.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

					new CertificateFrame(CertificateConverter
							.openCertificate("src/test/resources/certs/test_user_kwalifikowany_wazny_3.cer"))
							.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private CertificatePanel certificatePanel;
	private JButton okButton;
	private JPanel contentPanel;

}
