/*
 * Swing panel that shows a certification path as a fully expanded tree that cannot be collapsed,
 * with one node per certificate, each carrying an icon and a status hint. It is built either from
 * a ready CertificationPath or from one certificate via setCert. setCert asks the
 * CertificateStoreFactory store for the path; if the lookup fails or returns none, only that
 * certificate is shown, and a failure is recorded in buildPathError. Selecting a node updates
 * selectedNode and selectedCertificate and may notify the SelectionListener. The status getters
 * read hints back from the tree's nodes.
 */
package pl.pelritec.procertum.dialogs.certpath;

import java.awt.BorderLayout;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.dialogs.CertificateProperties;
import pl.pelritec.procertum.dialogs.DialogUtils;
import pl.pelritec.procertum.util.cert.CertificateStrings;

public class CertPathPanel extends JPanel implements TreeSelectionListener {

    private static final Logger logger = LoggerFactory.getLogger(CertPathPanel.class);

    private CertificationPath certPath;
    protected JTree tree;
    private String selectedNode;
    private X509Certificate selectedCertificate;

    private X509Certificate cert;

    private SelectionListener listener;

    /**
     * Set by setCert when the path lookup throws, and never cleared in this class. While it is
     * non-null, every status hint is the build-error message and the listener is not notified.
     */
    private Exception buildPathError = null;

    /**
     * Shared by all panels and loaded once, by the static initializer.
     */
    private static Icon validIcon = null;
    private static Icon invalidIcon = null;
    private static Icon certIcon = null;
    private static Icon qualifiedCertIcon = null;
    private ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    static {
        loadIcons();
    }

    /**
     * This constructor looks up the path itself from the certificate and keeps the listener for
     * selection callbacks.
     */
    public CertPathPanel(X509Certificate cert, SelectionListener selectionListener) {
        super(new BorderLayout());

        listener = selectionListener;
        setCert(cert);
    }

    /**
     * No certificate or listener is set here, so valueChanged only records the selection.
     */
    public CertPathPanel(CertificationPath certPath) {
        super(new BorderLayout());

        this.certPath = certPath;
        tree = createTree(buildTreeModel(certPath));
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    private JTree createTree(CertNode root) {
        JTree tree = new JTree(root);
        // A click count of -1 is never reached by a mouse click, so clicking never toggles a node.
        tree.setToggleClickCount(-1);
        DefaultTreeSelectionModel treeSelectionModel = new DefaultTreeSelectionModel();
        treeSelectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setSelectionModel(treeSelectionModel);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {

            // Vetoing every collapse, together with the expand loop below, keeps the whole path
            // visible at all times.
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                throw new ExpandVetoException(event);
            }

            public void treeWillExpand(TreeExpansionEvent event) {
            }
        });
        tree.addTreeSelectionListener(this);
        tree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // The synthetic "Path" root is hidden, so the top visible row is the first certificate.
        tree.setRootVisible(false);
        tree.setFocusable(false);

        // getRowCount grows as rows expand, so in a single chain this loop keeps opening the newly
        // shown child down to the deepest certificate.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }

