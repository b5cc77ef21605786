package pl.pelritec.procertum.dialogs;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Adds padding to every cell and draws the certificate's icon in view column 0. One instance
 * renders every cell, so its state is reset on each call.
 */
public class CertificateCellRenderer extends DefaultTableCellRenderer {

 // Wariables are initialized to their default values in case some/all params are not set
    int paddingTop = 3;
    int paddingLeft = 3;
    int paddingBottom = 3;
    int paddingRight = 3;

    /**
     * Metoda u¿ywana do retorniwania komponentu pe³ni¹cego funkcje renderera, tzn.:
     * ikony oraz stringa* reprezentuj¹cego element komponetu okre¿lony przez row i column.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {

        // Metoda nadrzêdna ustawia jednynie to czy komórka jest wybrana, czy edytowalna i
        // jakimi kolorami ma byæ rysowana
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);

        // Wyliczenie paddingu
        this.setBorder(BorderFactory.createEmptyBorder(paddingTop, paddingLeft, paddingBottom, paddingRight));

        // Ustawienie odpowiedniego zdjecia
        if (column == 0) {
            Object data = null;

            // pobierz model tabeli
            TableModel tm = table.getModel();
            if (tm instanceof CertificateTableModel) {
                CertificateTableModel ctm = (CertificateTableModel) tm;

                // row is a view index and is passed on unchanged as the model's visible-row index.
                // The two agree only while the table has no row sorter or filter.
                setIcon(ctm.getCertificateMiniIconAt(row));
            }
        } else {
            // The renderer is reused for every cell, so the icon is cleared here. Otherwise the
            // icon from column 0 would show in other columns.
            setIcon(null);
        }

        return this;
    }

    public CertificateCellRenderer() {
    }

    /**
     * Padding in pixels, in the argument order of BorderFactory.createEmptyBorder: top, left,
     * bottom, right.
     */
    public CertificateCellRenderer(int top, int left, int bottom, int right) {
        this.paddingTop = top;
        this.paddingLeft = left;
        this.paddingBottom = bottom;
        this.paddingRight = right;
    }
}
