/*
 * Shows the signed-data references of one signature in a single table and reports the user's row
 * selection to registered listeners. The references come either from a SignatureInfo already in
 * memory or from a XAdES file, where the signature is found by its id. The constructor has to run
 * initComponents first, because tableModel and signatureTable are only created there. The
 * anonymous selection listener turns each settled table selection into a list of
 * SignedDataReference. fireReferenceSelected then passes that list to every
 * SignedDataReferenceSelectionListener kept in the panel's inherited listenerList.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Panel prezentujący informacje o referencjach sygnaturowania, zawartych w podpisie.
 * 
 */
public class SignatureReferencePanel extends javax.swing.JPanel {

    /**
     * Each panel instance gets its own logger field, but all of them log under this class's name.
     */
    private final Logger log = LoggerFactory.getLogger(SignatureReferencePanel.class);

    /**
     * Bridges the table's selection model to the panel's own reference-selection listeners, and is
     * registered once in the constructor.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {

        @Override
        public void valueChanged(ListSelectionEvent e) {

            // While a mouse drag is in progress the model reports adjusting events, so only the
            // final selection is turned into a list of references.
            if (false == e.getValueIsAdjusting()) {

                // The range spans every currently selected row. refs holds only the rows
                // in that range that are now selected.
                int firstIndex = signatureTable.getSelectionModel().getMinSelectionIndex();
                int lastIndex = signatureTable.getSelectionModel().getMaxSelectionIndex();

                // Keeps the loop ascending. When the selection is empty both indices are -1, so
                // the loop visits only -1, which is not selected, and an empty list is fired.
                if (firstIndex > lastIndex) {
                    int sw = firstIndex;
                    firstIndex = lastIndex;
                    lastIndex = sw;
                }

                List<SignedDataReference> refs = new ArrayList<SignedDataReference>();

                // For example, with rows 1 and 3 selected in multiple-interval mode, the loop runs
                // over 1 to 3, skips row 2 and collects two references.
                for (int index = firstIndex; index <= lastIndex; index++) {

                    // the range may also cover unselected rows between selected ones
                    if (!signatureTable.getSelectionModel().isSelectedIndex(index)) {
                        continue;
                    }
                    // The view row index goes straight to the model. That only matches because no
                    // row sorter or filter is installed here.
                    SignedDataReference selectedRef = tableModel.getSignedDataReferenceAt(index);
                    log.debug("Wybrano referencje: " + selectedRef.getId());
                    refs.add(selectedRef);
                }

                // Listeners are also called with an empty list when the selection has been
                // cleared.
                fireReferenceSelected(refs);
            }
        }
    };

    /** Creates new form SignatureReferencePanel */
    public SignatureReferencePanel() {
        // Creates tableModel and signatureTable, which every other call in the constructor depends
        // on.
        initComponents();
        // Starts the table in the no-signature state by the same path a null argument takes.
        setSignatureInfo(null);
        // The selection listener is added only after the initial reset, so that reset runs before
        // anyone is listening.
        signatureTable.getSelectionModel().addListSelectionListener(selectionListener);
    }

    /**
     * Ustawia informacje o sygnaturze, o referencjach której prezentowane będą w komponencie.
     * @param signature
     */
    public void setSignatureInfo(SignatureInfo signature) {
        log.debug("Ustawianie informacji o sygnaturze: " + (signature != null ? signature.getId() : "null"));

        // A null signature clears the table instead of failing.
        if (signature == null) {
            tableModel.setSignedDataReferences(null);
        } else {
            tableModel.setSignedDataReferences(signature.getSignedDataReferences());
        }

    }

