/*
 * Shows a signature read from an InputStream in a SignatureDetailsPanel, placed in a fixed 450 by
 * 500 content panel above an OK button, inside a modal dialog. The short constructors pass -1 on
 * to the three-argument constructors for a Frame or Dialog owner. Those build the layout first,
 * then create the panel, and turn a read failure into IllegalArgumentException. The public setters
 * forward to signaturePanel, so they work only on an instance whose construction succeeded. main
 * opens a sample signature on its own and exits the JVM once the dialog closes.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.exception.CodedException;

public class SignatureDialog extends JDialog {

	static {
    	// Keeps a log4j.configuration value given on the command line and sets the default only
    	// when none is present.
    	if ( System.getProperty("log4j.configuration",null) == null )
    		System.setProperty("log4j.configuration", "log4j.properties");
    }
	
    private static final Logger logger = LoggerFactory.getLogger(SignatureDialog.class);

    private JButton okButton;
    private JPanel contentPanel;
    private SignatureDetailsPanel signaturePanel;
    
    public SignatureDialog(InputStream signature) {
        // The null parent is cast to Frame to select the Frame-owner constructor, because a bare
        // null would also match the Dialog overload and the call would be ambiguous.
        this((Frame) null, signature, -1);
    }
    /**
     * @deprecated Please use 
     * {@link #SignatureDialog(InputStream signature)}
     */
    @Deprecated
    public SignatureDialog(InputStream signature, int signatureType) {
        this((Frame) null, signature, signatureType);
    }
    public SignatureDialog(Frame parent, InputStream signature) {
    	this(parent, signature, -1);
    }
    /**
     * @deprecated Please use 
     * {@link #SignatureDialog(Frame parent, InputStream signature)}
     */
    @Deprecated
    public SignatureDialog(Frame parent, InputStream signature, int signatureType) {
        // The true argument makes the dialog modal, so setVisible(true) blocks the caller until
        // the dialog closes.
        super(parent, true);
        initComponents();
        try {
			// If reading the stream fails, the error is logged and thrown on as
			// IllegalArgumentException, as in the Dialog-parent constructor.
			signaturePanel = new SignatureDetailsPanel(signature);
			// contentPanel uses BorderLayout, so add without a constraint puts the panel in
			// CENTER, where it fills the fixed-size area.
			contentPanel.add(signaturePanel);
		} catch (IOException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		} catch (CodedException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		}
        
        // Escape is wired with the dispose helper here, while the Dialog-owner constructor below
        // uses the window-closing helper.
        WindowUtils.installDisposeWindowOnEscapeKeyAction(getRootPane(), this);
        pack();
    }
    
	public SignatureDialog(Dialog parent, InputStream signature) {
	    this(parent, signature, -1);
	}
    /**
     * @deprecated Please use 
     * {@link #SignatureDialog(Dialog parent, InputStream signature)}
     */
    @Deprecated
    public SignatureDialog(Dialog parent, InputStream signature, int signatureType) {
        super(parent, true);
        initComponents();
        try {
			// Must follow initComponents, because contentPanel is created there.
			signaturePanel = new SignatureDetailsPanel(signature);
	        contentPanel.add(signaturePanel);
		} catch (IOException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		} catch (CodedException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		}
        WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(getRootPane(), this);
        pack();
    }

    public void setVerifyIntegrityButtonVisible(boolean b) {
		signaturePanel.setVerifyIntegrityButtonVisible(b);
	}
    
    private void initComponents() {

        okButton = new JButton();
        contentPanel = new JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        setTitle(bundle.getString("signedData"));
        getContentPane().setLayout(new GridBagLayout());


        contentPanel.setMinimumSize(new Dimension(450, 500));
        contentPanel.setPreferredSize(new Dimension(450, 500));
        contentPanel.setLayout(new BorderLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // The content area takes all extra space; its bottom inset of 5 plus the button's top
        // inset of 5 make a 10-pixel gap, matching the outer insets of 10.
        c.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(contentPanel, c);

        okButton.setText(bundle.getString("OK"));
        okButton.setMaximumSize(new Dimension(100, 23));
        okButton.setMinimumSize(new Dimension(75, 23));
        okButton.setPreferredSize(new Dimension(75, 23));
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                onOk(evt);
            }
        });

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        // weightx 1.0 spreads the button's cell across the full width, so EAST anchoring puts the
        // button at the right edge.
        c.weightx = 1.0;
        c.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(okButton, c);

        // This first pack sizes the window before the signature panel exists; the constructors
        // pack again after adding it.
        pack();
        
    }

    private void onOk(ActionEvent evt) {
        WindowUtils.fireWindowClosingEvent(this);
    }
    
    public void setSignedDocumentFileName(String fileName){
		signaturePanel.setSignedDocumentFileName(fileName);
	}
    
    public static void main(String... args) {
    	try {
    	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        	// Providers are inserted at preference positions 2, 3 and 4 in that order, and each
        	// insertion shifts the existing providers down.
        	Security.insertProviderAt(new be.brarivex.cryptoapi.provider.CryptoAPIProvider(), 2);
    		Security.insertProviderAt(new IAIK(), 3);
    		Security.insertProviderAt(new XSecProvider(), 4);
        	FileInputStream fin = new FileInputStream("src/test/java/pl/pelritec/procertum/unixades/test/data/GetContentTest/1/build.xml.xades");
        	SignatureDialog dialog = new SignatureDialog(fin);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after the modal dialog closes or after any exception, so the JVM ends here
			// whether or not the dialog opened.
			System.exit(0);
		}
    	
    	
    }
	public void setSignedDocument(byte[] in){
		signaturePanel.setSignedDocument(in);
	}
	
	public boolean isSignAndCertInfoTextAreaVisible(){
		return signaturePanel.isSignAndCertInfoTextAreaVisible();
	}
	
	public void setSignAndCertInfoTextAreaVisible(boolean b){
		signaturePanel.setSignAndCertInfoTextAreaVisible(b);
	}
	
    public void setSignedDocumentsDir(File signedDocumentsDir) {
        signaturePanel.setSignedDocumentsDir(signedDocumentsDir);
    }
	/**
	 * Forwards to the panel's setSigTypePades; like the other setters, it needs a signaturePanel
	 * that was built successfully.
	 */
	public void setSignatureTypePades(){
		signaturePanel.setSigTypePades();
	}
	
}
