/*
 * Read-only TableModel with one column that lists signed-data references by display name.
 * setSignedDataReferences replaces the whole row list, stores an optional default name and then
 * notifies registered TableModelListeners through fireTableChanged. getValueAt works out each
 * row's text when the cell is read, from the stored reference and the default name.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignedDataReference;

public class SignedDataReferenceTableModel implements TableModel {

    private final Logger logger = LoggerFactory.getLogger(SignedDataReferenceTableModel.class);

    private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /**
     * The model keeps its own list: incoming collections are copied in with addAll, not held.
     */
    private final ArrayList<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();

    private final EventListenerList listeners = new EventListenerList();

    /**
     * Column headers; the size of this list drives getColumnCount, while getValueAt throws for any
     * index other than 0.
     */
    private final ArrayList<String> columnNames = new ArrayList<String>() {
        {
            add(messages.getString("SignedDataReferenceTableModel.columnName.name"));
        }
    };

    /**
     * Nazwa domyślna, używana gdy zdekodowany URI referencji jest pusty.
     */
    private String defaultContentName;

    /**
     * Ustawia listę referencji.
     *
     * @param signedDataReferenceList lista obiektów
     */
    public void setSignedDataReferences(Collection<SignedDataReference> signedDataReferenceList) {
        // Passes no default name, so a row whose URI decodes to an empty string shows an empty
        // cell.
        this.setSignedDataReferences(signedDataReferenceList, null);
    }

    /**
     * Ustawia listę referencji.
     *
     * @param signedDataReferenceList lista obiektów
     * @param defaultContentName domyślna nazwa skojarzona z elementem
     */
    public void setSignedDataReferences(Collection<SignedDataReference> signedDataReferenceList, String defaultContentName) {
        // Clearing first means a null argument leaves an empty table rather than the previous
        // rows.
        this.signedDataReferences.clear();

        if (signedDataReferenceList != null) {
            this.signedDataReferences.addAll(signedDataReferenceList);
        }

        this.defaultContentName = defaultContentName;

        // Fired only after both fields are set, so listeners that re-read the rows already see the
        // new default name.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return signedDataReferences.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames.get(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        SignedDataReference signedDataReference = signedDataReferences.get(rowIndex);
        assert signedDataReference != null;

        switch (columnIndex) {
            case 0:
                // The name is chosen in order: the content file name if it is not blank; otherwise
                // the UTF-8 URL-decoded URI, e.g. "my%20file.xml" becomes "my file.xml"; if that
                // decodes to empty, the default name when it is not blank; on a decoding error, a
                // localized error text.
                String uri = signedDataReference.getContentFileName();
                if (StringUtils.isBlank(uri)) {
                    try {
                        uri = new URLCodec("UTF-8").decode(signedDataReference.getURI().toString());
                        // Only an empty decoded value is replaced; a value made only of whitespace
                        // is shown as it is.
                        if (StringUtils.isEmpty(uri) && StringUtils.isNotBlank(defaultContentName)) {
                            uri = defaultContentName;
                        }
                    } catch (DecoderException e) {
                        // The error is logged and the cell shows a message instead of the
                        // exception propagating, so one bad reference does not stop the table from
                        // rendering.
                        logger.error("Błąd podczas dekodowania URI referencji do podpisanych danych", e);
                        uri = messages.getString("SignedDataReferenceTableModel.getValueAt.name.error");
                    }
                }
                return uri;
            default:
                throw new IllegalStateException("Illegal column index: " + columnIndex);
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return String.class;
        }
        return getValueAt(0, columnIndex).getClass();
    }

    @Override
    public void setValueAt(Object o, int i, int i1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Zwraca obiekt reprezentujący referencję z określonego rzędu modelu.
     *
     * @param rowIndex indeks rzędu
     * @return obiekt reprezentujący referencję do innych podpisanych danych
     */
    public SignedDataReference getSignedDataReferenceAt(int rowIndex) {
        // The row index goes directly to the list, so an index out of range throws
        // IndexOutOfBoundsException.
        return signedDataReferences.get(rowIndex);
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        listeners.add(TableModelListener.class, l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(TableModelListener.class, l);
    }

    public void fireTableDataChanged() {
        fireTableChanged(new TableModelEvent(this));
    }

    public void fireTableChanged(TableModelEvent e) {
        TableModelListener[] listenerArray;
        // getListeners returns a fresh array, so listeners added or removed during notification do
        // not change this pass.
        listenerArray = listeners.getListeners(TableModelListener.class);
        for (TableModelListener listener : listenerArray) {
            listener.tableChanged(e);
        }
    }

}
