package pl.pelritec.procertum.dialogs.certpath;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One certificate of a certification path tree: its name, icon and status text.
 */
class CertNode extends DefaultMutableTreeNode {

    private Icon icon;
    private String statusHint;

    CertNode(String name) {
        super(name);
    }

    Icon getIcon() {
        return icon;
    }

    void setIcon(Icon icon) {
        this.icon = icon;
    }

    String getStatusHint() {
        return statusHint;
    }

    void setStatusHint(String statusHint) {
        this.statusHint = statusHint;
    }
}
