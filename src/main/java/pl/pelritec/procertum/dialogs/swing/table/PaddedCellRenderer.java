/*
 * A table cell renderer that puts an empty border around each cell's content, three pixels on
 * every side by default or chosen widths per side.
 */
package pl.pelritec.procertum.dialogs.swing.table;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/*! The distances between rendered data and edges of cell. Default setting 3px.*/
@SuppressWarnings("serial")
public class PaddedCellRenderer extends DefaultTableCellRenderer {

    /**
     * Border widths in pixels, read on every render call; package-private, so classes in this
     * package can change them after construction.
     */
    int top;
    int left;
    int bottom;
    int right;

    public PaddedCellRenderer() {
        this.right = 3;
        this.bottom = 3;
        this.left = 3;
        this.top = 3;
    }

    public PaddedCellRenderer(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                column);
        // Set after super so it replaces the border the default renderer chose, including its
        // focus border.
        this.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        return this;
    }
}
