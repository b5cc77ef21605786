package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.util.cert.CertificateConverter;

/**
 * <p>
 * <b>Składnia: </b> Okno dialogowe umożliwiające wybranie certyfikatu z
 * zadanej grupy. Zwraca wybrany certyfikat poprzez metodę getCertificate().
 * Można używać zarówno w trybie modal jak i modeless
 * </p>
 * 
 */
@SuppressWarnings("serial")
public class CertificateSelectionDialog extends JDialog implements ActionListener {

	/**
	 * Creates a new instance of <code>CertificateSelectionDialog</code> whitch
	 * contains certificates from given source store
	 * 
	 * @param parent
	 * @param windows
	 *            name of the source store which contains certificates
	 */
	public CertificateSelectionDialog(Frame parent, boolean modal, String windows) {
		// A null refresh source is passed through to the panel unchanged.
		this(parent, modal, windows, null);
	}

	/**
	 * Creates a new instance of <code>CertificateSelectionDialog</code> whitch
	 * contains certificates from given source store
	 * 
	 * @param parent
	 * @param windows
	 *            name of the source store which contains certificates
	 * @param refresh
	 */
	public CertificateSelectionDialog(Frame parent, boolean modal, String windows,
			CertificateSource refresh) {
		super(parent, modal);

		initComponents();
		try {
			// Reads from the shared store by its string identifier. A null result leaves the panel
			// unfilled.
			Collection certificateList = CertificateStoreFactory.getInstance().getCertificates(windows);
			if (certificateList != null)
				certificateSelectionPanel.setCertificates(CertificateConverter.convert(certificateList));
		} catch (CodedException ex) {
			// A load failure is only logged, and the dialog is still built without certificates.
			log.error("Błąd podczas wczytywania certyfikatów z magazynu windows: " + windows, ex);
		}
		certificateSelectionPanel.addCancelButtonActionListener(this);
		certificateSelectionPanel.addOkButtonActionListener(this);
		certificateSelectionPanel.setRefreshableCertificateList(refresh);
		// Escape hides the dialog instead of disposing it, so the selection can still be read
		// after a modal setVisible(true) returns.
		WindowUtils.installHideWindowOnEscapeKeyAction(rootPane, this);
		pack();
		// Centred after pack so the final size is used.
		DialogUtils.centerOnScreen(this);
	}

	/**
	 * Creates a new instance of <code>CertificateSelectionDialog</code> whitch
	 * contains certificates from given collection
	 * 
	 * @param parent
	 * @param certificateEntryList
	 *            collecton of certificate entries which will be displayed in
	 *            dialog
	 */
	public CertificateSelectionDialog(Frame parent, boolean modal,
			Collection<CertificateEntry> certificateEntryList) {
		this(parent, modal, certificateEntryList, null);
	}

	/**
	 * Creates a new instance of <code>CertificateSelectionDialog</code> whitch
	 * contains certificates from given collection
	 * 
	 * @param parent
	 * @param certificateEntryList
	 *            collecton of certificate entries which will be displayed in
	 *            dialog
	 * @param refresh
	 */
	public CertificateSelectionDialog(Frame parent, boolean modal,
			Collection<CertificateEntry> certificateEntryList, CertificateSource refresh) {
		super(parent, modal);

		initComponents();
		// The collection is handed to the panel as given. No null check is made here.
		certificateSelectionPanel.setCertificates(certificateEntryList);
		certificateSelectionPanel.addCancelButtonActionListener(this);
		certificateSelectionPanel.addOkButtonActionListener(this);
		certificateSelectionPanel.setRefreshableCertificateList(refresh);
		WindowUtils.installHideWindowOnEscapeKeyAction(rootPane, this);
		pack();
		DialogUtils.centerOnScreen(this);
	}

	/**
	 * Creates a new instance of <code>CertificateSelectionDialog</code> whitch
	 * contains certificates from given source store
	 * 
	 * @param parent
	 * @param windows
	 *            name of the source store which contains certificates
	 */
	public CertificateSelectionDialog(Dialog parent, boolean modal, String windows) {
		this(parent, modal, windows, null);
	}

