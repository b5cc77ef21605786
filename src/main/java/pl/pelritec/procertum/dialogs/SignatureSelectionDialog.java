/*
 * A dialog that lists the signatures found in a file or stream through a SignatureSelectionPanel
 * and lets the user pick one or several. Every constructor builds the components, configures the
 * panel, binds Escape to dispose and packs. Select stays enabled only while the panel reports a
 * non-empty selection. Pressing Select copies the panel's selection into selectedSignatures and
 * disposes. Cancel, Escape and the close box dispose without setting it, so a cancelled dialog
 * returns null. For a modal dialog setVisible blocks until disposal, so the result can be read
 * right afterwards, as main does.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.comparators.WindowUtils;

/**
 * Okno dialogowe do wyboru podpisów z plików lub strumieni.
 */
public class SignatureSelectionDialog extends JDialog
{
    /**
     * Null until Select is pressed; null therefore means the user cancelled.
     */
    private List<SignatureInfo> selectedSignatures;

    /**
     * Creates a modeless dialog with no parent and no signatures loaded, so Select is disabled
     * until a selection event arrives.
     */
    public SignatureSelectionDialog()
    {
        initComponents();
        selectButton.setEnabled(false);
        WindowUtils.installDisposeWindowOnEscapeKeyAction(this.rootPane, this);
        pack();
    }

    /**
     * Tworzy <code>SignatureSelectionDialog</code> dla pliku z podpisami.
     * Dialog zezwala na wybór jednego podpisu z listy.
     * 
     * @param parent - okno nadrzędne.
     * @param signatureFile - plik zawierający podpisy.
     * @param modal - <code>true</code> dla modalnego okna dialogowego.
     * @throws IOException - gdy wystąpi błąd odczytu pliku z podpisami.
     */
    public SignatureSelectionDialog(Frame parent, File signatureFile, boolean modal) throws IOException
    {
        // Single selection only.
        this(parent, signatureFile, modal, false);
    }

    /**
     * Tworzy <code>SignatureSelectionDialog</code> dla pliku z podpisami.
     * 
     * @param parent - okno nadrzędne.
     * @param signatureFile - plik zawierający podpisy.
     * @param modal - <code>true</code> dla modalnego okna dialogowego.
     * @param multiSelection - <code>true</code> dla możliwości wyboru więcej niż jednego podpisu z listy.
     * @throws IOException - gdy wystąpi błąd odczytu pliku z podpisami.
     */
    public SignatureSelectionDialog(Frame parent, File signatureFile, boolean modal, boolean multiSelection) throws IOException
    {
        // Before initComponents, the superclass constructor attaches the parent and modality.
        super(parent, modal);
        
        initComponents();        
        signatureSelectionPanel.setMultipleSelectionAllowed(multiSelection);
        signatureSelectionPanel.setSignatureFile(signatureFile);
        
        // initComponents leaves Select enabled. It is disabled here only when nothing is selected
        // after loading, so a selection the panel already made keeps it usable.
        if (signatureSelectionPanel.getSelectedSignatures().size() == 0)
            selectButton.setEnabled(false);
        
        // Escape disposes directly, which leaves selectedSignatures null, the same result as
        // Cancel.
        WindowUtils.installDisposeWindowOnEscapeKeyAction(this.rootPane, this);
        pack();
    }

    /**
     * Tworzy <code>SignatureSelectionDialog</code> dla strumienia z podpisami.
     * 
     * @param parent - okno nadrzędne.
     * @param signatureStream - strumień zawierający podpisy.
     * @param signatureStreamName - nazwa strumienia.
     * @param modal - <code>true</code> dla modalnego okna dialogowego.
     * @param multiSelection - <code>true</code> dla możliwości wyboru więcej niż jednego podpisu z listy.
     * @throws IOException - gdy wystąpi błąd odczytu strumienia z podpisami.
     */
    public SignatureSelectionDialog(Frame parent, InputStream signatureStream, String signatureStreamName, boolean modal, boolean multiSelection) throws IOException
    {
        super(parent, modal);
        
        initComponents();        
        signatureSelectionPanel.setMultipleSelectionAllowed(multiSelection);
        signatureSelectionPanel.setSignatureStream(signatureStream, signatureStreamName);
        
        if (signatureSelectionPanel.getSelectedSignatures().size() == 0)
            selectButton.setEnabled(false);
        
        WindowUtils.installDisposeWindowOnEscapeKeyAction(this.rootPane, this);
        pack();
    }

    /**
     * @return podpisy wybrane przez użytkownika
     */
    public List<SignatureInfo> getSelectedSignatures()
    {
        // Returns null after a cancel; otherwise the list the panel returned at the moment Select
        // was pressed.
        return selectedSignatures;
    }

