/*
 * A dialog that wraps a SignatureReferencePanel in which the user picks references to the signed
 * data of one signature. The panel reports each selection change to referenceSelectionListener,
 * which mirrors it into selectedReferences and enables Select only for a non-empty selection.
 * Select does not close the dialog: it records APPROVE_OPTION and forwards the click to every
 * registered ActionListener, which can then call getSelectedSignedDataReferences. Close records
 * CLOSE_OPTION and queues a window-closing event, and Escape raises the same kind of event. The
 * references are exposed only while the recorded option is APPROVE_OPTION.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dimension;
import java.awt.EventQueue;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.CodedException;

/**
 * Dialog do wyboru referencji do danych w podpisie.
 */
public class SignedDataReferenceSelectionDialog extends JDialog
{
    /**
     * The two values selectedOption can hold.
     */
    public static final int APPROVE_OPTION = 0;
    public static final int CLOSE_OPTION = 1;
    protected final Logger log = LoggerFactory.getLogger(SignedDataReferenceSelectionDialog.class);
    protected final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    protected final EventListenerList listenerList = new EventListenerList();
    /**
     * Owned by the dialog and overwritten on every selection change.
     */
    protected final List<SignedDataReference> selectedReferences = new ArrayList<SignedDataReference>();
    /**
     * A read-only view over selectedReferences, not a copy, so holders of it see later selection
     * changes but cannot modify the list.
     */
    protected final List<SignedDataReference> unmodifiableSelectedReferences = Collections.unmodifiableList(selectedReferences);
    /**
     * Built as a field initializer, before initComponents assigns selectButton. It reads
     * selectButton only when called, which happens after the constructor registers it, so the
     * button exists by then.
     */
    protected final SignedDataReferenceSelectionListener referenceSelectionListener = new SignedDataReferenceSelectionListener()
    {
        public void referenceSelected(List<SignedDataReference> references)
        {
            // An empty report disables Select and clears the list. A non-empty one replaces the
            // contents, e.g. from [A, B] to [C] leaves just [C].
            if (references.size() == 0) {
                selectButton.setEnabled(false);
                selectedReferences.clear();
            } else {
                selectedReferences.clear();
                selectedReferences.addAll(references);
                selectButton.setEnabled(true);
            }
        }

    };
    /**
     * Starts as CLOSE_OPTION, so a dialog closed without ever pressing Select reports no
     * references.
     */
    protected int selectedOption = CLOSE_OPTION;
    /** Creates new form SignedDataReferenceSelectionDialog */
    public SignedDataReferenceSelectionDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
        // Registered only after initComponents, because referencePanel is created there.
        referencePanel.addSignedDataReferenceSelectionListener(referenceSelectionListener);
        // Escape only raises a closing event and leaves selectedOption as it is.
        WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(this);
    }

    /**
     * Za pomocą flagi można kontrolować liczbę możliwych do wybrania referencji
     * @param multiSelectionEnabled
     */
    public void setMultiSelectionEnabled(boolean multiSelectionEnabled)
    {
        referencePanel.setMultiSelectionEnabled(multiSelectionEnabled);
    }

    public boolean isMultiSelectionEnabled()
    {
        return referencePanel.isMultiSelectionEnabled();
    }

    public void setSignatureInfo(SignatureInfo signatureInfo)
    {
       referencePanel.setSignatureInfo(signatureInfo);
    }

    public void setSignatureFile(File signatureFile, String signatureXAdESFilePrefix) throws IOException, CodedException
    {
        referencePanel.setSignatureFile(signatureFile, signatureXAdESFilePrefix);
    }
    
    public List<SignedDataReference> getSelectedSignedDataReferences()
    {
        // Example: press Select, then Close; the option becomes CLOSE_OPTION and an empty
        // immutable list is returned. After Select alone the live read-only view is returned.
        if (selectedOption == APPROVE_OPTION)
            return unmodifiableSelectedReferences;
        else
            return Collections.emptyList();
    }

    /**
     * Listeners are stored under the ActionListener key of the EventListenerList; adding the same
     * listener twice makes it run twice per click.
     */
    public void addSignedDataSelectionListener(ActionListener actionListener)
    {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeSignedDataSelectionListener(ActionListener actionListener)
    {
        listenerList.remove(ActionListener.class, actionListener);
    }

    private void initComponents()
    {
        referencePanel = new SignatureReferencePanel();
        selectButton = new JButton();
        closeButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N
        getContentPane().setLayout(new GridBagLayout());

        // Single selection by default until setMultiSelectionEnabled is called.
        referencePanel.setMultiSelectionEnabled(false);
        referencePanel.setName("signedFileSelectionPanel1"); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(referencePanel, gridBagConstraints);

        selectButton.setText(messages.getString("SignedDataReferenceSelectionDialog.selectButton.text")); // NOI18N
        // Disabled until the selection listener reports at least one reference.
        selectButton.setEnabled(false);
        selectButton.setMaximumSize(new Dimension(125, 23));
        selectButton.setMinimumSize(new Dimension(75, 23));
        selectButton.setName("selectButton"); // NOI18N
        selectButton.setPreferredSize(new Dimension(75, 23));
        selectButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onSelectClicked(evt);
            }
        });
        // Select takes column 0 anchored west and Close column 1 anchored east, each with half the
        // extra width; the reference panel above spans both columns.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(selectButton, gridBagConstraints);

        closeButton.setText(messages.getString("SignedDataReferenceSelectionDialog.closeButton.text")); // NOI18N
        closeButton.setMaximumSize(new Dimension(125, 23));
        closeButton.setMinimumSize(new Dimension(75, 23));
        closeButton.setName("closeButton"); // NOI18N
        closeButton.setPreferredSize(new Dimension(75, 23));
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onCloseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(closeButton, gridBagConstraints);

        pack();
    }

    private void onCloseClicked(ActionEvent evt)
    {
        selectedOption = CLOSE_OPTION;
        // The closing event is queued instead of disposing directly, so window listeners and
        // DISPOSE_ON_CLOSE run after this handler returns, just as for the close box.
        this.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void onSelectClicked(ActionEvent evt)
    {
        selectedOption = APPROVE_OPTION;
        // getListeners returns an array snapshot, so listeners may add or remove themselves during
        // the loop. Each listener receives the button's event, whose source is the button, not the
        // dialog.
        ActionListener[] approveListeners = listenerList.getListeners(ActionListener.class);
        for (ActionListener listener : approveListeners)
            listener.actionPerformed(evt);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Manual test showing an empty dialog under a throwaway frame; no signature is set, so the
        // panel has nothing to list, and closing exits the JVM.
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                SignedDataReferenceSelectionDialog dialog = new SignedDataReferenceSelectionDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter()
                {
                    public void windowClosing(java.awt.event.WindowEvent e)
                    {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Created in initComponents before any listener or setter can use them.
     */
    private JButton closeButton;
    private JButton selectButton;

    private SignatureReferencePanel referencePanel;

}
