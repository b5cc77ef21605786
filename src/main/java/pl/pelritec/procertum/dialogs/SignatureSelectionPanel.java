/*
 * Lets the user pick one or more signatures from a signature document, given either as a File or
 * as bytes copied from an InputStream. loadSignatures opens the current source, first tries the
 * XAdES parser and, only if that yields nothing, the signature service, then hands the result to a
 * SignatureListPanel. That list panel calls back handle(), because this class is its
 * SignatureSelectionHandler. handle() stores the selection, fills the subject, serial and
 * signing-time fields, enables the certificate button and passes a SignatureSelectionEvent on to
 * this panel's own listeners. signatureFile and signatureBytes are the shared input state, and a
 * non-null file is always read in preference to the bytes. A select-all checkbox can temporarily
 * force multiple selection and lock the list, undoing both when unchecked.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.certpath.SignatureListPanel;
import pl.pelritec.procertum.dialogs.certpath.SignatureListPanel.SignatureSelectionHandler;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.signing.SignatureServiceFactory;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.xades.UniXAdESFactory;

public class SignatureSelectionPanel extends JPanel implements SignatureSelectionHandler {

	private static final Logger log = LoggerFactory.getLogger(SignatureSelectionPanel.class);
	/**
	 * Instance field used only from handle(). The pattern gives second precision plus the numeric
	 * zone offset of the default time zone.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	
	/**
	 * A LinkedHashSet ignores a listener registered twice and notifies listeners in the order they
	 * were added.
	 */
	private Set<SignatureSelectionListener> signatureSelectionListeners = new LinkedHashSet<SignatureSelectionListener>();
	
	/**
	 * Set by handle() only when exactly one signature is selected, and null otherwise.
	 */
	private X509Certificate selectedCertificate;
	/**
	 * Owned by the panel and refilled in place by handle(). Callers only ever get copies of it.
	 */
	private List<SignatureInfo> selectedSignatures;
	/**
	 * The last parse result. It stays null when neither parser produced a list.
	 */
	private List<SignatureInfo> signatures;

	private File signatureFile;

	/**
	 * Holds the in-memory copy of a stream source. It is only read when signatureFile is null.
	 */
	private byte[] signatureBytes;

	/**
	 * Remembers the caller's chosen selection mode, so that onSelectAllChanged can restore it
	 * after forcing multiple selection.
	 */
	private boolean multipleSelectionAllowed;

    /**
     * Create the panel
     */
    public SignatureSelectionPanel() {
        super();
        if(log.isDebugEnabled())
        	log.debug("Default constructor");
        
        // The list has to exist before initComponents builds the list panel that calls handle().
        selectedSignatures = new ArrayList<SignatureInfo>();
        
        initComponents();
        
        // No certificate can be shown until handle() receives exactly one signature.
        showCertificateButton.setEnabled(false);
        setSignatureFileNameVisible(false);
        // Takes the list panel's default mode as the remembered mode.
        multipleSelectionAllowed = isMultipleSelectionAllowed();
    }

    
    
    public SignatureSelectionPanel(File signatureFile) throws IOException {
		this();
		
       	if(log.isDebugEnabled())
        	log.debug("constructor SignatureSelectionPanel(File signatureFile)");
       	
       	// Both checks run after this() has built the UI but before any parsing. A directory is
       	// rejected because it cannot be opened as a stream.
       	if (signatureFile == null) {
			throw new IllegalArgumentException("'signatureFile' can't be null");
		}
       	
       	if (signatureFile.isDirectory()) {
			throw new IllegalArgumentException("'signatureFile' must point to a file, not a directory");
		}
        setSignatureFile(signatureFile);
	}



	public SignatureSelectionPanel(InputStream signatureStream, String fileName) throws IOException {
    	this();
    	
       	if(log.isDebugEnabled())
        	log.debug("constructor SignatureSelectionPanel(InputStream signatureStream)");
       	
       	// Only the stream is required. A null fileName just hides the file-name row.
       	if (signatureStream == null) {
			throw new IllegalArgumentException("'signatureStream' can't be null");
		}
       	
        setSignatureStream(signatureStream, fileName);
    }

	
	

    
	
	public X509Certificate getSelectedCertificate () {
		return this.selectedCertificate;
	}
	
	public List<SignatureInfo> getSelectedSignatures() {
		// Returns a copy, so callers cannot change the panel's stored selection.
		return new ArrayList<SignatureInfo>(selectedSignatures);
	}
	
	
    /**
     * @return Returns the signatureFile.
     */
    public File getSignatureFile() {
        return this.signatureFile;
    }

    /**
     * @param signatureFile
     *            The signatureFile to set.
     * @throws IOException 
     */
    public void setSignatureFile(final File signatureFile) throws IOException {
        if(log.isDebugEnabled())
        	log.debug("Changing signatureFile from '" + this.signatureFile + 
        			"' to '" + signatureFile + "'");
        // The field is assigned before loadSignatures, because openSignatureStream reads it to
        // decide what to open.
        this.signatureFile = signatureFile;
       
        loadSignatures();
        
        // Once loading is done, the file becomes the only source for later reads.
        signatureBytes = null;
        
        if (signatureFile != null) {
        	// The absolute path goes into both the text and the tooltip, because the field is only
        	// 20 columns wide.
        	signatureFileNameField.setText(signatureFile.getAbsolutePath());
        	signatureFileNameField.setToolTipText(signatureFile.getAbsolutePath());
        	setSignatureFileNameVisible(true);
		}
        else {
        	signatureFileNameField.setText("");
        	signatureFileNameField.setToolTipText("");
        	setSignatureFileNameVisible(false);
        }
    }

    
    
    public void setSignatureStream(InputStream stream, String fileName) throws IOException {
		// The whole stream is buffered in memory, so that both parse attempts can read it from the
		// start. The stream itself is not closed here.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		IOUtils.copy(stream, bos);
		this.signatureBytes = bos.toByteArray();
		// the file takes precedence when reading, so it has to be cleared first
		this.signatureFile = null;
		this.loadSignatures();
		
        // The name is used only for display, because the data already sits in signatureBytes.
        if (fileName != null) {
        	signatureFileNameField.setText(fileName);
        	signatureFileNameField.setToolTipText(fileName);
        	setSignatureFileNameVisible(true);
		}
        else {
        	signatureFileNameField.setText("");
        	signatureFileNameField.setToolTipText("");
        	setSignatureFileNameVisible(false);
        }
    }

	









	/**
	 * Ustawia, czy lista może pozwalać na zaznaczenie wielu wpisów. 
	 * @param multipleSelectionAllowed 
	 */
	public void setMultipleSelectionAllowed (boolean multipleSelectionAllowed) {
	
		// Sets the list panel and also records the value, which is what onSelectAllChanged
		// restores when select-all is unchecked.
		signatureListPanel.setMultipleSelectionAllowed(multipleSelectionAllowed);
		this.multipleSelectionAllowed = multipleSelectionAllowed;
	}
	
	
	
	public boolean isMultipleSelectionAllowed() {
		// Reads the list panel rather than the field. While select-all has forced multiple
		// selection, this returns true even when the field still holds false.
		return signatureListPanel.isMultipleSelectionAllowed();
	}

	
	public void disableSelectAllCheckbox() {
		selectAllCheckBox.setEnabled(false);
	}
	
	
	/* Methods form SignatureSelectionHandler */
	
	@Override
	public void handle(List<SignatureInfo> selected) {
		
        // An empty list is accepted and clears everything, but null is rejected before any state
        // changes.
        if (selected == null) {
            throw new NullPointerException("Selectec signatures collecion must be not-null");
        }
        
        // Copies the elements, so the list panel's own list is not kept.
        this.selectedSignatures.clear();
        this.selectedSignatures.addAll(selected);

        // For example, with two signatures selected the certificate becomes null. The subject,
        // serial and time fields are then emptied and the button is disabled.
        if (selected.size() == 1) {
        	this.selectedCertificate = selected.get(0).getCertificate();
        }
        else {
        	this.selectedCertificate = null;
        }
        
        
        /*
         *  Update signature and certificate info
         */
		String subject = "";
		// Subject and serial both come from the single selected signature's certificate, and stay
		// empty when there is none.
		if (null != this.selectedCertificate) {
			subject = CertificateStrings.getSubjectFriendlyName(this.selectedCertificate);
		}
		subjectField.setText(subject);
		subjectField.setToolTipText(subject);

		
		String serial = "";
		if (null != this.selectedCertificate) {
			serial = CertificateStrings.getSerialNumberString(this.selectedCertificate);
		}
		serialField.setText(serial);
		serialField.setToolTipText(serial);

		Date signingTime = null;
		// The signing time is shown only for a single selection, and even then it can be missing,
		// in which case the field is cleared.
		if (this.selectedSignatures.size() == 1) {
			signingTime = this.selectedSignatures.get(0).getSigningTime();
		}
		if (null == signingTime) {
			signingTimeField.setText("");
			signingTimeField.setToolTipText("");
		}
		else {
			String time = dateFormat.format(signingTime);
			signingTimeField.setText(time);
			signingTimeField.setToolTipText(time);
		}

		
		// Enabling/disabling show certificate button
		showCertificateButton.setEnabled(this.selectedCertificate != null);
        
        
        // Listeners get a fresh copy of the selection, separate from the one kept in the panel.
        fireSignatureSelectionEvent(this, getSelectedSignatures());
        
	}
	
	/* Methods form SignatureSelectionHandler */
	
	
	private InputStream openSignatureStream() throws FileNotFoundException {
		// Each call opens a new stream positioned at the start, so both parse attempts in
		// loadSignatures read the full content. The file wins if both sources are set.
		if (signatureFile != null) {
			if(log.isDebugEnabled())
				log.debug("getting ResetSignatureStream from file (" + signatureFile + ")");
			
			return new FileInputStream(signatureFile);
		}
		else if (signatureBytes != null) {
			if(log.isDebugEnabled())
				log.debug("getting ResetSignatureStream from stream");
			return new ByteArrayInputStream(signatureBytes);
		}
		else {
			return null;
		}
	}
	

	private void loadSignatures() throws IOException {
		// parsowanie podpisu
		InputStream signatureStream = null;
		// Reset first, so that a failed XAdES attempt leaves null and triggers the fallback below.
		signatures = null;
		try {
			signatureStream = openSignatureStream();
			signatures = UniXAdESFactory.getInstance().getSignatures(signatureStream);
			if(log.isDebugEnabled())
				log.debug("Odczytano podpis XAdES (" + signatures + ")");
		} catch (org.w3c.dom.ls.LSException e) {
			log.warn("Błąd przy próbie odczytania podpisu jako XAdES", e);
		} catch (CodedException e) {
			log.warn("Błąd przy próbie odczytania podpisu jako XAdES", e);
		} finally {
			IOUtils.closeQuietly(signatureStream);
		}

		// The second parser is tried only when the first returned null. A non-null but empty XAdES
		// result is kept as it is.
		if(null == signatures){
			try {
				signatureStream = openSignatureStream();
				signatures = SignatureServiceFactory.getInstance().getSignatures(signatureStream);
				if(log.isDebugEnabled())
					log.debug("Odczytano podpis CAdES (" + signatures + ")");
			} catch (CodedException e) {
				log.warn("Błąd przy próbie odczytania podpisu jako CAdES", e);
			} finally {
				IOUtils.closeQuietly(signatureStream);
			}
		}
		// May pass null to the list panel when neither parser gave a result.
		signatureListPanel.setSignatures(signatures);
	}

    private void initComponents() {
        
    	// The panel passes itself as the handler, so selection changes in the list arrive in
    	// handle().
    	signatureListPanel = new SignatureListPanel(null, this);
    	
    	buttonPanel = new JPanel();
    	showCertificateButton = new JButton();
    	selectAllCheckBox = new JCheckBox();
    	
    	signatureInfoPanel = new JPanel();
    	
    	subjectLabel = new JLabel();
    	subjectField = new JTextField();

    	serialLabel = new JLabel();
    	serialField = new JTextField();
    	
    	signingTimeLabel = new JLabel();
    	signingTimeField= new JTextField();
    	
    	signatureFileNameLabel = new JLabel();
    	signatureFileNameField = new JTextField();

    	
        setLayout(new GridBagLayout());
        {
        	signatureListPanel.setBorder(BorderFactory.createEtchedBorder());
        	// Minimum and preferred size are both 500 by 150, which keeps the list from collapsing
        	// when the window is small.
        	signatureListPanel.setMinimumSize(new Dimension(500, 150));
        	signatureListPanel.setPreferredSize(new Dimension(500, 150));
        	final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        	gridBagConstraints.fill = GridBagConstraints.BOTH;
        	gridBagConstraints.weightx = 1.0D;
        	gridBagConstraints.weighty = 1.0D;
        	gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        	add(signatureListPanel, gridBagConstraints);
        }

        buttonPanel.setLayout(new GridBagLayout());
        // All labels are looked up in this bundle, and a missing key throws
        // MissingResourceException while the panel is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        {
        	showCertificateButton.setText(bundle.getString("Wyświetl certyfikat"));
        	showCertificateButton.addActionListener(new ActionListener() {
        		public void actionPerformed(final ActionEvent e) {
        			onShowCertificate(e);
        		}
        	});
        	final GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        	gridBagConstraints1.anchor = GridBagConstraints.WEST;
        	gridBagConstraints1.weightx = 1.0;
        	buttonPanel.add(showCertificateButton, gridBagConstraints1);
        	selectAllCheckBox.setText(bundle.getString("SignatureSelectionPanel.selectAllCheckBox.text"));
        	selectAllCheckBox.addActionListener(new ActionListener() {
        		public void actionPerformed(final ActionEvent e) {
        			onSelectAllChanged(e);
        		}
        	});
        	// The checkbox sits to the right of the certificate button, which takes all the spare
        	// width through weightx.
        	buttonPanel.add(selectAllCheckBox, new GridBagConstraints());
        }
        {
        	final GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        	gridBagConstraints2.gridx = 0;
        	gridBagConstraints2.gridy = 1;
        	gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        	gridBagConstraints2.weightx = 1.0D;
        	gridBagConstraints2.insets = new Insets(5, 0, 5, 0);
        	// Rows of the outer layout: the list on top, the buttons in row 1 and the information
        	// panel in row 2.
        	add(buttonPanel, gridBagConstraints2);
        }

        // Panel z informacjami o podpisie i certyfikacie
        signatureInfoPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Informacje o podpisie i certyfikacie podpisującego:")));
        // Rows inside this panel: file name in row 0, then subject, serial and signing time.
        signatureInfoPanel.setLayout(new GridBagLayout());
        {
        	subjectLabel.setFont(subjectLabel.getFont().deriveFont(subjectLabel.getFont().getStyle() | Font.BOLD));
        	subjectLabel.setText(bundle.getString("Podmiot"));
        	final GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        	gridBagConstraints3.gridx = 0;
        	gridBagConstraints3.gridy = 1;
        	gridBagConstraints3.anchor = GridBagConstraints.WEST;
        	gridBagConstraints3.insets = new Insets(0, 5, 0, 5);
        	signatureInfoPanel.add(subjectLabel, gridBagConstraints3);
        }
        {
        	subjectField.setColumns(20);
        	subjectField.setEditable(false);
        	subjectField.setFont(subjectField.getFont());
        	subjectField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        	final GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        	gridBagConstraints4.gridx = 1;
        	gridBagConstraints4.gridy = 1;
        	gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        	gridBagConstraints4.anchor = GridBagConstraints.WEST;
        	gridBagConstraints4.weightx = 1.0D;
        	gridBagConstraints4.insets = new Insets(0, 5, 0, 5);
        	signatureInfoPanel.add(subjectField, gridBagConstraints4);
        }
        {
        	serialLabel.setFont(serialLabel.getFont().deriveFont(serialLabel.getFont().getStyle() | Font.BOLD));
        	serialLabel.setText(bundle.getString("certPropSerial"));
        	final GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        	gridBagConstraints5.gridx = 0;
        	gridBagConstraints5.gridy = 2;
        	gridBagConstraints5.anchor = GridBagConstraints.WEST;
        	gridBagConstraints5.insets = new Insets(5, 5, 0, 5);
        	signatureInfoPanel.add(serialLabel, gridBagConstraints5);
        }
        {
        	serialField.setColumns(20);
        	serialField.setEditable(false);
        	serialField.setFont(serialField.getFont());
        	serialField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        	final GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        	gridBagConstraints6.gridx = 1;
        	gridBagConstraints6.gridy = 2;
        	gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        	gridBagConstraints6.anchor = GridBagConstraints.WEST;
        	gridBagConstraints6.weightx = 1.0D;
        	gridBagConstraints6.insets = new Insets(5, 5, 0, 5);
        	signatureInfoPanel.add(serialField, gridBagConstraints6);
        }
        {
        	signingTimeLabel.setFont(signingTimeLabel.getFont().deriveFont(signingTimeLabel.getFont().getStyle() | Font.BOLD));
        	signingTimeLabel.setText(bundle.getString("Czas podpisu"));
        	final GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        	gridBagConstraints7.gridx = 0;
        	gridBagConstraints7.gridy = 3;
        	gridBagConstraints7.anchor = GridBagConstraints.WEST;
        	gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
        	signatureInfoPanel.add(signingTimeLabel, gridBagConstraints7);
        }
        {
        	signingTimeField.setColumns(20);
        	signingTimeField.setEditable(false);
        	signingTimeField.setFont(signingTimeField.getFont());
        	signingTimeField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        	final GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        	gridBagConstraints8.gridx = 1;
        	gridBagConstraints8.gridy = 3;
        	gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        	gridBagConstraints8.anchor = GridBagConstraints.WEST;
        	gridBagConstraints8.weightx = 1.0D;
        	gridBagConstraints8.insets = new Insets(5, 5, 5, 5);
        	signatureInfoPanel.add(signingTimeField, gridBagConstraints8);
        }
        {
        	signatureFileNameLabel.setFont(signatureFileNameLabel.getFont().deriveFont(signatureFileNameLabel.getFont().getStyle() | Font.BOLD));
        	signatureFileNameLabel.setText(bundle.getString("SignatureSelectionPanel.labelSignatureFileName.text"));
        	final GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        	gridBagConstraints9.gridx = 0;
        	gridBagConstraints9.gridy = 0;
        	gridBagConstraints9.anchor = GridBagConstraints.WEST;
        	gridBagConstraints9.insets = new Insets(0, 5, 5, 5);
        	signatureInfoPanel.add(signatureFileNameLabel, gridBagConstraints9);
        }
        {
        	signatureFileNameField.setColumns(20);
        	signatureFileNameField.setEditable(false);
        	signatureFileNameField.setFont(signatureFileNameField.getFont());
        	signatureFileNameField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        	final GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        	gridBagConstraints10.gridx = 1;
        	gridBagConstraints10.gridy = 0;
        	gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        	gridBagConstraints10.anchor = GridBagConstraints.WEST;
        	gridBagConstraints10.weightx = 1.0D;
        	gridBagConstraints10.insets = new Insets(0, 5, 5, 5);
        	signatureInfoPanel.add(signatureFileNameField, gridBagConstraints10);
        }
        final GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 2;
        gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.weightx = 1.0D;
        gridBagConstraints11.insets = new Insets(5, 0, 0, 0);
        add(signatureInfoPanel, gridBagConstraints11);
    }

    
    
    private void onShowCertificate(ActionEvent e) {
        // The dialog constructor is chosen by the type of the root window, so the dialog gets that
        // window as its owner when there is one.
        Component parent = SwingUtilities.getRoot(this);
        CertificateDialog dialog = null;
        
    	try {
        	if (parent instanceof JDialog) {
        		dialog = new CertificateDialog((JDialog) parent, getSelectedCertificate());
        	} else if (parent instanceof JFrame) {
        		dialog = new CertificateDialog((JFrame) parent, getSelectedCertificate());
        	} else {
        		dialog = new CertificateDialog(getSelectedCertificate());
        	}
			dialog.setModal(true);
	        dialog.setVisible(true);
	        DialogUtils.centerOnParent(parent, dialog);
		} catch (CertificateException ex) {
			log.error("Nie można wyświetlić certyfikatu", ex);
		}
    }
    
    
    private void onSelectAllChanged(ActionEvent e) {
    	// Checking the box forces multiple selection if needed, selects every signature and locks
    	// the list. For example, in single mode the list is switched to multiple, all rows are
    	// selected and the list is disabled.
    	if (selectAllCheckBox.isSelected()) {
    		if (!multipleSelectionAllowed) {
    			signatureListPanel.setMultipleSelectionAllowed(true);
    		}
			signatureListPanel.selectAllSignatures();
			signatureListPanel.setEnabled(false);
		}
		else {
			// Unchecking unlocks the list and goes back to the first signature. It switches back
			// to single selection only when single selection was the remembered mode.
			signatureListPanel.setEnabled(true);
			signatureListPanel.selectFirstSignature();
			if (!multipleSelectionAllowed) {
				signatureListPanel.setMultipleSelectionAllowed(false);
			}
		}
    }


	public boolean isSignatureFileNameVisible() {
		return signatureFileNameField.isVisible();
	}
	
	
	public void setSignatureFileNameVisible(boolean visible) {
		// The field and its label are always shown or hidden together.
		signatureFileNameField.setVisible(visible);
		signatureFileNameLabel.setVisible(visible);
	}
	
	
	/**
	 * Button that activates the dialog to browser certificate details
	 */
	private JButton showCertificateButton;
	
	
	/**
	 * Checkbox that selects all signatures and
	 * activates/deactivates signatures selection panel
	 */
	private JCheckBox selectAllCheckBox;

	
	
    /**
     * The signature's list panel
     */
	private SignatureListPanel signatureListPanel;

	

    // Label - podmiot|numer seryjny|czas podpisu
    private JLabel subjectLabel;
    private JTextField subjectField;

    private JLabel serialLabel;
    private JTextField serialField;
    

    private JLabel signingTimeLabel;
    private JTextField signingTimeField;
    
    private JPanel signatureInfoPanel;
    private JPanel buttonPanel;

	private JTextField signatureFileNameField;
	
	private JLabel signatureFileNameLabel;


	public void addSignatureSelectionListener(SignatureSelectionListener l) {
		// The same listener added twice is still notified only once, because the set ignores
		// duplicates.
		signatureSelectionListeners.add(l);
	}
	
	public void removeSignatureSelectionListener(SignatureSelectionListener l) {
		signatureSelectionListeners.remove(l);
	}
	
	/**
	 * Wysyła wszystkim zainteresowanym zdarzenie zmiany zaznaczenia.
	 * @param source
	 * @param newSignatures
	 */
	protected void fireSignatureSelectionEvent(Object source, List<SignatureInfo> newSignatures) {
		
		// tworzenie obiektu implementującego zdarzenie
		SignatureSelectionEvent sse = new SignatureSelectionEvent(this, newSignatures);
		
		log.debug("Odpalono zdarzenie SignatureSelectionEvent; newSignatureInfo: " + newSignatures);
		
		// i wysyłanie zdarzenia do wszystkich zainteresowanych
		Iterator<SignatureSelectionListener> iterator = signatureSelectionListeners.iterator();
		// The set's iterator is fail-fast, so a listener that adds or removes listeners during
		// notification causes a ConcurrentModificationException.
		while (iterator.hasNext()) {
			SignatureSelectionListener sel = iterator.next();
			sel.signatureSelectionActionPerformed(sse);
		}
	}

}
