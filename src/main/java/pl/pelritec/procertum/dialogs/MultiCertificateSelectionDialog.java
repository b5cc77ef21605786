/*
 * Presents MultiCertificateSelectionPanel in a dialog that also serves as the listener for the
 * panel's buttons. The constructor creates the panel in initComponents and only then registers the
 * dialog on the approve and cancel buttons, so every setter and getter here works from
 * construction on. The panel keeps the tab visibility, the LDAP server list and the purpose
 * filters; this class stores nothing besides the panel reference. actionPerformed identifies the
 * pressed button by its component name before closing. main is a standalone demo that adds LDAP
 * servers and prints how many certificates were chosen.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel.LdapServerConfiguration;
import pl.pelritec.procertum.entry.CertificateEntry;

/**
 * Modal wrapper around MultiCertificateSelectionPanel. Approve and cancel both just close the window;
 * getSelectedCertificates() tells the outcomes apart afterwards. The setters only forward to the
 * panel, so call them before setVisible(true), which blocks while the dialog is modal.
 */
public class MultiCertificateSelectionDialog extends JDialog implements ActionListener {
    
	private MultiCertificateSelectionPanel selectionPanel;


    public MultiCertificateSelectionDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        
        // Must follow initComponents, because selectionPanel is null until it runs.
        selectionPanel.addApproveButtonActionListener(this);
        selectionPanel.addCancelButtonActionListener(this);
    }
    
    public void setSystemCertificateTabVisible(boolean systemCertificateTabVisible) {
    	selectionPanel.setSystemCertificateTabVisible(systemCertificateTabVisible);
    }
    public void setShowOnlyQualifiedCheckBoxVisible(boolean showOnlyQualifiedCheckBoxVisible) {
    	selectionPanel.setShowOnlyQualifiedCheckBoxVisible(showOnlyQualifiedCheckBoxVisible);
    }
    public void setLDAPCertificateTabVisible(boolean ldapCertificateTabVisible) {
    	selectionPanel.setLDAPCertificateTabVisible(ldapCertificateTabVisible);
    }
    public void setLDAPConfigurations(Collection<LdapServerConfiguration> ldapCongigurations) {
    	selectionPanel.setLDAPConfigurations(ldapCongigurations);
    }    
    public void setFileCertificateTabVisible(boolean fileCertificateTabVisible) {
    	selectionPanel.setFileCertificateTabVisible(fileCertificateTabVisible);
    }
    public void removeLDAPConfiguration(LdapServerConfiguration ldapConfiguration) {
    	selectionPanel.removeLDAPConfiguration(ldapConfiguration);
    }
    
    public boolean isSystemCertificateTabVisible() {
    	return selectionPanel.isSystemCertificateTabVisible();
    }
    public boolean isShowOnlyQualifiedCheckBoxVisible() {
    	return selectionPanel.isShowOnlyQualifiedCheckBoxVisible();
    }
    public boolean isLDAPCertificateTabVisible() {
    	return selectionPanel.isLDAPCertificateTabVisible();
    }
    public boolean isFileCertificateTabVisible() {
    	return selectionPanel.isFileCertificateTabVisible();
    }
    public void addLDAPConfiguration(LdapServerConfiguration ldapConfiguration) {
    	selectionPanel.addLDAPConfiguration(ldapConfiguration);
    }
    
    /**
     * Zwraca wybrane certyfikaty.
     * @return 
     * null - je¿eli u¿ytkownik anulowa³ wybór
     * {@literal Collection<CertificateEntry>} certyfikaty wybrane przez u¿ytkownika 
     */
	public Collection<CertificateEntry> getSelectedCertificates() {
        return selectionPanel.getSelectedCertificates();
	}
	
	public void setFilterCertificatesBySignPurpose(boolean filterCertificatesBySignPurpose) {
		selectionPanel.setFilterCertificatesBySignPurpose(filterCertificatesBySignPurpose);
	}
	public boolean isFilterCertificatesBySignPurpose() {
		return selectionPanel.isFilterCertificatesBySignPurpose();
	}
	public void setFilterCertificatesByEncryptPurpose(boolean filterCertificatesByEncryptPurpose) {
		selectionPanel.setFilterCertificatesByEncryptPurpose(filterCertificatesByEncryptPurpose);
	}
	public boolean isFilterCertificatesByEncryptPurpose() {
		return selectionPanel.isFilterCertificatesByEncryptPurpose();
	}

    private void initComponents() {
        selectionPanel = new MultiCertificateSelectionPanel();

        // DISPOSE_ON_CLOSE frees the window on a WINDOW_CLOSING event; main still reads the
        // selection after closing, through the panel object kept in selectionPanel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        setTitle(bundle.getString("MultiCertificateSelectionDialog.title"));
        setName("Form");
        
        selectionPanel.setName("lDAPCertificateSelectionPanel1");
        getContentPane().add(selectionPanel, BorderLayout.CENTER);

        // pack runs only here, so later setter calls that change the panel's content do not make
        // this class re-size the window.
        pack();
    }

    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
            	try {
            	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                	
                	MultiCertificateSelectionDialog dialog = new MultiCertificateSelectionDialog((JFrame)null, true);
                	// Window listeners receive WINDOW_CLOSING before JDialog applies its default
                	// close operation, so this exit runs whenever a closing event reaches the
                	// dialog.
                	dialog.addWindowListener(new WindowAdapter() {
                		public void windowClosing(WindowEvent e) {
                			System.exit(0);
                		}
                	});
                	
                	// Registers several directory entries on port 389, the standard LDAP port,
                	// before the dialog is shown, including entries with a null display name or a
                	// null base.
                	dialog.addLDAPConfiguration(new LdapServerConfiguration("Testowy Katalog", "192.168.165.206", 389, "dc=iam,dc=bot,dc=pl"));
					dialog.addLDAPConfiguration(new LdapServerConfiguration("QKatalog", "ldap.directory.example", 389, null));
					dialog.addLDAPConfiguration(new LdapServerConfiguration("QPWPW", "203.0.113.4", 389, "c=pl"));
					dialog.addLDAPConfiguration(new LdapServerConfiguration("PWPW", "203.0.113.16", 389, "c=pl"));
                	dialog.addLDAPConfiguration(new LdapServerConfiguration(null, "203.0.113.229", 389, null));
                	dialog.addLDAPConfiguration(new LdapServerConfiguration(null, "192.168.128.14", 389, "O=EXAMPLE"));

                	dialog.setLocationRelativeTo(null);

                	// These settings are applied before setVisible(true), which blocks until the
                	// modal dialog is closed.
                	dialog.setShowOnlyQualifiedCheckBoxVisible(false);
                	dialog.setFileCertificateTabVisible(true);
                	
                	dialog.setVisible(true);

                	// Calls getSelectedCertificates twice; a non-null result prints its count, for
                	// example "Wybrano: 2" for two chosen certificates, and a null result prints
                	// "Pusto...".
                	if (null != dialog.getSelectedCertificates())
                		System.out.println("Wybrano: "+dialog.getSelectedCertificates().size());
                	else
                		System.out.println("Pusto...");                	
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
                
            }
        });
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only JButton sources are handled; any other source, or a button whose name matches
		// neither of the two below, leaves the dialog open.
		if (e.getSource() instanceof JButton) {
			final JButton jButton = (JButton) e.getSource();
			
			// Names are compared as constant.equals(name), so a button with a null name fails both
			// tests without throwing.
			if ("APPROVE_BUTTON".equals(jButton.getName())) {
				WindowUtils.fireWindowClosingEvent(MultiCertificateSelectionDialog.this);
			} else if ("CANCEL_BUTTON".equals(jButton.getName())) {
				WindowUtils.fireWindowClosingEvent(MultiCertificateSelectionDialog.this);	
			}
		}
	}
    
}