	/**
	 * Creates a new instance of <code>CertificateSelectionDialog</code> whitch
	 * contains certificates from given source store
	 * 
	 * @param parent
	 * @param windows
	 *            name of the source store which contains certificates
	 * @param refresh
	 */
	public CertificateSelectionDialog(Dialog parent, boolean modal, String windows,
			CertificateSource refresh) {
		super(parent, modal);

		initComponents();
		try {
			Collection certificateList = CertificateStoreFactory.getInstance().getCertificates(windows);
			if (certificateList != null)
				certificateSelectionPanel.setCertificates(CertificateConverter.convert(certificateList));
		} catch (CodedException ex) {
			log.error("Błąd podczas wczytywania certyfikatów z magazynu windows: " + windows, ex);
		}
		certificateSelectionPanel.addCancelButtonActionListener(this);
		certificateSelectionPanel.addOkButtonActionListener(this);
		certificateSelectionPanel.setRefreshableCertificateList(refresh);
		WindowUtils.installHideWindowOnEscapeKeyAction(rootPane, this);
		pack();
		DialogUtils.centerOnScreen(this);
	}

	/**
	 * Creates a new instance of <code>CertificateSelectionDialog</code> whitch
	 * contains certificates from given collection
	 * 
	 * @param parent
	 * @param certificateEntryList
	 *            collecton of certificate entries which will be displayed in
	 *            dialog
	 */
	public CertificateSelectionDialog(Dialog parent, boolean modal,
			Collection<CertificateEntry> certificateEntryList) {
		this(parent, modal, certificateEntryList, null);
	}

	/**
	 * Creates a new instance of <code>CertificateSelectionDialog</code> whitch
	 * contains certificates from given collection
	 * 
	 * @param parent
	 * @param certificateEntryList
	 *            collecton of certificate entries which will be displayed in
	 *            dialog
	 * @param refresh
	 */
	public CertificateSelectionDialog(Dialog parent, boolean modal,
			Collection<CertificateEntry> certificateEntryList, CertificateSource refresh) {
		super(parent, modal);

		initComponents();
		certificateSelectionPanel.setCertificates(certificateEntryList);
		certificateSelectionPanel.addCancelButtonActionListener(this);
		certificateSelectionPanel.addOkButtonActionListener(this);
		certificateSelectionPanel.setRefreshableCertificateList(refresh);
		WindowUtils.installHideWindowOnEscapeKeyAction(rootPane, this);
		pack();
		DialogUtils.centerOnScreen(this);
	}

	/**
	 * Getter for property certificate.
	 * 
	 * @return Value of property certificate.
	 */
	public X509Certificate getCertificate() {
		// Returns null when no entry is selected.
		CertificateEntry certEntry = certificateSelectionPanel.getCertificateEntry();
		return (certEntry == null ? null : certEntry.getCertificate());
	}

	/**
	 * Getter for property certificateEntry.
	 * 
	 * @return Value of property certificateEntry.
	 */
	public CertificateEntry getCertificateEntry() {
		return certificateSelectionPanel.getCertificateEntry();
	}

	// -------------------------------------------- ActionListener methods ---
	/** Nasłuchuje na przyciski */
	public void actionPerformed(ActionEvent e) {
		// Relies on the panel's buttons sending the action commands "OK" and "CANCEL"; any other
		// command is ignored. Both only hide the dialog, so telling OK from cancel needs a
		// listener added through addOkButtonActionListener or addCancelButtonActionListener.
		if (e.getActionCommand().equals("OK")
				|| e.getActionCommand().equals("CANCEL")) {
			this.setVisible(false);
		}
	}

	// ----------------------------------------- components delegate actions---

	/** @see CertificateSelectionPanel#addOkButtonActionListener(ActionListener) */
	public void addOkButtonActionListener(ActionListener l) {
		// The listener is added next to the dialog's own listener, which hides the window. It does
		// not replace it.
		certificateSelectionPanel.addOkButtonActionListener(l);
	}

	/**
	 * @see CertificateSelectionPanel#addCancelButtonActionListener(ActionListener)
	 */
	public void addCancelButtonActionListener(ActionListener l) {
		certificateSelectionPanel.addCancelButtonActionListener(l);
	}

	/**
	 * @see CertificateSelectionPanel#addRefreshButtonActionListener(ActionListener)
	 */
	public void addRefreshButtonActionListener(ActionListener l) {
		certificateSelectionPanel.addRefreshButtonActionListener(l);
	}

