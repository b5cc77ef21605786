/*
 * Displays what an encrypted file's envelope reports. setEncryptedData clears the panel, then
 * reads each envelope entry from EnvelopeFiles to fill three labels and a recipients table.
 * recipientCertificates stays index-for-index with the table rows, so the show button can open the
 * selected row's certificate in a modal CertificateDialog. Read errors are logged and shown in the
 * format label rather than thrown.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.RecipientInfo2;
import pl.pelritec.procertum.util.EnvelopeFiles;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * What an encrypted file says about itself: its format, the encryption algorithm, whether the data
 * is inside, and the recipients, whose certificates can be opened.
 */
@SuppressWarnings("serial")
public class EnvelopedDataPanel extends JPanel {

	private static final Logger log = LoggerFactory.getLogger(EnvelopedDataPanel.class);
	private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	private File encryptedData;
	private final JLabel formatLabel = new JLabel();
	private final JLabel algorithmLabel = new JLabel();
	private final JLabel inclusiveLabel = new JLabel();
	/**
	 * Every cell is read-only; the certificates behind the rows are held separately.
	 */
	private final DefaultTableModel recipientsModel = new DefaultTableModel(new Object[] {
			messages.getString("issuedFor"), messages.getString("issuedBy"), messages.getString("certPropSerial") }, 0) {

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	/**
	 * Parallel to the table model: entry i belongs to row i, and it is null for a recipient
	 * without a certificate.
	 */
	private final List<X509Certificate> recipientCertificates = new ArrayList<X509Certificate>();
	private final JTable recipientsTable = new JTable(recipientsModel);

	public EnvelopedDataPanel() {
		super(new BorderLayout(5, 5));
		JPanel info = new JPanel(new GridLayout(3, 1));
		info.add(formatLabel);
		info.add(algorithmLabel);
		info.add(inclusiveLabel);
		add(info, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(recipientsTable);
		scroll.setBorder(BorderFactory.createTitledBorder(messages.getString("Odbiorcy")));
		add(scroll, BorderLayout.CENTER);
		JButton showButton = new JButton(messages.getString("Wy\u015bwietl certyfikat"));
		showButton.addActionListener(e -> showSelectedCertificate());
		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(showButton, BorderLayout.EAST);
		add(buttons, BorderLayout.SOUTH);
	}

	public File getEncryptedData() {
		return encryptedData;
	}

	/** Reads the file's envelope; a file that cannot be read leaves the fields empty. */
	public void setEncryptedData(File encryptedData) {
		// Everything is cleared before reading, so a new file, or null, never shows leftovers from
		// the previous one.
		this.encryptedData = encryptedData;
		recipientsModel.setRowCount(0);
		recipientCertificates.clear();
		formatLabel.setText("");
		algorithmLabel.setText("");
		inclusiveLabel.setText("");
		if (encryptedData == null) {
			return;
		}
		try {
			// With several envelope entries, the labels keep the last entry's values, while
			// recipients from all entries accumulate in the table.
			for (EncryptedDataInfo info : EnvelopeFiles.getEncryptedDataInfo(encryptedData)) {
				formatLabel.setText(messages.getString("Format") + ": " + info.getFormat());
				algorithmLabel.setText(messages.getString("Algorytm") + ": " + info.getAlgorithm());
				inclusiveLabel.setText(messages.getString("Dane w kopercie") + ": "
						+ messages.getString(info.isInclusive() ? "Tak" : "Nie"));
				for (RecipientInfo2 recipient : info.getRecipientInfos()) {
					X509Certificate cert = recipient.getX509Certificate();
					recipientCertificates.add(cert);
					// Without a certificate, the row shows the recipient's id in the first column
					// and leaves issuer and serial empty.
					recipientsModel.addRow(cert == null ? new Object[] { recipient.getId(), "", "" }
							: new Object[] { CertificateStrings.getSubjectFriendlyName(cert),
									CertificateStrings.getIssuerFriendlyName(cert), CertificateStrings.getSerialNumberString(cert) });
				}
			}
		} catch (Exception e) {
			// Rows added before the failure stay in the table; only the format label is
			// overwritten with the error text.
			log.error("B\u0142\u0105d odczytu koperty " + encryptedData, e);
			formatLabel.setText(messages.getString("B\u0142\u0105d") + ": " + e.getMessage());
		}
	}

	private void showSelectedCertificate() {
		int row = recipientsTable.getSelectedRow();
		// Nothing opens without a selection or for a recipient lacking a certificate. The view row
		// is used as the list index, which holds while the table has no sorter.
		if (row < 0 || recipientCertificates.get(row) == null) {
			return;
		}
		try {
			// The enclosing JDialog owns the new dialog when there is one; otherwise the owner is
			// null.
			JDialog dialog = new CertificateDialog(SwingUtilities.getWindowAncestor(this) instanceof JDialog
					? (JDialog) SwingUtilities.getWindowAncestor(this) : null, recipientCertificates.get(row));
			// Modal, so setVisible blocks until the user closes the dialog.
			dialog.setModal(true);
			DialogUtils.centerOnParent(this, dialog);
			dialog.setVisible(true);
		} catch (Exception e) {
			// Failures opening the dialog are only logged; the user sees no message.
			log.error("", e);
		}
	}
}