        tree.setCellRenderer(new CertTreeCellRenderer());
        tree.setShowsRootHandles(false);
        return tree;
    }

    private static void loadIcons() {
        validIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_warning_mini.png");
        invalidIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_error_mini.png");
        certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
        qualifiedCertIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini_q.png");
    }

    public CertificationPath getPath() {
        return certPath;
    }

    public void setPath(CertificationPath path) {
        this.certPath = path;
    }

    public X509Certificate getCert() {
        return cert;
    }

    /**
     * Rebuilds the content: old components are removed, the path is looked up again and a new tree
     * replaces the old one. A null certificate gives an empty tree. revalidate and repaint are
     * needed because components change after the panel may already be shown.
     */
    public void setCert(X509Certificate cert) {
        this.cert = cert;

        CertNode root = null;

        String tmpHint = null;
        if (tree != null) {
            // Skipped on the first call from the constructor, when no tree exists yet.
            removeAll();
        }

        if (cert != null) {
            // Reset so that a failed lookup falls through to the single-node tree instead of
            // reusing an older path.
            certPath = null;
            try {
                certPath = CertificateStoreFactory.getInstance().getCertificationPath(cert);
            } catch (Exception ex) {
                logger.error("Błąd podczas budowania ścieżki certyfikacji", ex);
                buildPathError = ex;
            }

            // The date validity of the panel's own certificate picks the icon and hint only for
            // the single-node fallback.
            boolean certValid = CertificateProperties.certDateValid(cert);
            Icon certOK = certValid ? validIcon : invalidIcon;

            if (certPath == null) {
                String hint = buildStatusMessage(certValid, false, buildPathError);
                root = buildPathTree(cert, certOK, hint);
            } else {
                root = buildTreeModel(certPath);
            }
        }
        tree = this.createTree(root);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public Exception getBuildPathError() {
        return buildPathError;
    }
    

    public String getSelectedNode() {
        return selectedNode;
    }

    public X509Certificate getSelectedCertificate() {
        return selectedCertificate;
    }

    /**
     * Walks the path from its last element down to index 0 and nests each certificate under the
     * previous one, so the last element is the top node and element 0 the deepest leaf. Example
     * with [leaf, intermediate, root] and an expired intermediate: root gets the success hint and
     * a plain or qualified icon; intermediate gets certBad and invalidIcon and clears bFirst; leaf
     * gets issuerCertBad and validIcon.
     */
    private CertNode buildTreeModel(CertificationPath certPath) {
        CertNode rootCn = new CertNode("Path");

        CertNode previousCn = rootCn;

        if (certPath != null) {
            Vector path = certPath.getPath();

            boolean bFirst = true;
            boolean qualified = false;

            int k = 1;
            int n = 1;
            X509Certificate userCert = null;
            for (int i = path.size() - 1; i > -1; i--) {
                boolean localFirst = bFirst;

                X509Certificate cert = (X509Certificate) path.get(i);
                boolean certValid = CertificateProperties.certDateValid(cert);
                Icon certOK;

                if (!bFirst) {
                    certOK = validIcon;
                } else {
                    if (!certValid) {
                        certOK = invalidIcon;
                    } else {
                        qualified = false;

                        CertificateStore certStore = CertificateStoreFactory.getInstance();
                        try {
                            // kwalifikowalnosc sprawdzana dla certyfikatu panelu
                            qualified = certStore.getCertificationPath(this.cert).isQualified();
                        } catch (CodedException ex) {
                        }

                        // The qualification lookup runs again for each node that reaches here; a
                        // CodedException leaves qualified false, which gives the plain icon.
                        if (qualified) {
                            certOK = qualifiedCertIcon;
                        } else {
                            certOK = certIcon;
                        }
                    }
                }

                String hint = buildStatusMessage(certValid, localFirst, buildPathError);
                previousCn = addCertNode(cert, previousCn, certOK, hint);
                if (!certValid) {
                    bFirst = false;
                }

            }
        }
        return rootCn;
    }

    /**
     * Precedence: a recorded path-build error wins, then the current certificate's date validity,
     * then whether every certificate above it was valid.
     */
    private String buildStatusMessage(boolean certCurrentValid, boolean certPrevValid, Exception pathBuildEx) {
        if (getBuildPathError() != null) {
            return messages.getString("buildPathError") + "\n" + getBuildPathError().getMessage();
        }
        if (!certCurrentValid) {
            return messages.getString("certBad");
        }
        if (!certPrevValid) {
            return messages.getString("issuerCertBad");
        }
        return messages.getString("buildPathSuccess");
    }

    private CertNode addCertNode(X509Certificate cert, CertNode previousCn, Icon certIcon, String hint) {
        String certName = CertificateStrings.getSubjectFriendlyName(cert);
        CertNode certCn = new CertNode(certName);
        certCn.setIcon(certIcon);
        certCn.setStatusHint(hint);
        previousCn.add(certCn);
        return certCn;
    }

    /**
     * Fallback tree in which the certificate is the only child of the hidden root.
     */
    private CertNode buildPathTree(X509Certificate userCert, Icon userCertIcon, String certStatusHint) {
        CertNode rootCn = new CertNode("Path");

        String certName = CertificateStrings.getSubjectFriendlyName(userCert);
        CertNode certCn = new CertNode(certName);
        certCn.setIcon(userCertIcon);
        certCn.setStatusHint(certStatusHint);

        rootCn.add(certCn);

        return rootCn;
    }

    public void valueChanged(TreeSelectionEvent event) {

        if (tree.getLastSelectedPathComponent() != null) {
            // select fires on every selection while no build error is recorded; deselect follows
            // below only when the chosen certificate is the panel's own.
            if (listener != null && buildPathError == null) {
                listener.select();
            }
            selectedNode = tree.getLastSelectedPathComponent().toString();

            // The node depth is used as the index into the path, matching buildTreeModel, which
            // puts element 0 deepest and the last element at the top.
            int charIndex = ((CertNode) tree.getLastSelectedPathComponent()).getDepth();

            if (certPath != null) {
                selectedCertificate = certPath.getPath().get(charIndex);
            }

            if (listener != null && buildPathError == null && selectedCertificate.equals(cert)) {
                listener.deselect();
            }
        }
    }

    /**
     * Pobiera status dla certyfikatu na koncu sciezki
     *
     * @return status certyfikatu
     */
    public String getEndCertStatusString() {
        String status = null;
        // All rows are expanded, so the last row is the deepest node, that is, path element 0 or
        // the single fallback node; an empty tree gives null.
        if (tree.getRowCount() == 0) {
            return status;
        }
        status = ((CertNode) tree.getPathForRow(tree.getRowCount() - 1).getLastPathComponent()).getStatusHint();
        return status;

    }

    /**
     * Pobiera status dla aktualnie wybranego certyfikatu
     *
     * @return status certyfikatu
     */
    public String getSelectedCertStatusString() {
        String status = null;
        // Gives null when the tree is empty or nothing is selected.
        if (tree.getRowCount() == 0 || tree.getSelectionPath() == null) {
            return status;
        }
        status = ((CertNode) tree.getSelectionPath().getLastPathComponent()).getStatusHint();
        return status;

    }

    /**
     * Callback used by the single-certificate constructor: select on a node selection, then
     * deselect when the node is the panel's own certificate. Neither fires once a path-build error
     * has been recorded.
     */
    public interface SelectionListener {

        public void select();

        public void deselect();
    }
}
