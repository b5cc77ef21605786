/*
 * Shows an encrypted-data file in an EnvelopedDataPanel above a single OK button, in a dialog
 * owned by a Frame or a Dialog. Each owner type has a two-argument constructor that builds the
 * window and wires Escape and Enter. A three-argument constructor chains to it and then passes the
 * file to the panel. The panel holds the file, so setEncryptedData and getEncryptedData only
 * forward to it. main is a standalone launcher that registers security providers and opens the
 * dialog on the event thread.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.WindowUtils;

public class EnvelopedDataDialog extends JDialog {

    static {
        // Runs once when the class loads, before the logger below is created, and overwrites any
        // log4j.configuration value already set.
        System.setProperty("log4j.configuration", "log4j.properties");
    }

    private static final Logger logger = LoggerFactory.getLogger(EnvelopedDataDialog.class);

    private JButton okButton;
    private EnvelopedDataPanel envelopedDataPanel;

    public EnvelopedDataDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(getRootPane(), this);
        // Needs initComponents to have run, because okButton is null before it; Enter then
        // triggers onOk whenever the focused component does not consume the key itself.
        getRootPane().setDefaultButton(okButton);
    }
    public EnvelopedDataDialog(Frame parent, boolean modal, File encryptedData) {
        this(parent, modal);
        // Called only after this(...) returns, since envelopedDataPanel is created in
        // initComponents and would be null before that.
        setEncryptedData(encryptedData);
    }
	public EnvelopedDataDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(getRootPane(), this);
        getRootPane().setDefaultButton(okButton);
    }
	public EnvelopedDataDialog(Dialog parent, boolean modal, File encryptedData) {
        this(parent, modal);
        setEncryptedData(encryptedData);
    }
	
	public void setEncryptedData(File encryptedData) {
		envelopedDataPanel.setEncryptedData(encryptedData);
	}
	
	public File getEncryptedData() {
		return envelopedDataPanel.getEncryptedData();
	}

    

    private void initComponents() {

        okButton = new JButton();
        envelopedDataPanel = new EnvelopedDataPanel();

        // With DISPOSE_ON_CLOSE, a WINDOW_CLOSING event disposes the dialog instead of only hiding
        // it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        setTitle(bundle.getString("EnvelopedDataDialog.title"));
        setName("Form");
        getContentPane().setLayout(new GridBagLayout());

        okButton.setText(bundle.getString("OK"));
        // GridBagLayout sizes the button from its preferred size, 75 by 23 pixels, and shrinks it
        // to the minimum only when space is short; this layout does not read the maximum size.
        okButton.setMaximumSize(new Dimension(100, 23));
        okButton.setMinimumSize(new Dimension(75, 23));
        okButton.setName("closeButton");
        okButton.setPreferredSize(new Dimension(75, 23));
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                onOk(evt);
            }
        });

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 10, 10, 10);
        getContentPane().add(okButton, c);


        envelopedDataPanel.setMinimumSize(new Dimension(400, 450));
        envelopedDataPanel.setName("envelopedDataPanel1"); // NOI18N
        envelopedDataPanel.setPreferredSize(new Dimension(400, 450));

        c = new GridBagConstraints();
        // When the dialog is resized, the panel takes all extra width and height, while the button
        // keeps its preferred size anchored to the right of its cell.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(10, 10, 10, 10);
        getContentPane().add(envelopedDataPanel, c);

        pack();
    }

		private void onOk(ActionEvent evt) {
			WindowUtils.fireWindowClosingEvent(this);
		}


	public static void main(String[] args) {
	    EventQueue.invokeLater(new Runnable() {
	        public void run() {

            try {

    		    // Positions are 1-based preference slots; inserting shifts the existing providers
    		    // down, and a provider that is already installed stays where it was.
    		    Security.insertProviderAt(new IAIK(), 2);
    			Security.insertProviderAt(new XSecProvider(), 3);

	            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

	            File file = new File("D:\\Prj\\API\\_API\\test\\src\\pl\\pelritec\\procertum\\unixmlenc\\test\\resources\\jpg_RSA_C_1024AES_128.xml");
	            EnvelopedDataDialog dialog = new EnvelopedDataDialog((Frame)null, true, file);
	            dialog.setLocationRelativeTo(null);
	            dialog.setVisible(true);
            } catch ( Exception e ) {
            	logger.error("", e);
            }

	        }
	    });
	}
}
