/*
 * A Swing panel that lists certificate entries in a table and lets the user narrow the list, view
 * one certificate, and confirm a choice. The constructor builds every component in initComponents,
 * loads the certificates into a CertificateTableModel and sets the refresh button and column
 * widths. Filter controls (expired and qualified checkboxes, search text, sign and encrypt purpose
 * setters) change settings on that model, and most of them then call updateButtonStates. The OK
 * button, a double-click and Enter all reach onOkClicked, which stores the selected entry and then
 * fires the listeners from addOkButtonActionListener. The cancel and refresh listeners are
 * attached straight to their buttons.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.dialogs.swing.MultiLineToolTip;
import pl.pelritec.procertum.entry.CertificateEntry;

public class CertificateSelectionPanel extends JPanel {
	
	/**
	 * These three names are given to the cancel, OK and refresh buttons with setName, so the
	 * buttons can be found by component name.
	 */
	public static final String CANCEL_BUTTON_NAME = "CANCEL_CERTIFICATE_SELECTION";
	public static final String OK_BUTTON_NAME = "APPROVE_CERTIFICATE_SELECTION";
	public static final String REFRESH_BUTTON_NAME = "REFRESH_CERTIFICATE_LIST";
	
	/** Logger */
	protected final Logger log = LoggerFactory.getLogger(CertificateSelectionPanel.class);
	/** Resource bundle with content to localize */
	protected final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	/**
	 * Standard system cursor for long operations.
	 */
	protected static final Cursor PREDEFINIED_WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/** Registered listeners */
	private final EventListenerList actionListeners = new EventListenerList();
	/** Selected certificate entry */
	private CertificateEntry selectedCertificateEntry;
	/**
	 * Queried only by refreshCertificateTableModel. When it is null the refresh button is hidden
	 * and a refresh does nothing.
	 */
	private CertificateSource certificateSource;
	private JPanel buttonPanel;
	private JButton cancelButton;
	/**
	 * Holds the rows and all filter settings. Row indices from certificatesTable are passed
	 * straight to its getters, with no view-to-model conversion.
	 */
	private CertificateTableModel tableModel;
	private JPanel filterPanel;
	private JLabel findLabel;
	private JPanel findPanel;
	private JTextField findTextField;
	private JPanel actionButtonsPanel;
	private JScrollPane tableScrollPane;
	private JTabbedPane tabbedPane;
	private JTable certificatesTable;
	private JButton okButton;
	private JCheckBox qualifiedOnlyCheckBox;
	/**
	 * When selected it means "skip expired certificates", so its state reaches the model inverted
	 * in onExpiredFilterChanged.
	 */
	private JCheckBox expiredCheckBox;
	private JButton refreshButton;
	private JButton showButton;

	public CertificateSelectionPanel() {
		this(null, null);
	}
	public CertificateSelectionPanel(Collection<CertificateEntry> certificates) {
		this(certificates, null);
	}
	/**
	 * Creates new panel
	 * @param certificates Certificates to display in panel
	 * @param certificateSource Source used to refresh the certificate list, or null
	 */
	public CertificateSelectionPanel(Collection<CertificateEntry> certificates, CertificateSource certificateSource) {
		// This call must come first, because the next lines use tableModel and refreshButton,
		// which are created only inside initComponents.
		initComponents();
		tableModel.setCertificates(certificates);
		setRefreshableCertificateList(certificateSource);
		setFindCertificatesPanelVisible(false);
		// Runs after initComponents, so its AUTO_RESIZE_SUBSEQUENT_COLUMNS mode replaces the
		// AUTO_RESIZE_ALL_COLUMNS set there.
		setColumnsSizes();
	}
	/**
	 * Fixes the first column at 200 px and the second at 100 px, as both preferred and minimum
	 * width, so resizing can only widen them. The table model must expose at least two columns, or
	 * getColumn throws.
	 */
	protected void setColumnsSizes() {
		certificatesTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		final TableColumn issuedToColumn = certificatesTable.getColumnModel().getColumn(0);
		final int SUBJECT_COLUMN_WIDTH = 200;
		issuedToColumn.setPreferredWidth(SUBJECT_COLUMN_WIDTH);
		issuedToColumn.setWidth(SUBJECT_COLUMN_WIDTH);
		issuedToColumn.setMinWidth(SUBJECT_COLUMN_WIDTH);
		final int ISSUER_COLUMN_WIDTH = 100;
		final TableColumn issuerColumn = certificatesTable.getColumnModel().getColumn(1);
		issuerColumn.setPreferredWidth(ISSUER_COLUMN_WIDTH);
		issuerColumn.setWidth(ISSUER_COLUMN_WIDTH);
		issuerColumn.setMinWidth(ISSUER_COLUMN_WIDTH);
	}
	
	/**
	 * Sets certificates which will be displayed in the certificates table
	 * @param certificates Certificates which will be displayed
	 */
	void setCertificates(Collection<CertificateEntry> certificates) {
		// Replaces the rows only. It leaves selectedCertificateEntry and the enabled state of the
		// OK and Show buttons as they are.
		tableModel.setCertificates(certificates);
	}
	
	/**
	 * Returns certificate entry attached to selected row in table.
	 * @return Selected certificate entry
	 */
	public CertificateEntry getCertificateEntry() {
		// Returns the entry stored by the last confirmation in onOkClicked. It is null until then,
		// and selecting a row alone does not change it.
		return selectedCertificateEntry;
	}
	
	/**
	 * Adds action listener for OK button
	 * @param al Listener to add
	 */
	public void addOkButtonActionListener(ActionListener al) {
		// These listeners are kept apart from okButton because onOkClicked must store the
		// selection before they run. They fire for the button, for a double-click and for Enter.
		actionListeners.add(ActionListener.class, al);
	}
	public void addCancelButtonActionListener(ActionListener al) {
		// The panel takes no action of its own on cancel. The event these listeners receive
		// carries the action command "CANCEL".
		cancelButton.addActionListener(al);
	}
	public void addRefreshButtonActionListener(ActionListener al) {
		refreshButton.addActionListener(al);
	}
	public void setRefreshableCertificateList(CertificateSource certificateSource) 
	{
		// A null source hides the refresh button and a non-null one shows it. The button's
		// visibility therefore always matches whether a refresh can do anything.
		this.certificateSource = certificateSource;
		if (certificateSource == null)
		{
			refreshButton.setVisible(false);			
		}
		else
		{
			refreshButton.setVisible(true);			
		}
	}
	/**
	 * Lays out a two-column grid. The tabbed table sits in row 0 across both columns, the filter
	 * panel and the refresh/show buttons share row 1, and OK/Cancel fill row 2.
	 */
	private void initComponents() {
		tableModel = new CertificateTableModel();
		tabbedPane = new JTabbedPane();
		tableScrollPane = new JScrollPane();
		certificatesTable = new JTable(){
			@Override
			public String getToolTipText(MouseEvent evt) {
				//Find out which row cursor is over
				int rowIndex = rowAtPoint(evt.getPoint());
				int rowCount = getRowCount();
				String tip = null;
				// rowAtPoint gives -1 outside any row, and returning null tells Swing to show no
				// tooltip there.
				if (rowIndex <= -1 || rowIndex >= rowCount){
					return tip;
				}
				String textForToolTip = "";
				// The text is a heading line naming the certificate qualified or not, then one
				// "column: value" line per column. Separators go between lines but not after the
				// last, so four columns give five lines and four separators.
				if (tableModel.getCertificateEntryAt(rowIndex).isCertificateQualified()) {
					textForToolTip += bundle.getString("Certyfikat kwalifikowany") + ":";
				} else {
					textForToolTip += bundle.getString("Certyfikat niekwalifikowany") + ":";
				}
				textForToolTip += SystemUtils.LINE_SEPARATOR;
				int colCount = getColumnCount(); 
				for (int i = 0; i < colCount; i++) {
					textForToolTip += getColumnName(i) + ": " + getValueAt(rowIndex, i); 
					if (i != colCount -1)  
					{ 
						textForToolTip += SystemUtils.LINE_SEPARATOR; 
					}
				}
				return textForToolTip;
			}
			
			/**
			 * Use MultiLineToolTip instead of default tooltip
			 */
			public JToolTip createToolTip() {
				final MultiLineToolTip tip = new MultiLineToolTip();
				tip.setComponent(this);
				return tip;
			}
		};
		// With single selection getSelectedRow names the only selected row, which
		// updateButtonStates and onOkClicked rely on.
		certificatesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		certificatesTable.setRowHeight(22);
		// Registered for Object.class, so this renderer covers every column whose class has no
		// more specific renderer.
		certificatesTable.setDefaultRenderer(Object.class, new CertificateCellRenderer());
		actionButtonsPanel = new JPanel();
		refreshButton = new JButton();
		showButton = new JButton();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		filterPanel = new JPanel();
		expiredCheckBox = new JCheckBox();
		qualifiedOnlyCheckBox = new JCheckBox();
		findPanel = new JPanel();
		findTextField = new JTextField();
		// Every insert, removal or attribute change in the search field re-filters the model at
		// once, one keystroke at a time.
		findTextField.getDocument().addDocumentListener(new DocumentListener() 
		{
			
			@Override
			public void removeUpdate(DocumentEvent e) {filterCertificates();}
			
			@Override
			public void insertUpdate(DocumentEvent e) {filterCertificates();}
			
			@Override
			public void changedUpdate(DocumentEvent e) {filterCertificates();}
			
			public void filterCertificates()
			{
				try 
				{
					// The wait cursor is reset to null, which inherits the parent's cursor, in
					// finally, so it is cleared even if the model throws.
					setCursor(PREDEFINIED_WAIT_CURSOR);
					tableModel.setFilterCertificatesByTextInSubjectData(findTextField.getText());
					// Filtering can remove or reorder rows, so the OK and Show buttons are
					// re-checked against the new selection.
					updateButtonStates();
				}
				finally
				{
					setCursor(null);
				}
			}
		});
		findLabel = new JLabel();

		//======== this ========
		setLayout(new GridBagLayout());

		//======== tabbedPane ========
		{
			tabbedPane.setPreferredSize(new Dimension(525, 185));

			//======== tableScrollPane ========
			{
				tableScrollPane.setBackground(SystemColor.menu);
				tableScrollPane.setFocusable(false);

				//---- certificatesTable ----
				certificatesTable.setModel(tableModel);
				// This mode is replaced by setColumnsSizes when the constructor finishes.
				certificatesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
				certificatesTable.setIntercellSpacing(new Dimension(0, 1));
				certificatesTable.setName("certificatesTable");
				certificatesTable.setShowHorizontalLines(false);
				certificatesTable.setShowVerticalLines(false);
				certificatesTable.setSurrendersFocusOnKeystroke(true);
				certificatesTable.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						onTableMouseClicked(e);
					}
				});
				certificatesTable.addFocusListener(new FocusAdapter() {
					@Override
					public void focusGained(FocusEvent e) {
						onTableFocusGained(e);
					}
					@Override
					public void focusLost(FocusEvent e) {
						onTableFocusLost(e);
					}
				});
				certificatesTable.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						onTableKeyPressed(e);
					}
					@Override
					public void keyTyped(KeyEvent e) {
						onTableKeyTyped(e);
					}
				});
				tableScrollPane.setViewportView(certificatesTable);
				// This local bundle shadows the field and loads the same base name, so both
				// resolve the same keys.
				ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
				// Header texts come from the bundle keys, and the model is expected to expose four
				// columns here, indexed 0 to 3.
				if (certificatesTable.getColumnModel().getColumnCount() > 0) {
					certificatesTable.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("issuedFor"));
					certificatesTable.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("issuedBy"));
					certificatesTable.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("certPropNotAfter"));
					certificatesTable.getColumnModel().getColumn(3).setHeaderValue(bundle.getString("certPropSerial"));
				}
			}
			// After setViewportView the table's parent is the viewport, so the area below the last
			// row is painted white.
			certificatesTable.getParent().setBackground(Color.WHITE);

			//---- tabbedPane ----
			tabbedPane.addTab(bundle.getString("Certyfikaty"), tableScrollPane);
		}
		// Weights of 1.0 in both directions make the tabbed pane take all extra space when the
		// panel grows.
		add(tabbedPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(10, 10, 5, 10), 0, 0));

		//======== actionButtonsPanel ========
		{
			actionButtonsPanel.setLayout(new GridBagLayout());

			//---- refreshButton ----
			refreshButton.setText(bundle.getString("Od\u015bwie\u017c"));
			refreshButton.setMaximumSize(new Dimension(91, 23));
			refreshButton.setMinimumSize(new Dimension(100, 23));
			refreshButton.setName(REFRESH_BUTTON_NAME);
			refreshButton.setPreferredSize(new Dimension(100, 23));
			refreshButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onRefreshClicked(e);
				}
			});
			// Weight 1.0 with a NORTHEAST anchor pushes the refresh button to the right edge of
			// its cell, next to the Show button.
			actionButtonsPanel.add(refreshButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
			
			//---- showButton ----
			showButton.setText(bundle.getString("Poka\u017c"));
			// Disabled until updateButtonStates finds exactly one selected row.
			showButton.setEnabled(false);
			showButton.setMaximumSize(new Dimension(91, 23));
			showButton.setMinimumSize(new Dimension(100, 23));
			showButton.setPreferredSize(new Dimension(100, 23));
			showButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onShowClicked(e);
				}
			});
			actionButtonsPanel.add(showButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));
		}
		add(actionButtonsPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(5, 5, 5, 10), 0, 0));

		//======== buttonPanel ========
		{
			buttonPanel.setLayout(new GridBagLayout());

			//---- okButton ----
			okButton.setText(bundle.getString("OK"));
			// Disabled at start for the same reason as the Show button, so a confirmation needs a
			// single selected row.
			okButton.setEnabled(false);
			okButton.setMaximumSize(new Dimension(63, 23));
			okButton.setMinimumSize(new Dimension(100, 23));
			okButton.setName(OK_BUTTON_NAME);
			okButton.setPreferredSize(new Dimension(100, 23));
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onOkClicked(e);
				}
			});
			buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

			//---- cancelButton ----
			cancelButton.setText(bundle.getString("Anuluj"));
			cancelButton.setActionCommand("CANCEL");
			cancelButton.setMinimumSize(new Dimension(100, 23));
			cancelButton.setName(CANCEL_BUTTON_NAME);
			cancelButton.setPreferredSize(new Dimension(100, 23));
			buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		}
		// The two 0.5 weights inside buttonPanel split the row, putting OK on the left half and
		// Cancel on the right.
		add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(5, 10, 10, 10), 0, 0));

		//======== filterPanel ========
		{
			filterPanel.setLayout(new GridBagLayout());

			//---- expiredCheckBox ----
			expiredCheckBox.setSelected(true);
			expiredCheckBox.setText(bundle.getString("Pomi\u0144 certyfikaty przedawnione"));
			expiredCheckBox.setName("pominPrzedawnioneCheckBox");
			expiredCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onExpiredFilterChanged(e);
				}
			});
			filterPanel.add(expiredCheckBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));

			//---- qualifiedOnlyCheckBox ----
			qualifiedOnlyCheckBox.setSelected(true);
			qualifiedOnlyCheckBox.setText(bundle.getString("Poka\u017c tylko certyfikaty kwalifikowane"));
			qualifiedOnlyCheckBox.setActionCommand(bundle.getString("Poka\u017c tylko certyfikaty kwalifikowane"));
			qualifiedOnlyCheckBox.setName("pokazTylkoKwalifikowaneCheckBox");
			qualifiedOnlyCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onQualifiedFilterChanged(e);
				}
			});
			filterPanel.add(qualifiedOnlyCheckBox, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

			//======== findPanel ========
			{
				findPanel.setLayout(new GridBagLayout());

				//---- findTextField ----
				findTextField.setColumns(20);
				findPanel.add(findTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 5, 0, 0), 0, 0));

				//---- findLabel ----
				findLabel.setLabelFor(findTextField);
				findLabel.setText(bundle.getString("CertificateSelectionPanel.findTextField.text"));
				findPanel.add(findLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 5), 0, 0));
			}
			// The search row goes at grid row 0, above the two checkboxes in rows 1 and 2.
			filterPanel.add(findPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		}
		add(filterPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(5, 10, 5, 5), 0, 0));
	}
	private void onTableFocusGained(FocusEvent e) {
		// If nothing is selected, focusing a non-empty table calls selectAll. Under the
		// single-selection mode this leaves one row selected, and the buttons are updated below.
		if (certificatesTable.getSelectedRow() == -1) {
			// nothing selected yet: select the table rows when it gains focus
			if (certificatesTable.getRowCount() > 0) {
				certificatesTable.selectAll();
			}
		}
		updateButtonStates();
	}
	/**
	 * The wait cursor covers the source query, and the buttons are re-checked because the reloaded
	 * rows may change the selection.
	 */
	private void onRefreshClicked(ActionEvent e) {
		try
		{
			setCursor(PREDEFINIED_WAIT_CURSOR);
			refreshCertificateTableModel();
			updateButtonStates();			
		}
		finally 
		{
			setCursor(null);
		}
		
	}
	/**
	 * Does nothing without a selected row. The dialog's owner is taken from the root window, and
	 * it falls back to a null JFrame owner when the root is neither a JFrame nor a JDialog.
	 */
	private void onShowClicked(ActionEvent e) {
		final int rowIndex = certificatesTable.getSelectedRow();
		if (rowIndex == -1) {
			return;
		}
		try
		{
			setCursor(PREDEFINIED_WAIT_CURSOR);
			final X509Certificate cert = tableModel.getCertificateAt(rowIndex);
			final JDialog dialog;
			final Component comp = SwingUtilities.getRoot(this);
			if (comp instanceof JFrame) {
				dialog = new CertificateDialog((JFrame) comp, cert);
			} else if (comp instanceof JDialog) {
				dialog = new CertificateDialog((JDialog) comp, cert);
			} else {
				dialog = new CertificateDialog((JFrame) null, cert);
			}
			DialogUtils.centerOnParent(comp, dialog);
			dialog.setModal(true);
			// For a modal dialog setVisible blocks until it closes, so the panel keeps the wait
			// cursor until the finally block runs.
			dialog.setVisible(true);
		} catch (CertificateException ce) {
			// A CertificateException is only logged, and the user sees no message.
			log.error("", ce);
		}
		finally 
		{
			setCursor(null);
		}
	}
	/**
	 * Enables or disables certificate buttons
	 */
	private void updateButtonStates() {
		// Exactly one selected row enables both OK and Show. Zero rows, or the empty table left
		// after filtering, disables them.
		if (certificatesTable.getSelectedRowCount() == 1) {
			okButton.setEnabled(true);
			showButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
			showButton.setEnabled(false);
		}
	}
	private void onTableMouseClicked(MouseEvent e) {
		// A double-click confirms like OK. It reaches onOkClicked even when no row is selected,
		// and that method then throws.
		if (e.getClickCount() >= 2) {
			onOkClicked(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
		} else {
			updateButtonStates();
		}
	}
	private void onTableKeyTyped(KeyEvent e) {
		updateButtonStates();
	}
	/**
	 * Precondition: a row must be selected, or a RuntimeException is thrown before any listener
	 * runs. The listeners receive the incoming event, whose source is okButton for a click and the
	 * panel with command "OK" for a double-click or Enter.
	 */
	private void onOkClicked(ActionEvent e) {
		final int rowIndex = certificatesTable.getSelectedRow();
		if (rowIndex == -1) {
			throw new RuntimeException("No certificate selected in table!");
		}
		final CertificateEntry certificateEntry = tableModel.getCertificateEntryAt(rowIndex);
		if (certificateEntry == null) {
			throw new RuntimeException("No certificate found in table model! (" + rowIndex + ")");
		}
		// Stored before notification so the listeners can read it through getCertificateEntry.
		selectedCertificateEntry = certificateEntry;
		for (ActionListener listener : actionListeners.getListeners(ActionListener.class)) {
			listener.actionPerformed(e);
		}
	}

	private void onExpiredFilterChanged(ActionEvent e) {
		try
		{
			setCursor(PREDEFINIED_WAIT_CURSOR);
			// Inverted because a selected box means "skip expired". Selected gives
			// setShowExpiredCertificates(false).
			tableModel.setShowExpiredCertificates(!expiredCheckBox.isSelected());
			updateButtonStates();
		}
		finally 
		{
			setCursor(null);
		}
	}
	private void onTableFocusLost(FocusEvent e) {
		updateButtonStates();
	}
	private void onQualifiedFilterChanged(ActionEvent e) {
		try
		{
			setCursor(PREDEFINIED_WAIT_CURSOR);
			// Passed through as is, since here a selected box means "show only qualified".
			tableModel.setShowOnlyQualifiedCertificates(qualifiedOnlyCheckBox.isSelected());
			updateButtonStates();
		}
		finally 
		{
			setCursor(null);
		}
	}
	private void onTableKeyPressed(KeyEvent keyEvent) {
		// KeyListeners run before the table's key bindings, so consuming Enter stops the table's
		// default Enter action. Enter with no selection is consumed and does nothing.
		if (keyEvent.getKeyCode() == KeyEvent.VK_TAB) {
			// let TAB move the focus out of the table
			WindowUtils.transferFocusAndConsume(keyEvent);
		} else if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
			// ENTER confirms the selection like the OK button
			if (certificatesTable.getSelectedRow() != -1) {
				onOkClicked(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
			}
			keyEvent.consume();
		}
	}
	protected void refreshCertificateTableModel()
	{
		// Without a source this does nothing. If getCertificates throws, setCertificates is never
		// reached, so the table keeps its previous rows while the error is logged and shown in a
		// dialog.
		if (certificateSource != null) 
		{
			try 
			{
				Collection<CertificateEntry> certificates = certificateSource.getCertificates();
				tableModel.setCertificates(certificates);
			} 
			catch (Exception e1) 
			{
				log.error("", e1);
				JOptionPane.showMessageDialog(CertificateSelectionPanel.this, bundle.getString("Nie można odświeżyć listy certyfikatów"), bundle.getString("Błąd"), JOptionPane.ERROR_MESSAGE);			
			}				
			
		}
	}
	public boolean isFilterQualifiedCertificatesSelected() 
	{
		return qualifiedOnlyCheckBox.isSelected();
	}
	public void setFilterExpiredCertificatesSelected(boolean selected)
	{
		expiredCheckBox.setSelected(selected);
		// setSelected fires no ActionEvent, so the handler is called here to push the new value to
		// the model and update the buttons.
		onExpiredFilterChanged(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}		
	public void setFilterExpiredCertificatesChangable(boolean changable)
	{
		// Only enables or disables the checkbox. Its selected value and the model filter stay as
		// they are.
		expiredCheckBox.setEnabled(changable);
	}	
	public void setFilterQualifiedCertificatesSelected(boolean selected)
	{
		qualifiedOnlyCheckBox.setSelected(selected);
		// Called directly for the same reason as in setFilterExpiredCertificatesSelected, since
		// setSelected fires no ActionEvent.
		onQualifiedFilterChanged(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}		
	public void setFilterQualifiedCertificatesChangable(boolean changable)
	{
		qualifiedOnlyCheckBox.setEnabled(changable);
	}
	public boolean isShowFilterQualifiedCertificatesCheckBox() 
	{
		return qualifiedOnlyCheckBox.isVisible();
	}
	/**
	 * If set to false qualified certificate checkbox will be hidden
	 * @param showFilterQualifiedCertificatesButton
	 */
	public void setShowFilterQualifiedCertificatesButton(boolean showFilterQualifiedCertificatesButton) 
	{
		// Hiding the checkbox leaves its selection, and the filter already set on the model, in
		// effect.
		this.qualifiedOnlyCheckBox.setVisible(showFilterQualifiedCertificatesButton);
	}
	public void setFindCertificatesPanelVisible(boolean visible)
	{
		// The constructor hides this panel. Hiding it does not clear the search text or the text
		// filter already applied to the model.
		findPanel.setVisible(visible);
	}
	public boolean isFindCertificatesPanelVisible()
	{
		return findPanel.isVisible();
	}
	public void setFilterCertificatesBySignPurpose(boolean signPurpose) 
	{
		// Unlike the checkbox setters, this one does not call updateButtonStates, so the OK and
		// Show buttons can stay enabled for a row this filter has removed.
		tableModel.setFilterCertificatesBySignPurpose(signPurpose);
	}
	public boolean isFilterCertificatesBySignPurpose() 
	{
		return tableModel.isFilterCertificatesBySignPurpose();
	}
	public void setFilterCertificatesByEncryptPurpose(boolean encryptPurpose) 
	{
		// Also leaves the button states unchanged after filtering, just like the sign-purpose
		// setter above.
		tableModel.setFilterCertificatesByEncryptPurpose(encryptPurpose);
	}
	public boolean isFilterCertificatesByEncryptPurpose() 
	{
		return tableModel.isFilterCertificatesByEncryptPurpose();
	}

}