    /**
     * Ustawia lok. sygnatury, której referencje mają być prezentowane.
     * @param f
     * @param signatureId
     * @throws IOException
     * @throws CodedException
     */
    public void setSignatureFile(File f, String signatureId) throws IOException, CodedException {

        // A null file clears the table, just as setSignatureInfo(null) does.
        if (f == null) {
            tableModel.setSignedDataReferences(null);
        } else {

            // Only the XADES branch reads the file. Any other detected format ends in an unchecked
            // IllegalArgumentException, which is not listed in the throws clause.
            SignatureUtils.SignatureFormat sigFormat = SignatureUtils.getSignatureFormat(f);
            switch (sigFormat) {
                case XADES:
                    FileInputStream is = null;
                    try {
                        is = new FileInputStream(f);
                        // The stream is closed as soon as parsing ends. The finally block closes
                        // it again in case parsing threw, and closeQuietly accepts both a repeated
                        // close and a null stream.
                        List<SignatureInfo> signatures = UniXAdESFactory.getInstance().getSignatures(is);
                        IOUtils.closeQuietly(is);
                        SignatureInfo signature = null;
                        // Takes the first signature whose id equals signatureId. A null
                        // signatureId never matches, so it ends in the IOException below.
                        for (SignatureInfo sig : signatures) {
                            if (sig.getId().equals(signatureId)) {
                                signature = sig;
                                break;
                            }
                        }
                        if (signature == null) {
                            throw new IOException("Nie odnaleziono sygnatury o identyfikatorze: " + signatureId);
                        }
                        // This overload also passes the file's short name to the model, next to
                        // the references.
                        tableModel.setSignedDataReferences(signature.getSignedDataReferences(), f.getName());
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                    break;
                case ETSI:
                    throw new IllegalArgumentException("Podpisy ETSI nie są obsługiwane");
                default:
                    throw new IllegalArgumentException("Przekazany plik nie jest prawidłowym plikiem podpisu");
            }
        }
    }

    private void initComponents() {

        tableModel = new SignedDataReferenceTableModel();

        jScrollPane = new javax.swing.JScrollPane();
        // The anonymous subclass overrides only the tooltip, so that hovering over a row shows the
        // first column's header together with that row's value.
        signatureTable = new JTable() {

            @Override
            public String getToolTipText(MouseEvent e) {

                int idx = rowAtPoint(e.getPoint());
                int rowCount = getRowCount();
                String txt = null;

                // rowAtPoint gives -1 below the last row. A null tooltip text suppresses the
                // tooltip, so empty space and a table without columns show nothing.
                if (idx > -1 && idx < rowCount && getColumnCount() > 0) {
                    txt = getColumnName(0) + ": " + getValueAt(idx, 0);
                }

                return txt;
            }
        };

        setLayout(new java.awt.GridBagLayout());


        signatureTable.setModel(tableModel);
        signatureTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        // Fixed row height of 19 pixels. Together with zero intercell spacing and hidden grid
        // lines, the table looks like a plain list.
        signatureTable.setRowHeight(19);
        signatureTable.setShowHorizontalLines(false);
        signatureTable.setShowVerticalLines(false);
        jScrollPane.setViewportView(signatureTable);
        // After setViewportView the table's parent is the viewport. Painting it in the table
        // colour makes the area below the last row match the rows.
        signatureTable.getParent().setBackground(
                javax.swing.UIManager.getColor("Table.background"));

        java.awt.GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        // The scroll pane is the only child and fills the whole panel in both directions.
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;

        add(jScrollPane, gridBagConstraints2);
    }

    /**
     * Switches only between single-row and multiple-interval selection, and the listener handles
     * both modes the same way.
     */
    public void setMultiSelectionEnabled(boolean enable) {
        if (enable) {
            signatureTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            signatureTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
    }

    /**
     * JTable starts in MULTIPLE_INTERVAL_SELECTION, so this returns true until
     * setMultiSelectionEnabled(false) is called. SINGLE_INTERVAL_SELECTION set from outside would
     * surface as an AssertionError.
     */
    public boolean isMultiSelectionEnabled() {
        int mode = signatureTable.getSelectionModel().getSelectionMode();
        if (mode == ListSelectionModel.SINGLE_SELECTION) {
            return false;
        } else if (mode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) {
            return true;
        } else {
            throw new AssertionError("Incorrect selection mode");
        }
    }

    /**
     * Notifies listeners synchronously on the caller's thread, which is the event thread for table
     * events. Every listener receives the same list instance.
     */
    protected void fireReferenceSelected(List<SignedDataReference> refs) {
        SignedDataReferenceSelectionListener[] listeners =
                listenerList.getListeners(SignedDataReferenceSelectionListener.class);
        for (SignedDataReferenceSelectionListener listener : listeners) {
            listener.referenceSelected(refs);
        }
    }

    /**
     * Listeners are stored in JComponent's EventListenerList under the listener interface, which
     * is the key fireReferenceSelected looks up.
     */
    public void addSignedDataReferenceSelectionListener(SignedDataReferenceSelectionListener l) {
        listenerList.add(SignedDataReferenceSelectionListener.class, l);
    }

    public void removeSignedDataReferenceSelectionListener(SignedDataReferenceSelectionListener l) {
        listenerList.remove(SignedDataReferenceSelectionListener.class, l);
    }

    // Variables declaration - do not modify
    private javax.swing.JScrollPane jScrollPane;
    /**
     * Created in initComponents, and the selection listener is attached to this table's selection
     * model.
     */
    private javax.swing.JTable signatureTable;
    /**
     * Holds the references currently shown. The selection listener maps selected row indices back
     * to references through it.
     */
    private SignedDataReferenceTableModel tableModel;
    // End of variables declaration

}
