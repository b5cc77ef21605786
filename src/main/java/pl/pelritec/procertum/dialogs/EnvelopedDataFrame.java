/*
 * Same encrypted-data view as EnvelopedDataDialog, but as a top-level frame, with an
 * EnvelopedDataPanel filling row 0 and an OK button in row 1. The file constructor chains to the
 * no-argument one, which builds the panel, and only then passes the file on. Closing the frame
 * ends the JVM.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

import pl.pelritec.comparators.WindowUtils;

public class EnvelopedDataFrame extends JFrame {

	private JButton okButton;
	private EnvelopedDataPanel envelopedDataPanel;

	public EnvelopedDataFrame() {
		initComponents();
        WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(getRootPane(), this);
		// okButton exists only once initComponents has run; Enter then activates it.
		getRootPane().setDefaultButton(okButton);
	}
	public EnvelopedDataFrame(File encryptedData) {
		this();
		setEncryptedData(encryptedData);
	}

	public void setEncryptedData(File encryptedData) {
		envelopedDataPanel.setEncryptedData(encryptedData);
	}
	
	public File getEncryptedData() {
		return envelopedDataPanel.getEncryptedData();
	}

	private void initComponents() {

		envelopedDataPanel = new EnvelopedDataPanel();
		okButton = new JButton();

		// EXIT_ON_CLOSE makes a WINDOW_CLOSING event on this frame call System.exit, so closing it
		// ends the whole application rather than just disposing a window as EnvelopedDataDialog
		// does.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(bundle.getString("EnvelopedDataDialog.title"));
		getContentPane().setLayout(new GridBagLayout());


		envelopedDataPanel.setMinimumSize(new Dimension(400, 450));
		envelopedDataPanel.setPreferredSize(new Dimension(400, 450));

        // The panel is added first with the default RELATIVE grid positions, so it lands in cell
        // (0,0) and takes all extra space; the button is placed below it at (0,1).
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(envelopedDataPanel, c);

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
        // weightx 1.0 lets the button's cell span the full width, and EAST anchoring then keeps
        // the 75-pixel button at the right edge.
        c.weightx = 1.0;
        c.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(okButton, c);

		pack();
	}

	private void onOk(ActionEvent evt) {
        WindowUtils.fireWindowClosingEvent(this);
	}

	public static void main(String[] args) {
	    EventQueue.invokeLater(new Runnable() {
	        public void run() {
	            try {
	    		    // Same provider order as the dialog launcher, slot 2 then 3; no System.exit is
	    		    // needed here because EXIT_ON_CLOSE ends the JVM when the frame closes.
	    		    Security.insertProviderAt(new IAIK(), 2);
	    			Security.insertProviderAt(new XSecProvider(), 3);
	    		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

	    		    File file = new File("D:\\Prj\\API\\_API\\test\\src\\pl\\pelritec\\procertum\\unixmlenc\\test\\resources\\jpg_RSA_C_1024AES_128.xml");
	    		    EnvelopedDataFrame frame = new EnvelopedDataFrame(file);
	    		    frame.setLocationRelativeTo(null);
	                frame.setVisible(true);
	            } catch ( Exception e ) {
	            	e.printStackTrace();
	            }
	        }
	    });
	}
}
