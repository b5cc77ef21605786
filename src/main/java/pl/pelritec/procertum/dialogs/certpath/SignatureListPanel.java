/*
 * Shows a document's signatures in a JTree whose hidden root holds one node per top-level
 * signature, with counter-signatures nested recursively beneath each one. The tree starts in
 * single selection mode, and setMultipleSelectionAllowed switches it to discontiguous selection.
 * On every selection change, the tree listener builds the chosen signatures through
 * getSelectedSignatures and passes them to the handler given at construction. setSignatures
 * replaces the whole model and expands every row, and a custom renderer labels each node from its
 * SignatureInfo.
 */
package pl.pelritec.procertum.dialogs.certpath;

import java.awt.BorderLayout;
import java.awt.Component;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.DialogUtils;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * The signatures of a document as a tree: each signature by its signer and signing time, with its
 * counter-signatures below it. Every change of the choice goes to the handler.
 */
@SuppressWarnings("serial")
public class SignatureListPanel extends JPanel {

    /** Receives the signatures chosen, in the order of the tree. */
    public interface SignatureSelectionHandler {

        void handle(List<SignatureInfo> selected);
    }

    private final SignatureSelectionHandler handler;
    private final JTree tree = new JTree(new DefaultMutableTreeNode());

    public SignatureListPanel(List<SignatureInfo> signatures, SignatureSelectionHandler handler) {
        super(new BorderLayout());
        this.handler = handler;
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setName("signatureTree");
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        final javax.swing.Icon icon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
        // Signature nodes are labelled by describe and given the certificate icon. The hidden root
        // has no SignatureInfo and keeps the default rendering.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {

            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
                Object o = ((DefaultMutableTreeNode) value).getUserObject();
                if (o instanceof SignatureInfo) {
                    setText(describe((SignatureInfo) o));
                    setIcon(icon);
                }
                return this;
            }
        });
        tree.addTreeSelectionListener(e -> {
            // A null handler is allowed, and selection changes are then not reported to anyone.
            if (this.handler != null) {
                this.handler.handle(getSelectedSignatures());
            }
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
        setSignatures(signatures);
    }

    private static String describe(SignatureInfo signature) {
        X509Certificate cert = signature.getCertificate();
        // Falls back to the signature id when no certificate is attached. When a signing time is
        // present, it is appended in parentheses as year-month-day hours:minutes:seconds in the
        // default time zone.
        String text = cert == null ? String.valueOf(signature.getId()) : CertificateStrings.getSubjectFriendlyName(cert);
        if (signature.getSigningTime() != null) {
            text += " (" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signature.getSigningTime()) + ")";
        }
        return text;
    }

    /** Shows the signatures (none for null) with nothing chosen. */
    public void setSignatures(List<SignatureInfo> signatures) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        if (signatures != null) {
            for (SignatureInfo signature : signatures) {
                root.add(node(signature));
            }
        }
        tree.setModel(new javax.swing.tree.DefaultTreeModel(root));
        // getRowCount is read again on each pass, so rows revealed by expanding are expanded too.
        // For example, one signature with two counter-signatures starts with 1 row; expanding row
        // 0 raises the count to 3, so rows 1 and 2 are visited next.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Builds the subtree recursively, so counter-signatures of counter-signatures nest at any
     * depth. A null counter-signature list yields a leaf.
     */
    private static DefaultMutableTreeNode node(SignatureInfo signature) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(signature);
        List<SignatureInfo> counterSignatures = signature.getCounterSignatures();
        if (counterSignatures != null) {
            for (SignatureInfo counterSignature : counterSignatures) {
                node.add(node(counterSignature));
            }
        }
        return node;
    }

    public List<SignatureInfo> getSelectedSignatures() {
        int[] rows = tree.getSelectionRows();
        if (rows == null) {
            return Collections.emptyList();
        }
        // Selection rows come back in selection order, so sorting puts the result in top-to-bottom
        // tree order. For example, rows {3, 1} give the signature at row 1 first.
        java.util.Arrays.sort(rows);
        List<SignatureInfo> selected = new ArrayList<SignatureInfo>();
        for (int row : rows) {
            // The cast holds because the root is hidden, so every visible row is a node that holds
            // a SignatureInfo.
            selected.add((SignatureInfo) ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject());
        }
        return selected;
    }

    /** The signer's certificate when exactly one signature is chosen. */
    public X509Certificate getSelectedCertificate() {
        List<SignatureInfo> selected = getSelectedSignatures();
        return selected.size() == 1 ? selected.get(0).getCertificate() : null;
    }

    public void setMultipleSelectionAllowed(boolean allowed) {
        tree.getSelectionModel().setSelectionMode(allowed ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
                : TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    public boolean isMultipleSelectionAllowed() {
        // Any mode other than single selection counts as multiple, including contiguous selection.
        return tree.getSelectionModel().getSelectionMode() != TreeSelectionModel.SINGLE_TREE_SELECTION;
    }

    public void selectAllSignatures() {
        if (tree.getRowCount() > 0) {
            // Covers only visible rows, so children of a collapsed node are left out. In single
            // selection mode, the selection model keeps just one path.
            tree.setSelectionInterval(0, tree.getRowCount() - 1);
        }
    }

    public void selectFirstSignature() {
        if (tree.getRowCount() > 0) {
            tree.setSelectionRow(0);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling a JPanel does not disable its children, so the tree has to be switched
        // explicitly.
        tree.setEnabled(enabled);
    }
}
