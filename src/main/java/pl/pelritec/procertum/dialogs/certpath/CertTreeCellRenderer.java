/*
 * A tree cell renderer for certification path nodes that adds a CertNode's own icon and status
 * tooltip on top of the default rendering.
 */
package pl.pelritec.procertum.dialogs.certpath;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows each certificate node with its own icon and its status as the tooltip.
 */
class CertTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof CertNode) {
            CertNode node = (CertNode) value;
            if (node.getIcon() != null) {
                setIcon(node.getIcon());
            }
            // Set even when the hint is null, because one renderer component is reused for every
            // cell and would otherwise keep the previous node's tooltip.
            setToolTipText(node.getStatusHint());
        }
        return this;
    }
}
