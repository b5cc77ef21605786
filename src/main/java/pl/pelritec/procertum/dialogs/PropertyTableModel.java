/*
 * Read-only two-column Swing table model over a list of CertificateProperty rows: column 0 shows
 * each property's name and column 1 its value, with headers taken from the Messages bundle.
 * Subclasses fill the protected list, and the table reads it back through getRowCount and
 * getValueAt.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

/**
 * Model dla tabeli wyswietlajacej 2 kolumny: nazwe i wartosc (VALUE).
 *
 */

class PropertyTableModel extends DefaultTableModel {

    /**
     * Row source shared with subclasses; table row i is element i of this list.
     */
    protected List<CertificateProperty> properties = new ArrayList<CertificateProperty>();
    protected ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /**
     * Creates a new instance of PropertyTableModel
     */
    public PropertyTableModel() {
    }

    public int getColumnCount() {
        return 2;
    }
    
    public String getColumnName(int columnIndex) {
        return columnIndex == 0 ? bundle.getString("propKey") : bundle.getString("propValue");
    }

    public int getRowCount() {
        // A null list is reported as zero rows instead of failing.
        return properties == null ? 0 : properties.size();
    }

    /**
     * Column indexes other than 0 and 1 give null; the row index goes straight to the list, so a
     * row out of range throws.
     */
    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0:
                return properties.get(row).getPropName();
            case 1:
                return properties.get(row).getPropValue();
        }

        return null;
    }

    public CertificateProperty getPropertyAt(int row) {
        return properties.get(row);
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }
    
}
