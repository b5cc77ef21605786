/*
 * Shows one certificate in a modeless dialog. Each constructor first builds a content panel and an
 * OK button on a GridBagLayout. It then places a CertificatePanel for the certificate in the
 * centre of that panel, binds Escape through WindowUtils, and packs the window. The OK button
 * closes through WindowUtils instead of disposing the dialog directly. main opens a sample
 * certificate file for manual viewing.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.util.cert.CertificateConverter;

/**
 * <p>
 * <b>Składnia:</b>
 * Okno dialogowe wyświetlające informacje o certyfikacie.
 * </p>
 * 
 */
@SuppressWarnings("serial")
public class CertificateDialog extends JDialog {

	/**
	 * Creates new form CertificateDialog
	 * 
	 * @param certificate
	 * @throws CertificateEncodingException
	 */
	public CertificateDialog(X509Certificate certificate) throws CertificateEncodingException {
		// The cast to Frame selects the Frame constructor; a bare null would match both the Frame
		// and Dialog overloads and not compile.
		this((Frame) null, certificate);
	}

	/**
	 * Creates new form CertificateDialog
	 * 
	 * @param parent
	 * @param certificate
	 * @throws CertificateEncodingException
	 */
	public CertificateDialog(Frame parent, X509Certificate certificate) throws CertificateEncodingException {
		super(parent);

		// initComponents must run first because it creates contentPanel, which the next lines
		// fill.
		initComponents();
		CertificatePanel certificatePanel = new CertificatePanel(certificate);
		contentPanel.add(certificatePanel, BorderLayout.CENTER);
		WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		// Packs again after the certificate panel is added, because the pack inside initComponents
		// ran while the content panel was still empty.
		pack();
	}

	/**
	 * Creates new form CertificateDialog
	 * 
	 * @param parent
	 * @param certificate
	 * @throws CertificateEncodingException
	 */
	public CertificateDialog(Dialog parent, X509Certificate certificate) throws CertificateEncodingException {
		// Same steps as the Frame-owned constructor, but the dialog is owned by another dialog.
		super(parent);
		initComponents();
		CertificatePanel certificatePanel = new CertificatePanel(certificate);
		contentPanel.add(certificatePanel, BorderLayout.CENTER);
		WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		pack();
	}

	private void initComponents() {
		contentPanel = new JPanel();
		okButton = new JButton();

		// Disposing rather than exiting on close lets the application keep running after the
		// dialog closes, unlike CertificateFrame.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Title and button text are looked up by key in the Messages bundle; a missing bundle or
		// key throws MissingResourceException out of the constructor.
		ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(messages.getString("Certyfikat"));
		(getContentPane()).setLayout(new GridBagLayout());

		// With preferred size fixed at 400 by 450, pack gives the certificate area that size
		// whatever the certificate panel itself prefers.
		contentPanel.setMinimumSize(new Dimension(400, 450));
		contentPanel.setPreferredSize(new Dimension(400, 450));
		contentPanel.setLayout(new BorderLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// As the first component added, the content panel takes the first grid row; filling both
		// directions with weight 1 sends any extra window space to the certificate area.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// The bottom inset of 5 plus the button's top inset of 5 leaves 10 pixels between the
		// certificate area and the OK button.
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		((GridBagLayout) getContentPane().getLayout()).setConstraints(contentPanel, gridBagConstraints);
		(getContentPane()).add(contentPanel);
		okButton.setText(messages.getString("OK"));
		// With no fill set, GridBagLayout lays the button out at its 75 by 23 preferred size and
		// does not consult the maximum.
		okButton.setMaximumSize(new Dimension(100, 23));
		okButton.setMinimumSize(new Dimension(75, 23));
		okButton.setPreferredSize(new Dimension(75, 23));
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				onOkAction(evt);
			}
		});

		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		// The EAST anchor with weightx 1 keeps the button at the right edge of the second row,
		// leaving the spare width empty on its left.
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new Insets(5, 10, 10, 10);
		((GridBagLayout) getContentPane().getLayout()).setConstraints(okButton, gridBagConstraints1);
		(getContentPane()).add(okButton);
		pack();
	}

	/**
	 * OK does not dispose the dialog itself; it leaves closing to the WindowUtils call.
	 */
	private void onOkAction(ActionEvent evt) {
		WindowUtils.fireWindowClosingEvent(this);
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// Builds the dialog on the event dispatch thread; any failure, such as an unreadable
		// certificate file, is only printed and no dialog appears.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				try {
					// Set before any component is created, so the dialog is built with the system
					// look and feel.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

					new CertificateDialog(CertificateConverter
							.openCertificate("src/test/resources/certs/test_user_kwalifikowany_wazny_3.cer"))
							.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}
	/**
	 * Both fields are assigned in initComponents, which every constructor calls before touching
	 * contentPanel.
	 */
	private JButton okButton;
	private JPanel contentPanel;

}
