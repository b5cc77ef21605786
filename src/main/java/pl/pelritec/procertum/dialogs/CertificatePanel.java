/*
 * Shows one certificate in a three-tab panel. The constructor converts the JDK certificate to the
 * IAIK type once and hands that object to the general tab, the details table model and the
 * certification path panel. In the details tab, a selection listener writes the chosen row's
 * detailed value into a read-only text area below the table, which keeps the table and the area in
 * step.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import pl.pelritec.procertum.dialogs.certpath.CertPathPanel;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * The certificate seen in three tabs: general (subject, issuer, validity), details (every field
 * and extension, the chosen one shown in full below the table) and the certification path.
 */
@SuppressWarnings("serial")
public class CertificatePanel extends JPanel {

	private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	private final JTable detailsTable;
	private final JTextArea detailsArea = new JTextArea();

	public CertificatePanel(X509Certificate certificate) throws CertificateEncodingException {
		super(new BorderLayout());
		// The constructor declares CertificateEncodingException, so a failure here ends
		// construction before any tab exists.
		iaik.x509.X509Certificate cert = CertificateConverter.convert(certificate);
		JTabbedPane tabs = new JTabbedPane();
		// Tab titles are Polish bundle keys written with Unicode escapes; a key missing from the
		// Messages bundle makes getString throw MissingResourceException.
		tabs.addTab(messages.getString("Og\u00f3lne"), createGeneralPanel(cert));

		final CertificatePropertyTableModel model = new CertificatePropertyTableModel(cert);
		detailsTable = new JTable(model);
		detailsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With SINGLE_SELECTION at most one row is selected. A cleared selection gives row -1, and
		// the area is then emptied.
		detailsTable.getSelectionModel().addListSelectionListener(e -> {
			int row = detailsTable.getSelectedRow();
			detailsArea.setText(row < 0 ? "" : model.getPropertyAt(row).getExtendedPropValue());
			// The caret goes back to the start, so a long value shows from its first line rather
			// than scrolled to its end.
			detailsArea.setCaretPosition(0);
		});
		detailsArea.setEditable(false);
		detailsArea.setLineWrap(true);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(detailsTable), new JScrollPane(detailsArea));
		// When the split is resized, the table gets 60% of the extra height and the detail area
		// 40%.
		split.setResizeWeight(0.6);
		tabs.addTab(messages.getString("Szczeg\u00f3\u0142y"), split);
		tabs.addTab(messages.getString("\u015acie\u017cka certyfikacji"), new CertPathPanel(cert, null));
		add(tabs, BorderLayout.CENTER);
	}

	private JPanel createGeneralPanel(iaik.x509.X509Certificate cert) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The title and icon depend only on date validity as CertificateProperties judges it;
		// nothing else about the certificate changes them.
		boolean valid = CertificateProperties.certDateValid(cert);
		JLabel title = new JLabel(messages.getString(valid ? "Informacje o certyfikacie" : "certBad"),
				DialogUtils.getInstance().getIconFromClassLoader(valid
						? "pl/pelritec/procertum/resources/images/cert_big.png"
						: "pl/pelritec/procertum/resources/images/cert_error_big.png"), JLabel.LEFT);
		// Times print in the JVM's default time zone with a 24-hour clock and seconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Each pair is a bundle label and its value. The loop below lays them out in this order,
		// one grid row each.
		String[][] rows = {
				{ messages.getString("issuedFor"), CertificateStrings.getSubjectFriendlyName(cert) },
				{ messages.getString("certPropSubject"), cert.getSubjectX500Principal().toString() },
				{ messages.getString("issuedBy"), cert.getIssuerX500Principal().toString() },
				{ messages.getString("certPropNotBefore"), format.format(cert.getNotBefore()) },
				{ messages.getString("certPropNotAfter"), format.format(cert.getNotAfter()) },
				{ messages.getString("certPropSerial"), CertificateStrings.getSerialNumberString(cert) } };
		GridBagConstraints c = new GridBagConstraints();
		// The title spans both columns and leaves a 15-pixel gap below it before the rows.
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 15, 0);
		panel.add(title, c);
		// One constraints object is reused throughout, so any field changed for one component must
		// be reset or set again for the next.
		c.gridwidth = 1;
		c.insets = new Insets(3, 0, 3, 10);
		for (int i = 0; i < rows.length; i++) {
			// Rows start at gridy 1 because the title holds gridy 0, so with six rows the last one
			// lands at gridy 6.
			c.gridy = i + 1;
			c.gridx = 0;
			// Labels take no extra width, so the value areas, with weightx 1, absorb all of it.
			c.weightx = 0;
			c.anchor = GridBagConstraints.NORTHWEST;
			panel.add(new JLabel(rows[i][0] + ":"), c);
			c.gridx = 1;
			c.weightx = 1;
			// A wrapping, non-editable, transparent text area lets long names wrap and can still
			// be selected for copying, which a label cannot.
			JTextArea value = new JTextArea(rows[i][1]);
			// Named after its label text, so each value field has a distinct component name.
			value.setName(rows[i][0]);
			value.setEditable(false);
			value.setOpaque(false);
			value.setLineWrap(true);
			value.setWrapStyleWord(true);
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(value, c);
			// Fill is reset so the next row's label is not stretched.
			c.fill = GridBagConstraints.NONE;
		}
		// An empty label with weighty 1 below the last row takes the spare height and keeps the
		// rows at the top; with six rows it sits at gridy 7.
		c.gridy = rows.length + 1;
		c.weighty = 1;
		panel.add(new JLabel(), c);
		return panel;
	}
}