	/** This method is called from within the constructor to initialize the form. */
	private void initComponents() {
		certificateSelectionPanel = new CertificateSelectionPanel();

		// The title-bar close disposes the dialog, while OK, Cancel and Escape only hide it.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// messages is static, so it is already loaded when constructors call this method.
		setTitle(messages.getString("Wybierz certyfikat"));
		// Keeps the panel at least 500x150.
		certificateSelectionPanel.setMinimumSize(new Dimension(500, 150));
		getContentPane().add(certificateSelectionPanel, BorderLayout.CENTER);
		pack();
	}

	/**
	 * Main method for testing purpose.
	 * 
	 * @param args
	 */
	public static void main(final String args[]) {
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				try {
					// The store identifier passed to getCertificates.
					Collection certificateList = CertificateStoreFactory.getInstance().getCertificates(
							"OTHER");
					CertificateSelectionDialog dialog = new CertificateSelectionDialog((Frame) null, true,
							CertificateConverter.convert(certificateList));
					dialog.setFindCertificatesPanelVisible(true);
					dialog.addWindowListener(new WindowAdapter() {

						public void windowClosing(WindowEvent e) {
							// Closing this test dialog ends the JVM.
							System.exit(0);
						}
					});
					// Settings are applied after construction, so the dialog is packed again to
					// fit panel parts that were made visible.
					dialog.setFilterExpiredCertificatesSelected(false);
					dialog.setFilterExpiredCertificatesChangable(true);
					dialog.pack();
					dialog.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The following setters and getters only forward to the panel. On a modal dialog, call them
	 * before setVisible(true), which blocks until the dialog is hidden.
	 */
	public void setFilterQualifiedCertificatesSelected(boolean selected) {
		certificateSelectionPanel.setFilterQualifiedCertificatesSelected(selected);
	}

	public void setFilterExpiredCertificatesSelected(boolean selected) {
		certificateSelectionPanel.setFilterExpiredCertificatesSelected(selected);
	}

	public void setFilterExpiredCertificatesChangable(boolean changable) {
		certificateSelectionPanel.setFilterExpiredCertificatesChangable(changable);
	}

	public boolean isFilterQualifiedCertificatesSelected() {
		return certificateSelectionPanel.isFilterQualifiedCertificatesSelected();
	}

	public void setFilterQualifiedCertificatesChangable(boolean changable) {
		certificateSelectionPanel.setFilterQualifiedCertificatesChangable(changable);
	}

	public boolean isShowFilterQualifiedCertificatesCheckBox() {
		return certificateSelectionPanel.isShowFilterQualifiedCertificatesCheckBox();
	}

	public void setShowFilterQualifiedCertificatesButton(boolean show) {
		certificateSelectionPanel.setShowFilterQualifiedCertificatesButton(show);
	}

	public void setFindCertificatesPanelVisible(boolean visible) {
		certificateSelectionPanel.setFindCertificatesPanelVisible(visible);
	}

	public boolean isFindCertificatesPanelVisible() {
		return certificateSelectionPanel.isFindCertificatesPanelVisible();
	}

	public void setFilterCertificatesBySignPurpose(boolean is) {
		certificateSelectionPanel.setFilterCertificatesBySignPurpose(is);
	}

	public boolean isFilterCertificatesBySignPurpose() {
		return certificateSelectionPanel.isFilterCertificatesBySignPurpose();
	}

	public void setFilterCertificatesByEncryptPurpose(boolean is) {
		certificateSelectionPanel.setFilterCertificatesByEncryptPurpose(is);
	}

	public boolean isFilterCertificatesByEncryptPurpose() {
		return certificateSelectionPanel.isFilterCertificatesByEncryptPurpose();
	}

	/**
	 * This is an instance field, so it is initialised right after the super call and before each
	 * constructor body uses it to log.
	 */
	private final Logger log = LoggerFactory.getLogger(CertificateSelectionDialog.class);
	/**
	 * Loaded once when the class initialises. If the bundle is missing, the class fails to
	 * initialise and no dialog can be created.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle("pl/pelritec/procertum/dialogs/Messages");
	private CertificateSelectionPanel certificateSelectionPanel;
}