    public void disableSelectAllCheckbox()
    {
        signatureSelectionPanel.disableSelectAllCheckbox();
    }

    private void initComponents() 
    {
        buttonPanel = new JPanel();
        selectButton = new JButton();
        cancelButton = new JButton();
        signatureSelectionPanel = new SignatureSelectionPanel();

        // The close box disposes just like Cancel, so it also leaves the result null.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

        // The bundle keys are Polish phrases used as keys; a missing key throws
        // MissingResourceException.
        setTitle(messages.getString("Wybierz podpis"));

        getContentPane().setLayout(new GridBagLayout());

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        selectButton.setText(messages.getString("Wybierz"));
        selectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                onSelectClicked(evt);
            }
        });

        buttonPanel.add(selectButton);

        cancelButton.setText(messages.getString("Anuluj"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                onCancelClicked(evt);
            }
        });

        buttonPanel.add(cancelButton);

        // The button row sits under the list in row 1 and stretches horizontally, and its
        // right-aligned FlowLayout keeps both buttons at the right edge.
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(buttonPanel, gridBagConstraints);

        // Registered here, before any constructor loads signatures into the panel, so every later
        // selection change updates the Select button.
        signatureSelectionPanel.addSignatureSelectionListener(new SignatureSelectionListener() {
            public void signatureSelectionActionPerformed(SignatureSelectionEvent evt)
            {
                onSignatureSelectionChanged(evt);
            }
        });

        // The selection panel takes the default cell (0,0) and all extra space in both directions.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(signatureSelectionPanel, gridBagConstraints);

        pack();
    }

    private void onSelectClicked(ActionEvent evt)
    {
        // The panel's selection is read at click time, so later changes in the panel no longer
        // matter once the dialog is disposed.
        selectedSignatures = signatureSelectionPanel.getSelectedSignatures();
        dispose();
    }

    private void onCancelClicked(ActionEvent evt)
    {
        dispose();
    }

    /**
     * Example: unchecking the last selected signature gives size 0 and disables Select; checking
     * any one again re-enables it.
     */
    private void onSignatureSelectionChanged(SignatureSelectionEvent evt)
    {
        if (evt.getSelectedSignaturesInfos().size() == 0)
            selectButton.setEnabled(false);
        else
            selectButton.setEnabled(true);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Manual test: it registers two providers, opens a test file in a modal, multi-selection
        // dialog with the file name shown, and prints the chosen IDs or a cancellation message.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run()
            {
                Security.insertProviderAt(new IAIK(), 2);
                Security.insertProviderAt(new XSecProvider(), 3);
                try
                {
                    SignatureSelectionDialog signatureSelectionForm = new SignatureSelectionDialog(null, new File("./src/test/resources/pl/pelritec/procertum/dialogs/test/data/SignatureSelectionDialogTest/piec.podpisow.xades.wewn\u0119tzny.xades"), true, true);
                    signatureSelectionForm.setSignatureFileNameVisible(true);
                    // Only the close box raises windowClosing and exits here; Select and Cancel
                    // just dispose, so control returns below and the result is printed.
                    signatureSelectionForm.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e)
                        {
                            System.exit(0);
                        }
                    });
                    // Blocks because the dialog is modal, and returns once it has been disposed.
                    signatureSelectionForm.setVisible(true);
                    List<SignatureInfo> selectedSignatures = signatureSelectionForm.getSelectedSignatures();
                    if (selectedSignatures != null) {
                        for (SignatureInfo signature2 : selectedSignatures) {
                            System.out.println("Selected signature: "+signature2.getId());
                        }
                    } else {
                        System.out.println("U\u017cytkownik anulowa\u0142");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * These fields are assigned in initComponents, which each constructor calls first, so they are
     * non-null for every method after construction.
     */
    private JButton            cancelButton;

    private JButton             selectButton;
    private JPanel              buttonPanel;
    private SignatureSelectionPanel signatureSelectionPanel;

    /**
     * Forwards to the panel.
     */
    public boolean isSignatureFileNameVisible()
    {
        return signatureSelectionPanel.isSignatureFileNameVisible();
    }

    public void setSignatureFileNameVisible(boolean signatureFileNameVisible)
    {
        signatureSelectionPanel.setSignatureFileNameVisible(signatureFileNameVisible);
    }

    /**
     * Metoda ustawia, czy dozwolony jest wybór więcej niż jednego podpisu z listy.
     * @param multipleSelectionAllowed
     */
    public void setMultipleSelectionAllowed(boolean multipleSelectionAllowed)
    {
        signatureSelectionPanel.setMultipleSelectionAllowed(multipleSelectionAllowed);
    }
    
    public boolean isMultipleSelectionAllowed()
    {
        return signatureSelectionPanel.isMultipleSelectionAllowed();
    }
}
