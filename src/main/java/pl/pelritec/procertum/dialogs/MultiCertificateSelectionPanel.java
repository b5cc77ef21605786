/*
 * Builds a Swing panel where the user collects X.509 certificates from up to three sources: an
 * LDAP directory search, the store loaded through CertificateStore, and certificate files picked
 * from disk. Each source has its own tab, table and CertificateTableModel. Add copies the selected
 * row of the visible source table into a separate selected-certificates table, skipping
 * duplicates, and Remove takes rows back out. Approve copies that table's visible certificates
 * into selectedCertificates and then calls every listener added with
 * addApproveButtonActionListener. Nearly every handler ends with updateButtons, which works out
 * each button's enabled state from the current tab, the table selections, the selected list and
 * the LDAP configurations.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.X509Certificate;
import iaik.x509.net.ldap.LdapURLConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.naming.LimitExceededException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

import pl.pelritec.desktop.error.FaultUtils;
import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.procertum.dialogs.swing.MultiLineToolTip;
import pl.pelritec.procertum.keystore.CertificateStore;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.comparators.WindowUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A panel, not a dialog: the host window embeds it and reacts through the approve and cancel
 * listener hooks, because the panel never closes anything itself. The constructor switches the
 * hide-expired filter on and hides the qualified-only check box.
 */
public class MultiCertificateSelectionPanel extends JPanel {

  /**
   * Component name given to the cancel button in initComponents, so outside code can find the
   * button by name. Clicks on it go straight to listeners added with
   * addCancelButtonActionListener.
   */
  public static final String CANCEL_BUTTON_NAME = "CANCEL_BUTTON";

  /**
   * Component name given to the approve button in initComponents. Unlike cancel, approve clicks
   * first pass through approve(), which fills selectedCertificates before any listener runs.
   */
  public static final String APPROVE_BUTTON_NAME = "APPROVE_BUTTON";

  /**
   * Predefiniowany kursor oczekiwania, wykorzystywany w {@link #setCursor(Cursor)}.
   */
  protected static final Cursor PREDEFINIED_WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  /**
   * Messages bundle for labels, tab titles and error texts. Tooltips and the file filter
   * description also read it at event time, so a missing key makes getString throw
   * MissingResourceException at that moment.
   */
  protected final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

  /**
   * Logger
   */
  protected final Logger log = LoggerFactory.getLogger(MultiCertificateSelectionPanel.class);

  /**
   * Holds only the approve listeners. Cancel listeners are attached directly to cancelButton and
   * never pass through this list.
   */
  private final EventListenerList listenerList = new EventListenerList();

  /**
   * Result count at which findLdapCertificates shows the configuration-limit notice.
   */
  private final int maxResults = 50;

  /**
   * Source for the system tab. refreshSystemCertificates reloads it with engineLoad(null, null)
   * and copies getCertificates() into systemCertificateModel.
   */
  private final CertificateStore certificateStore;

  /**
   * Null until the first approve. After that it references the collection returned by
   * selectedCertsModel.getVisibleCertificates() at that moment; later Add or Remove clicks do not
   * reassign it.
   */
  private Collection<CertificateEntry> selectedCertificates;

  /**
   * The steps here must run in this order. The protocol handler property has to be set before any
   * ldap URL is created. initComponents must build the models and tables before listeners, column
   * sizes and tab changes touch them. updateButtons runs last, once the tabs and lists are in
   * place.
   */
  public MultiCertificateSelectionPanel() {
    // The JDK looks up URL protocol handlers in the packages named by java.protocol.handler.pkgs,
    // so new URL("ldap", ...) in findLdapCertificates resolves to a handler from iaik.x509.net.
    // The put replaces any earlier value of this property instead of appending to it.
    System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
    certificateStore = new CertificateStore(false, true, new String[0]);

    initComponents();

    // Switching tabs changes which table Show and Add act on, so their state is recomputed on
    // every tab change.
    certificateTabs.getModel().addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(final ChangeEvent e) {
        updateButtons();
      }
    });

    // Needs each source table to have at least two columns; the SUBJECT and VALID_NOT_AFTER column
    // lists set in initComponents provide them.
    setColumnsSizes();

    // Hiding the box does not change the filter. initComponents already set the models not to
    // limit the list to qualified certificates, so all certificates stay listed.
    setShowOnlyQualifiedCheckBoxVisible(false);

    // The check box starts unselected, so this click selects it and fires hideExpiredChanged.
    // Expired certificates are therefore hidden in the three source tables from the start.
    hideExpiredCheckBox.doClick();

    // All three tabs are removed first, so the setters below rebuild them in a known order
    // regardless of the order initComponents added them in.
    setLDAPCertificateTabVisible(false);
    setSystemCertificateTabVisible(false);
    setFileCertificateTabVisible(false);

    // With no tabs left, the LDAP tab goes in at index 0.
    setLDAPCertificateTabVisible(true);

    // On Windows the system store is loaded and its tab is inserted at index 0 ahead of LDAP,
    // giving System, LDAP. Elsewhere the file tab goes in at index 1, giving LDAP, File. The
    // refresh click works even though the system tab is not shown yet, because the table and model
    // exist independently of the tab.
    if (SystemUtils.IS_OS_WINDOWS) {
      refreshSystemButton.doClick();
      setSystemCertificateTabVisible(true);
      setFileCertificateTabVisible(false);
    } else {
      setSystemCertificateTabVisible(false);
      setFileCertificateTabVisible(true);
    }

    // Index 0 is the system tab on Windows and the LDAP tab elsewhere.
    certificateTabs.setSelectedIndex(0);

    updateButtons();
  }

  /**
   * The combo box displays entries through LdapServerConfiguration.toString. Adding the first
   * configuration is what enables the Find button, via updateButtons.
   */
  public void addLDAPConfiguration(final LdapServerConfiguration configuration) {
    ldapServerModel.addElement(configuration);
    updateButtons();
  }

  /**
   * Replaces the whole list; a null collection leaves it empty, which disables Find.
   * DefaultComboBoxModel selects the first element added after removeAllElements, so that
   * configuration becomes the one findLdapCertificates queries.
   */
  public void setLDAPConfigurations(final Collection<LdapServerConfiguration> configurations) {
    ldapServerModel.removeAllElements();

    if (configurations == null) {
      updateButtons();
      return;
    }

    for (final LdapServerConfiguration configuration : configurations) {
      ldapServerModel.addElement(configuration);
    }

    updateButtons();
  }

  /**
   * Removal uses equals, which LdapServerConfiguration does not override. Only the very instance
   * that was added is therefore removed; an equal-looking new object is not.
   */
  public void removeLDAPConfiguration(final LdapServerConfiguration configuration) {
    ldapServerModel.removeElement(configuration);
    updateButtons();
  }

  /**
   * Sets the subject column to at least 200 pixels and the date column to at least 100 in each
   * source table. With AUTO_RESIZE_SUBSEQUENT_COLUMNS, dragging a column edge resizes the columns
   * to its right so the total width stays the same. The selected-certificates table is not in this
   * list and keeps default widths.
   */
  protected void setColumnsSizes() {
    final JTable[] allTables = new JTable[] { ldapCertificateTable, systemCertificateTable, fileCertificateTable };

    for (final JTable table : allTables) {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

      TableColumn column;

      int width = 200;

      column = table.getColumnModel().getColumn(0);
      column.setPreferredWidth(width);
      column.setWidth(width);
      // setMinWidth stops the user from dragging the subject column narrower than 200 pixels; the
      // date column below gets the same floor at 100.
      column.setMinWidth(width);

      width = 100;

      column = table.getColumnModel().getColumn(1);
      column.setPreferredWidth(width);
      column.setWidth(width);
      column.setMinWidth(width);
    }

  }

  /**
   * Derives every button state from the current UI instead of tracking it, so any handler may call
   * it at any time. Most handlers call it in a finally block, so the buttons are right even after
   * an early return or an error.
   */
  protected void updateButtons() {
    // Null when the tab pane has no tabs; the else branch then disables every button.
    final Component component = certificateTabs.getSelectedComponent();

    if (component != null) {
      final boolean isLDAPComponent = component.equals(ldapCertificatesPanel);
      final boolean isSystemPanel = component.equals(systemCertificatePanel);
      final boolean isFilePanel = component.equals(fileCertificatePanel);

      // && binds tighter than ||, so this reads as three tab-and-table pairs. Show is enabled only
      // when the visible tab's table has exactly one selected row. All tables use
      // SINGLE_SELECTION, so in practice this and the Add condition below agree.
      boolean enabled = isLDAPComponent && ldapCertificateTable.getSelectedRowCount() == 1 || isSystemPanel
              && systemCertificateTable.getSelectedRowCount() == 1 || isFilePanel && fileCertificateTable.getSelectedRowCount() == 1;
      showButton.setEnabled(enabled);

      // Approve and Remove depend only on the selected list having rows, not on a row being
      // selected there. removeSelectedCertificate itself returns when nothing is selected.
      enabled = selectedCertsTable.getRowCount() > 0;
      approveButton.setEnabled(enabled);
      removeButton.setEnabled(enabled);

      enabled = isLDAPComponent && ldapCertificateTable.getSelectedRowCount() > 0 || isSystemPanel
              && systemCertificateTable.getSelectedRowCount() > 0 || isFilePanel && fileCertificateTable.getSelectedRowCount() > 0;
      addButton.setEnabled(enabled);

      // Find depends on a configuration existing, not on the LDAP tab being shown.
      enabled = ldapServerComboBox.getItemCount() > 0;
      findButton.setEnabled(enabled);
    } else {
      showButton.setEnabled(false);
      approveButton.setEnabled(false);
      removeButton.setEnabled(false);
      addButton.setEnabled(false);
      findButton.setEnabled(false);
    }
  }

  /**
   * Zwraca kolekcję wybranych certyfikatów.
   */
  public Collection<CertificateEntry> getSelectedCertificates() {
    // Returns null before the first approve.
    return selectedCertificates;
  }

  /**
   * Removes an approve listener from listenerList; removing one that was never added changes
   * nothing.
   */
  public void removeApproveButtonActionListener(final ActionListener listener) {
    listenerList.remove(ActionListener.class, listener);
  }

  /**
   * Approve listeners are invoked by approve() after selectedCertificates is filled, so inside the
   * callback getSelectedCertificates already returns the approved list.
   */
  public void addApproveButtonActionListener(final ActionListener listener) {
    listenerList.add(ActionListener.class, listener);
  }

  public void removeCancelButtonActionListener(final ActionListener listener) {
    cancelButton.removeActionListener(listener);
  }

  /**
   * Cancel listeners go straight onto the button, so they receive its ActionEvent and nothing in
   * this panel changes first. selectedCertificates keeps whatever the last approve set.
   */
  public void addCancelButtonActionListener(final ActionListener listener) {
    cancelButton.addActionListener(listener);
  }

  /**
   * Only visibility changes; the qualified-only filter already applied to the models stays as it
   * is.
   */
  public void setShowOnlyQualifiedCheckBoxVisible(final boolean visible) {
    showOnlyQualifiedCheckBox.setVisible(visible);
  }

  public boolean isShowOnlyQualifiedCheckBoxVisible() {
    return showOnlyQualifiedCheckBox.isVisible();
  }

  /**
   * Widoczność zakładki z listą certyfikatów systemu
   */
  public void setSystemCertificateTabVisible(final boolean visible) {
    // Does nothing when the tab is already in the requested state. When shown, the system tab
    // always goes in at index 0, so it is first whatever other tabs are present. Its title also
    // serves as the tab tooltip.
    if (isSystemCertificateTabVisible()) {
      if (false == visible) {
        certificateTabs.remove(systemCertificatePanel);
      }
    } else {
      if (true == visible) {
        certificateTabs.insertTab(bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"), null,
                systemCertificatePanel,
                bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"), 0);
      }
    }
  }

  /**
   * Czy panel systemowych certyfikatów jest widoczny
   * 
   * @return widoczność
   */
  public boolean isSystemCertificateTabVisible() {
    // Tab panels are the tab pane's child components, so finding the system panel among them means
    // its tab is shown.
    final Component[] tabs = certificateTabs.getComponents();

    for (final Component component : tabs) {
      if (component.equals(systemCertificatePanel)) {
        return true;
      }
    }

    return false;
  }

  public void setLDAPCertificateTabVisible(final boolean visible) {
    if (isLDAPCertificateTabVisible()) {
      if (false == visible) {
        certificateTabs.remove(ldapCertificatesPanel);
      }
    } else {
      if (true == visible) {
        // The LDAP tab goes first when there are no tabs, otherwise second, which places it after
        // a system tab at index 0. Example: with tabs System, File it is inserted at 1, giving
        // System, LDAP, File.
        if (certificateTabs.getTabCount() == 0) {
          certificateTabs.insertTab(bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), null,
                  ldapCertificatesPanel,
                  bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), 0);
        } else {
          certificateTabs.insertTab(bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), null,
                  ldapCertificatesPanel,
                  bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), 1);
        }
      }
    }
  }

  /**
   * Same child-component test as isSystemCertificateTabVisible, for the LDAP panel.
   */
  public boolean isLDAPCertificateTabVisible() {
    final Component[] tabs = certificateTabs.getComponents();

    for (final Component component : tabs) {
      if (component.equals(ldapCertificatesPanel)) {
        return true;
      }
    }

    return false;
  }

  public void setFileCertificateTabVisible(final boolean visible) {
    if (isFileCertificateTabVisible()) {
      if (false == visible) {
        certificateTabs.remove(fileCertificatePanel);
      }
    } else {
      if (true == visible) {
        // The file tab goes in at index min(tab count, 2): 0 with no tabs, 1 with one, 2
        // otherwise, so it always ends up last. Example: with System and LDAP shown it lands at
        // index 2, giving System, LDAP, File.
        if (certificateTabs.getTabCount() == 0) {
          certificateTabs.insertTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), null,
                  fileCertificatePanel,
                  bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), 0);
        } else if (certificateTabs.getTabCount() == 1) {
          certificateTabs.insertTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), null,
                  fileCertificatePanel,
                  bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), 1);
        } else {
          certificateTabs.insertTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), null,
                  fileCertificatePanel,
                  bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), 2);
        }
      }
    }
  }

  /**
   * Same child-component test as isSystemCertificateTabVisible, for the file panel.
   */
  public boolean isFileCertificateTabVisible() {
    final Component[] tabs = certificateTabs.getComponents();

    for (final Component component : tabs) {
      if (component.equals(fileCertificatePanel)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Applies to the three source models but not to the selected list, so certificates already added
   * stay there whatever their purpose.
   */
  public void setFilterCertificatesBySignPurpose(final boolean filter) {
    systemCertificateModel.setFilterCertificatesBySignPurpose(filter);
    ldapCertificateModel.setFilterCertificatesBySignPurpose(filter);
    fileCertificateModel.setFilterCertificatesBySignPurpose(filter);
  }

  /**
   * Reads only the system model. It matches the other two as long as the flag is changed only
   * through setFilterCertificatesBySignPurpose; the encrypt getter below works the same way.
   */
  public boolean isFilterCertificatesBySignPurpose() {
    return systemCertificateModel.isFilterCertificatesBySignPurpose();
  }

  public void setFilterCertificatesByEncryptPurpose(final boolean filter) {
    systemCertificateModel.setFilterCertificatesByEncryptPurpose(filter);
    ldapCertificateModel.setFilterCertificatesByEncryptPurpose(filter);
    fileCertificateModel.setFilterCertificatesByEncryptPurpose(filter);
  }

  public boolean isFilterCertificatesByEncryptPurpose() {
    return systemCertificateModel.isFilterCertificatesByEncryptPurpose();
  }

  /**
   * Connection data for one directory server shown in the LDAP combo box. The constructor goes
   * through the setters, so a blank host name or an out-of-range port fails at construction with
   * IllegalArgumentException. Visible name and base DN may be null.
   */
  public static class LdapServerConfiguration {

    private String visibleName;

    private String hostName;

    private int port;

    private String baseDN;

    public LdapServerConfiguration(final String visibleName, final String hostName, final int port, final String baseDN) {
      setVisibleName(visibleName);
      setHostName(hostName);
      setPort(port);
      setBaseDN(baseDN);
    }

    public String getVisibleName() {
      return visibleName;
    }

    public void setVisibleName(final String visibleName) {
      this.visibleName = visibleName;
    }

    public String getHostname() {
      return hostName;
    }

    /**
     * StringUtils.isBlank rejects null, empty and whitespace-only names, so findLdapCertificates
     * always has a host for the URL.
     */
    public void setHostName(final String hostname) {
      if (StringUtils.isBlank(hostname)) {
        throw new IllegalArgumentException("Hostname nie mo\u017ce by\u0107 pusty ani null");
      }
      this.hostName = hostname;
    }

    public int getPort() {
      return port;
    }

    /**
     * Accepts 0 to 65535 inclusive; findLdapCertificates passes the value unchanged to new URL.
     */
    public void setPort(final int port) {
      if (port < 0 || port > 65535) {
        throw new IllegalArgumentException("Numer portu nie mo\u017ce by\u0107 mniejszy od 0 ani wi\u0119kszy od 65535");
      }
      this.port = port;
    }

    public String getBaseDN() {
      return baseDN;
    }

    /**
     * With a null base DN, findLdapCertificates does not set the dn request property.
     */
    public void setBaseDN(final String baseDN) {
      this.baseDN = baseDN;
    }

    /**
     * The combo box renders entries with toString, so this falls back to the host name when the
     * visible name is null, empty or whitespace only.
     */
    @Override
    public String toString() {
      String out = getVisibleName();

      if (StringUtils.isBlank(out)) {
        out = getHostname();
      }

      return out;
    }
  }

  /**
   * Builds every component, model and layout constraint. The four models are created first because
   * the tables' tooltip overrides and setModel calls refer to them. The panel uses a GridBagLayout
   * of four columns. Row 1 holds the source tabs (spanning columns 0 and 1), the Add/Remove column
   * and the selected list. Row 2 holds the filter check boxes, the Show button and an empty
   * filler. Row 3 holds Approve and Cancel.
   */
  @SuppressWarnings("unchecked")
  //<editor-fold defaultstate="collapsed" desc=" Generated Code ">
  private void initComponents() {
    fileCertificateModel = new CertificateTableModel();
    ldapCertificateModel = new CertificateTableModel();
    systemCertificateModel = new CertificateTableModel();
    selectedCertsModel = new CertificateTableModel();
    ldapServerModel = new DefaultComboBoxModel();
    filterPanel = new JPanel();
    hideExpiredCheckBox = new JCheckBox();
    showOnlyQualifiedCheckBox = new JCheckBox();
    functionalButtonPanel = new JPanel();
    showButton = new JButton();
    allCertsPanel = new JPanel();
    certificateTabs = new JTabbedPane();
    ldapCertificatesPanel = new JPanel();
    serverPanel = new JPanel();
    serverLabel = new JLabel();
    ldapServerComboBox = new JComboBox();
    findPanel = new JPanel();
    findLabel = new JLabel();
    findTextField = new JTextField();
    findButton = new JButton();
    ldapCertificateScroll = new JScrollPane();
    // The tooltip has the certificate's qualified status on its first line, then one "name: value"
    // line per column. Example: with the two columns SUBJECT and VALID_NOT_AFTER the tooltip has
    // three lines; separators go only between columns, not after the last. The row from rowAtPoint
    // goes to the model unchanged, which works because no row sorter is set on these tables.
    ldapCertificateTable = new JTable()
    {
      @Override
      public String getToolTipText(final MouseEvent e)
      {
        final Point p = e.getPoint();
        final int row = rowAtPoint(p);
        final int rowscount = ldapCertificateTable.getRowCount();
        String tooltip = null;
        // rowAtPoint returns -1 below the last row. The tooltip then stays null, which tells Swing
        // to show none.
        if (row > -1 && row < rowscount)
        {
          tooltip = "";
          if (ldapCertificateModel.getCertificateEntryAt(row).isCertificateQualified()) {
            tooltip += bundle.getString("Certyfikat kwalifikowany") + ":";
          } else {
            tooltip += bundle.getString("Certyfikat niekwalifikowany") + ":";
          }
          tooltip += SystemUtils.LINE_SEPARATOR;
          final int cols = ldapCertificateTable.getColumnCount();
          for (int i = 0; i < cols; i++)
          {
            tooltip += ldapCertificateTable.getColumnName(i) + ": " + ldapCertificateTable.getValueAt(row, i);
            if (i != cols - 1) {
              tooltip += SystemUtils.LINE_SEPARATOR;
            }
          }
        }
        return tooltip;
      }

      @Override
      public JToolTip createToolTip()
      {
        // The tooltip text contains line separators, so a MultiLineToolTip tied to this table is
        // returned in place of the default JToolTip.
        final MultiLineToolTip tip = new MultiLineToolTip();
        tip.setComponent(this);
        return tip;
      }
    };
    // Registered for Object.class, so it draws every column whose class has no more specific
    // default renderer in JTable. The other three tables register the same renderer.
    ldapCertificateTable.setDefaultRenderer(Object.class, new CertificateCellRenderer());
    systemCertificatePanel = new JPanel();
    systemCertificateScroll = new JScrollPane();
    // Same tooltip scheme as the LDAP table, taking the qualified status from
    // systemCertificateModel.
    systemCertificateTable = new JTable()
    {
      @Override
      public String getToolTipText(MouseEvent e)
      {
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        int rowscount = systemCertificateTable.getRowCount();
        String tooltip = null;
        if (row > -1 && row < rowscount) {
          tooltip = "";
          if (systemCertificateModel.getCertificateEntryAt(row).isCertificateQualified()) {
            tooltip = tooltip + bundle.getString("Certyfikat kwalifikowany") + ":";
          } else {
            tooltip = tooltip + bundle.getString("Certyfikat niekwalifikowany") + ":";
          }
          tooltip = tooltip + SystemUtils.LINE_SEPARATOR;
          int cols = systemCertificateTable.getColumnCount();
          for (int i = 0; i < cols; i++) {
            tooltip = tooltip + systemCertificateTable.getColumnName(i) + ": " + systemCertificateTable.getValueAt(row, i);
            if (i != cols - 1) {
              tooltip = tooltip + SystemUtils.LINE_SEPARATOR;
            }
          }
        }
        return tooltip;
      }

      @Override
      public JToolTip createToolTip()
      {
        MultiLineToolTip tip = new MultiLineToolTip();
        tip.setComponent(this);
        return tip;
      }
    };
    systemCertificateTable.setDefaultRenderer(Object.class, new CertificateCellRenderer());
    refreshSystemButton = new JButton();
    fileCertificatePanel = new JPanel();
    fileCertificateScroll = new JScrollPane();
    // Same tooltip scheme as the LDAP table, taking the qualified status from
    // fileCertificateModel.
    fileCertificateTable = new JTable()
    {
      @Override
      public String getToolTipText(MouseEvent e)
      {
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        int rowscount = fileCertificateTable.getRowCount();
        String tooltip = null;
        if (row > -1 && row < rowscount) {
          tooltip = "";
          if (fileCertificateModel.getCertificateEntryAt(row).isCertificateQualified()) {
            tooltip = tooltip + bundle.getString("Certyfikat kwalifikowany") + ":";
          } else {
            tooltip = tooltip + bundle.getString("Certyfikat niekwalifikowany") + ":";
          }
          tooltip = tooltip + SystemUtils.LINE_SEPARATOR;
          int cols = fileCertificateTable.getColumnCount();
          for (int i = 0; i < cols; i++) {
            tooltip = tooltip + fileCertificateTable.getColumnName(i) + ": " + fileCertificateTable.getValueAt(row, i);
            if (i != cols - 1) {
              tooltip = tooltip + SystemUtils.LINE_SEPARATOR;
            }
          }
        }
        return tooltip;
      }

      @Override
      public JToolTip createToolTip()
      {
        MultiLineToolTip tip = new MultiLineToolTip();
        tip.setComponent(this);
        return tip;
      }
    };
    fileCertificateTable.setDefaultRenderer(Object.class, new CertificateCellRenderer());
    addFromFileButton = new JButton();
    selectedCertsPanel = new JPanel();
    selectedCertsTabs = new JTabbedPane();
    selectedCertsScroll = new JScrollPane();
    // Same tooltip scheme again, taking the qualified status from selectedCertsModel; with its
    // single SUBJECT column the tooltip has two lines.
    selectedCertsTable = new JTable()
    {
      @Override
      public String getToolTipText(MouseEvent e)
      {
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        int rowscount = selectedCertsTable.getRowCount();
        String tooltip = null;
        if (row > -1 && row < rowscount) {
          tooltip = "";
          if (selectedCertsModel.getCertificateEntryAt(row).isCertificateQualified()) {
            tooltip = tooltip + bundle.getString("Certyfikat kwalifikowany") + ":";
          } else {
            tooltip = tooltip + bundle.getString("Certyfikat niekwalifikowany") + ":";
          }
          tooltip = tooltip + SystemUtils.LINE_SEPARATOR;
          int cols = selectedCertsTable.getColumnCount();
          for (int i = 0; i < cols; i++) {
            tooltip = tooltip + selectedCertsTable.getColumnName(i) + ": " + selectedCertsTable.getValueAt(row, i);
            if (i != cols - 1) {
              tooltip = tooltip + SystemUtils.LINE_SEPARATOR;
            }
          }
        }
        return tooltip;
      }

      @Override
      public JToolTip createToolTip()
      {
        MultiLineToolTip tip = new MultiLineToolTip();
        tip.setComponent(this);
        return tip;
      }
    };
    selectedCertsTable.setDefaultRenderer(Object.class, new CertificateCellRenderer());
    buttonPanel = new JPanel();
    approveButton = new JButton();
    cancelButton = new JButton();
    selectionButtonPanel = new JPanel();
    addButton = new JButton();
    removeButton = new JButton();
    unnamedPanel = new JPanel();

    // The three source tables show subject and expiry date. setColumnsSizes later depends on these
    // two columns existing.
    fileCertificateModel.setColumnsToShow(new CertificateTableModel.CertificateColumn[]{CertificateTableModel.CertificateColumn.SUBJECT, CertificateTableModel.CertificateColumn.VALID_NOT_AFTER});
    fileCertificateModel.setShowOnlyQualifiedCertificates(false);

    ldapCertificateModel.setColumnsToShow(new CertificateTableModel.CertificateColumn[]{CertificateTableModel.CertificateColumn.SUBJECT, CertificateTableModel.CertificateColumn.VALID_NOT_AFTER});
    ldapCertificateModel.setShowOnlyQualifiedCertificates(false);

    systemCertificateModel.setColumnsToShow(new CertificateTableModel.CertificateColumn[]{CertificateTableModel.CertificateColumn.SUBJECT, CertificateTableModel.CertificateColumn.VALID_NOT_AFTER});
    systemCertificateModel.setShowOnlyQualifiedCertificates(false);

    // The selected list shows only the subject and always includes expired certificates.
    // hideExpiredChanged never touches this model, so an added certificate does not disappear when
    // the filter changes.
    selectedCertsModel.setColumnsToShow(new CertificateTableModel.CertificateColumn[]{CertificateTableModel.CertificateColumn.SUBJECT});
    selectedCertsModel.setShowExpiredCertificates(true);
    selectedCertsModel.setShowOnlyQualifiedCertificates(false);

    // Name and preferred size apply to this panel itself; 700 by 350 is the size it asks for when
    // a host window calls pack().
    setName("Form"); // NOI18N
    setPreferredSize(new Dimension(700, 350));
    setLayout(new GridBagLayout());

    filterPanel.setName("filterPanel"); // NOI18N
    filterPanel.setLayout(new GridBagLayout());

    // Loads the same Messages bundle as the field and hides that field for the rest of this
    // method.
    final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    hideExpiredCheckBox.setText(bundle.getString("MultiCertificateSelectionPanel.hideExpiredCheckBox.text")); // NOI18N
    hideExpiredCheckBox.setName("hideExpiredCheckBox"); // NOI18N
    hideExpiredCheckBox.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        hideExpiredChanged(evt);
      }
    });

    // Row 0 of the filter panel holds the hide-expired box; row 1 holds the qualified-only box
    // with 5 pixels above it.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 1.0;
    filterPanel.add(hideExpiredCheckBox, constraints);

    showOnlyQualifiedCheckBox.setText(bundle.getString("MultiCertificateSelectionPanel.showOnlyQualifiedCheckBox.text")); // NOI18N
    showOnlyQualifiedCheckBox.setName("showOnlyQualifiedCheckBox"); // NOI18N
    showOnlyQualifiedCheckBox.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        showOnlyQualifiedChanged(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(5, 0, 0, 0);
    filterPanel.add(showOnlyQualifiedCheckBox, constraints);

    // The filter panel sits in row 2, column 0 of this panel, under the source tabs.
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(5, 10, 5, 5);
    add(filterPanel, constraints);

    functionalButtonPanel.setName("functionalButtonPanel"); // NOI18N
    functionalButtonPanel.setLayout(new GridBagLayout());

    showButton.setText(bundle.getString("MultiCertificateSelectionPanel.showButton.text")); // NOI18N
    showButton.setEnabled(false);
    showButton.setMinimumSize(new Dimension(100, 23));
    showButton.setName("showButton"); // NOI18N
    showButton.setPreferredSize(new Dimension(100, 23));
    showButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        showCertificateDetails(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    functionalButtonPanel.add(showButton, constraints);

    // functionalButtonPanel goes in row 2, column 1, the right half of the span covered by
    // allCertsPanel, so the Show button lines up under the right edge of the tabs.
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 2;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(5, 5, 5, 5);
    add(functionalButtonPanel, constraints);

    allCertsPanel.setName("allCertsPanel"); // NOI18N
    allCertsPanel.setLayout(new GridBagLayout());

    certificateTabs.setName("certificateTabbedPane");
    certificateTabs.setPreferredSize(new Dimension(375, 185));

    ldapCertificatesPanel.setName("ldapCertificatesPanel"); // NOI18N
    ldapCertificatesPanel.setLayout(new GridBagLayout());

    serverPanel.setName("serverPanel"); // NOI18N
    serverPanel.setLayout(new GridBagLayout());

    serverLabel.setText(bundle.getString("MultiCertificateSelectionPanel.serverLabel.text")); // NOI18N
    serverLabel.setName("serverLabel"); // NOI18N

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 0, 0, 5);
    serverPanel.add(serverLabel, constraints);

    // The combo box shares ldapServerModel with the add, set and remove configuration methods, so
    // changes there show up without further calls.
    ldapServerComboBox.setModel(ldapServerModel);
    ldapServerComboBox.setName("ldapServerConfigurationComboBox"); // NOI18N

    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(0, 5, 0, 0);
    serverPanel.add(ldapServerComboBox, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(10, 10, 5, 10);
    ldapCertificatesPanel.add(serverPanel, constraints);

    findPanel.setName("findPanel"); // NOI18N
    findPanel.setLayout(new GridBagLayout());

    findLabel.setText(bundle.getString("MultiCertificateSelectionPanel.findLabel.text")); // NOI18N
    findLabel.setName("findLabel"); // NOI18N

    constraints = new GridBagConstraints();
    constraints.insets = new Insets(0, 0, 0, 5);
    findPanel.add(findLabel, constraints);

    findTextField.setName("findTextField"); // NOI18N
    // Enter in the search field fires this listener, which hands the action to the Find button.
    findTextField.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        findTextFieldAction(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(0, 5, 0, 5);
    findPanel.add(findTextField, constraints);

    findButton.setText(bundle.getString("MultiCertificateSelectionPanel.findButton.text")); // NOI18N
    findButton.setMinimumSize(new Dimension(100, 23));
    findButton.setName("findButton"); // NOI18N
    findButton.setPreferredSize(new Dimension(100, 23));
    findButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        findLdapCertificates(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.insets = new Insets(0, 5, 0, 0);
    findPanel.add(findButton, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(5, 10, 10, 10);
    ldapCertificatesPanel.add(findPanel, constraints);

    ldapCertificateScroll.setName("ldapCertificateScrollPane"); // NOI18N

    // All four tables get the same setup: 22-pixel rows, no grid lines, one selectable row at a
    // time, and a one-pixel vertical gap between rows.
    ldapCertificateTable.setModel(ldapCertificateModel);
    ldapCertificateTable.setIntercellSpacing(new Dimension(0, 1));
    ldapCertificateTable.setName("ldapCertificateTable"); // NOI18N
    ldapCertificateTable.setRowHeight(22);
    ldapCertificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ldapCertificateTable.setShowHorizontalLines(false);
    ldapCertificateTable.setShowVerticalLines(false);
    ldapCertificateTable.setSurrendersFocusOnKeystroke(true);
    // Mouse, focus and key events go to the named handler methods further down. The system, file
    // and selected tables follow the same pattern.
    ldapCertificateTable.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(final MouseEvent evt) {
        ldapTableMouseClicked(evt);
      }
    });
    ldapCertificateTable.addFocusListener(new FocusAdapter() {

      @Override
      public void focusGained(final FocusEvent evt) {
        ldapTableFocusGained(evt);
      }


      @Override
      public void focusLost(final FocusEvent evt) {
        ldapTableFocusLost(evt);
      }
    });
    ldapCertificateTable.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(final KeyEvent evt) {
        ldapTableKeyPressed(evt);
      }


      @Override
      public void keyTyped(final KeyEvent evt) {
        ldapTableKeyTyped(evt);
      }
    });
    ldapCertificateScroll.setViewportView(ldapCertificateTable);
    // After setViewportView the table's parent is the viewport, so this paints the empty area
    // below the last row white. Called earlier, getParent would still be null.
    ldapCertificateTable.getParent().setBackground(Color.WHITE);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.insets = new Insets(5, 10, 5, 10);
    ldapCertificatesPanel.add(ldapCertificateScroll, constraints);

    // initComponents adds the tabs as LDAP, System, File, but the constructor removes and
    // reinserts them, so this is not the order the user sees.
    certificateTabs.addTab(bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), ldapCertificatesPanel); // NOI18N

    systemCertificatePanel.setName("systemCertificatePanel"); // NOI18N
    systemCertificatePanel.setLayout(new GridBagLayout());

    systemCertificateScroll.setName("systemCertificateScrollPane"); // NOI18N

    systemCertificateTable.setModel(systemCertificateModel);
    systemCertificateTable.setIntercellSpacing(new Dimension(0, 1));
    systemCertificateTable.setName("systemCertificateTable"); // NOI18N
    systemCertificateTable.setRowHeight(22);
    systemCertificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    systemCertificateTable.setShowHorizontalLines(false);
    systemCertificateTable.setShowVerticalLines(false);
    systemCertificateTable.setSurrendersFocusOnKeystroke(true);
    systemCertificateTable.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(final MouseEvent evt) {
        systemTableMouseClicked(evt);
      }
    });
    systemCertificateTable.addFocusListener(new FocusAdapter() {

      @Override
      public void focusGained(final FocusEvent evt) {
        systemTableFocusGained(evt);
      }


      @Override
      public void focusLost(final FocusEvent evt) {
        systemTableFocusLost(evt);
      }
    });
    systemCertificateTable.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(final KeyEvent evt) {
        systemTableKeyPressed(evt);
      }


      @Override
      public void keyTyped(final KeyEvent evt) {
        systemTableKeyTyped(evt);
      }
    });
    systemCertificateScroll.setViewportView(systemCertificateTable);
    systemCertificateTable.getParent().setBackground(Color.WHITE);

    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.insets = new Insets(10, 10, 5, 10);
    systemCertificatePanel.add(systemCertificateScroll, constraints);

    // The refresh button sits right-aligned under the system table, in row 1 of the system panel.
    refreshSystemButton.setText(bundle.getString("MultiCertificateSelectionPanel.refreshSystemCertificatesButton.text")); // NOI18N
    refreshSystemButton.setMinimumSize(new Dimension(100, 23));
    refreshSystemButton.setName("refreshSystemCertificatesButton"); // NOI18N
    refreshSystemButton.setPreferredSize(new Dimension(100, 23));
    refreshSystemButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        refreshSystemCertificates(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(5, 10, 10, 10);
    systemCertificatePanel.add(refreshSystemButton, constraints);

    certificateTabs.addTab(bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"), systemCertificatePanel); // NOI18N

    fileCertificatePanel.setName("fileCertificatePanel"); // NOI18N
    fileCertificatePanel.setLayout(new GridBagLayout());

    fileCertificateScroll.setName("fileCertificateScrollPane"); // NOI18N

    fileCertificateTable.setModel(fileCertificateModel);
    fileCertificateTable.setIntercellSpacing(new Dimension(0, 1));
    fileCertificateTable.setName("fileCertificateTable"); // NOI18N
    fileCertificateTable.setRowHeight(22);
    fileCertificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    fileCertificateTable.setShowHorizontalLines(false);
    fileCertificateTable.setShowVerticalLines(false);
    fileCertificateTable.setSurrendersFocusOnKeystroke(true);
    fileCertificateTable.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(final MouseEvent evt) {
        fileTableMouseClicked(evt);
      }
    });
    fileCertificateTable.addFocusListener(new FocusAdapter() {

      @Override
      public void focusGained(final FocusEvent evt) {
        fileTableFocusGained(evt);
      }


      @Override
      public void focusLost(final FocusEvent evt) {
        fileTableFocusLost(evt);
      }
    });
    fileCertificateTable.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(final KeyEvent evt) {
        fileTableKeyPressed(evt);
      }


      @Override
      public void keyTyped(final KeyEvent evt) {
        fileTableKeyTyped(evt);
      }
    });
    fileCertificateScroll.setViewportView(fileCertificateTable);
    fileCertificateTable.getParent().setBackground(Color.WHITE);

    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.insets = new Insets(10, 10, 5, 10);
    fileCertificatePanel.add(fileCertificateScroll, constraints);

    // The add-from-file button sits right-aligned under the file table, the same way as the
    // refresh button on the system tab.
    addFromFileButton.setText(bundle.getString("MultiCertificateSelectionPanel.addCertFromFileButton.text")); // NOI18N
    addFromFileButton.setMinimumSize(new Dimension(100, 23));
    addFromFileButton.setName("addCertFromFileButton"); // NOI18N
    addFromFileButton.setPreferredSize(new Dimension(100, 23));
    addFromFileButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        addCertificateFromFile(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(5, 10, 10, 10);
    fileCertificatePanel.add(addFromFileButton, constraints);

    certificateTabs.addTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), fileCertificatePanel); // NOI18N

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    // certificateTabs fills allCertsPanel, which spans columns 0 and 1 of row 1 with weightx 0.5.
    // The selected list in column 3 has the same weight, so extra width is split evenly between
    // the two lists.
    allCertsPanel.add(certificateTabs, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 0.5;
    constraints.weighty = 1.0;
    constraints.insets = new Insets(5, 10, 5, 5);
    add(allCertsPanel, constraints);

    selectedCertsPanel.setName("selectedCertsPanel"); // NOI18N
    selectedCertsPanel.setLayout(new GridBagLayout());

    selectedCertsTabs.setName("selectedCertsTabbedPane");
    selectedCertsTabs.setPreferredSize(new Dimension(250, 185));

    selectedCertsScroll.setName("selectedCertsScrollPane"); // NOI18N

    selectedCertsTable.setModel(selectedCertsModel);
    selectedCertsTable.setIntercellSpacing(new Dimension(0, 1));
    selectedCertsTable.setName("selectedCertsTable"); // NOI18N
    selectedCertsTable.setRowHeight(22);
    selectedCertsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    selectedCertsTable.setShowHorizontalLines(false);
    selectedCertsTable.setShowVerticalLines(false);
    selectedCertsTable.setSurrendersFocusOnKeystroke(true);
    selectedCertsTable.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(final MouseEvent evt) {
        selectedTableMouseClicked(evt);
      }
    });
    selectedCertsTable.addFocusListener(new FocusAdapter() {

      @Override
      public void focusGained(final FocusEvent evt) {
        selectedTableFocusGained(evt);
      }


      @Override
      public void focusLost(final FocusEvent evt) {
        selectedTableFocusLost(evt);
      }
    });
    selectedCertsTable.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(final KeyEvent evt) {
        selectedTableKeyPressed(evt);
      }


      @Override
      public void keyTyped(final KeyEvent evt) {
        selectedTableKeyTyped(evt);
      }
    });
    selectedCertsScroll.setViewportView(selectedCertsTable);
    selectedCertsTable.getParent().setBackground(Color.WHITE);

    // The selected list sits inside a tab pane with a single tab.
    selectedCertsTabs.addTab(bundle.getString("MultiCertificateSelectionPanel.selectedCertsScrollPane.TabConstraints.tabTitle"), selectedCertsScroll); // NOI18N

    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    selectedCertsPanel.add(selectedCertsTabs, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 3;
    constraints.gridy = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 0.5;
    constraints.weighty = 1.0;
    constraints.insets = new Insets(5, 5, 5, 10);
    add(selectedCertsPanel, constraints);

    buttonPanel.setName("buttonPanel"); // NOI18N
    buttonPanel.setLayout(new GridBagLayout());

    // Approve starts disabled; updateButtons enables it once the selected list has rows.
    approveButton.setText(bundle.getString("MultiCertificateSelectionPanel.approveButton.text")); // NOI18N
    approveButton.setEnabled(false);
    approveButton.setMinimumSize(new Dimension(100, 23));
    approveButton.setName(APPROVE_BUTTON_NAME);
    approveButton.setPreferredSize(new Dimension(100, 23));
    approveButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        approve(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 0.5;
    buttonPanel.add(approveButton, constraints);

    // Cancel gets no listener here; its actions come only from addCancelButtonActionListener.
    cancelButton.setText(bundle.getString("MultiCertificateSelectionPanel.cancelButton.text")); // NOI18N
    cancelButton.setMinimumSize(new Dimension(100, 23));
    cancelButton.setName(CANCEL_BUTTON_NAME);
    cancelButton.setPreferredSize(new Dimension(100, 23));

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.EAST;
    constraints.weightx = 0.5;
    buttonPanel.add(cancelButton, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 3;
    constraints.gridwidth = 4;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(5, 10, 10, 10);
    add(buttonPanel, constraints);

    selectionButtonPanel.setName("selectionButtonPanel"); // NOI18N
    selectionButtonPanel.setLayout(new GridBagLayout());

    addButton.setText(bundle.getString("MultiCertificateSelectionPanel.addButton.text")); // NOI18N
    addButton.setToolTipText(bundle.getString("MultiCertificateSelectionPanel.addButton.toolTipText")); // NOI18N
    addButton.setName("addButton"); // NOI18N
    addButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        addSelectedCertificate(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.SOUTH;
    constraints.weighty = 0.5;
    constraints.insets = new Insets(5, 0, 5, 0);
    // Add is anchored to the bottom of the upper half and Remove to the top of the lower half
    // (weighty 0.5 each), which keeps the pair together at the vertical centre of the column.
    selectionButtonPanel.add(addButton, constraints);

    removeButton.setText(bundle.getString("MultiCertificateSelectionPanel.removeButton.text")); // NOI18N
    removeButton.setToolTipText(bundle.getString("MultiCertificateSelectionPanel.removeButton.toolTipText")); // NOI18N
    removeButton.setName("removeButton"); // NOI18N
    removeButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent evt) {
        removeSelectedCertificate(evt);
      }
    });

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.weighty = 0.5;
    constraints.insets = new Insets(5, 0, 5, 0);
    selectionButtonPanel.add(removeButton, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(5, 5, 5, 5);
    add(selectionButtonPanel, constraints);

    // Empty filler panel in row 2, columns 2 and 3, beside the Show button.
    unnamedPanel.setName("jPanel1"); // NOI18N

    constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 2;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.BOTH;
    add(unnamedPanel, constraints);
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Zabezpiecza tekst wstawiany do filtra LDAP, maskując znaki specjalne (RFC 4515).
   */
  private static String escapeLdapFilterValue(final String value) {
    // Each special character becomes a backslash plus its two-digit hex code, so user text cannot
    // add wildcards or filter structure. Example: a*b(c) becomes a\2ab\28c\29. Every other
    // character, non-ASCII included, is copied unchanged. A null value throws
    // NullPointerException; findLdapCertificates calls this only for non-blank text.
    final StringBuilder escaped = new StringBuilder(value.length());

    for (final char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }

    return escaped.toString();
  }

  /**
   * Runs one directory search synchronously inside the action handler. It opens an ldap URL for
   * the selected configuration, describes the search through request properties, reads
   * certificates one after another from the response stream, and replaces the LDAP table contents
   * with them. Any I/O failure other than a server size limit ends the search and leaves the
   * previous results in the table. The finally block releases the connection and restores the
   * cursor and buttons on every path.
   */
  private void findLdapCertificates(final ActionEvent evt) {
    // Null when nothing is selected, for instance after setLDAPConfigurations(null). Only a
    // warning is logged, and nothing else changes.
    final LdapServerConfiguration selectedConfiguration = (LdapServerConfiguration) ldapServerModel.getSelectedItem();

    if (selectedConfiguration == null) {
      log.warn("Nie znaleziono konfiguracji serwera LDAP do wykorzystania");
      return;
    }

    LdapURLConnection connection = null;
    InputStream connectionInput = null;

    try {
      setCursor(PREDEFINIED_WAIT_CURSOR);

      final ArrayList<CertificateEntry> newCertificates = new ArrayList<CertificateEntry>();

      // The file part is empty; the search base, attribute, scope and filter are all given as
      // request properties below. The port comes straight from the configuration.
      final URL url = new URL("ldap", selectedConfiguration.getHostname(), selectedConfiguration.getPort(), "");
      connection = (LdapURLConnection) url.openConnection();

      if (selectedConfiguration.getBaseDN() != null) {
        // The dn property names the search base. Without it, whatever default the handler uses
        // applies.
        connection.setRequestProperty("dn", selectedConfiguration.getBaseDN());
      }

      // Asks for the binary userCertificate attribute and searches the whole subtree below the
      // base DN.
      connection.setRequestProperty("attributeDescription", "userCertificate;binary");
      connection.setRequestProperty("scope", "sub");
      // This limit must stay equal to maxResults. The check after the search treats exactly maxResults results as a
      // possibly truncated search, so changing only one of the two breaks that notice.
      connection.setRequestProperty("sizeLimit", "50");

      // A blank search text matches every entry that has a cn attribute. Otherwise the escaped
      // text is searched as a substring. Example: the text kow gives
      // (|(cn=*kow*)(mail=*kow*)(sn=*kow*)).
      final String text = findTextField.getText();

      if (StringUtils.isBlank(text)) {
        // filter-item => filter-simple => present => attribute "cn"
        connection.setRequestProperty("filter", "(cn=*)");
      } else {
        // wyszukiwanie fragmentu tekstu w atrybutach cn, mail lub sn
        final String escapedText = escapeLdapFilterValue(text);
        connection.setRequestProperty("filter", "(|(cn=*" + escapedText + "*)(mail=*" + escapedText + "*)(sn=*" + escapedText + "*))");
      }

      // Opening the stream runs the search. Connection errors surface here as IOException and go
      // to the outer catch.
      connectionInput = connection.getInputStream();

      boolean eos = false;

      // The stream carries the returned certificates back to back. Each X509Certificate
      // constructor call consumes one, and an EOFException marks the end of the stream.
      while (!eos) {
        try {
          X509Certificate certificate = new X509Certificate(connectionInput);
          final CertificateEntry entry = new CertificateEntry(certificate, null);
          newCertificates.add(entry);
          log.debug("Pobrano certyfikat: " + CertificateStrings.getSubjectFriendlyName(certificate));
        } catch (EOFException ex) {
          log.debug("Koniec strumienia certyfikat\u00f3w");
          eos = true;
        } catch (IOException e) {
          // A server-side size limit arrives as an IOException caused by LimitExceededException.
          // The certificates read so far are kept, the user is told how many there are, and
          // reading stops. Any other IOException is rethrown and ends the whole search.
          if (e.getCause() instanceof LimitExceededException) {
            log.debug("Serwer LDAP ograniczy\u0142 ilo\u015b\u0107 pobieranych certyfikat\u00f3w do " + newCertificates.size(), e);

            JOptionPane.showMessageDialog(this, String.format(
                    bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.serverLimitReached.message"), newCertificates.size()),
                    bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.serverLimitReached.title"), JOptionPane.INFORMATION_MESSAGE);

            eos = true;
          } else {
            throw e;
          }
        } catch (CertificateException e) {
          // A certificate that fails to parse is only logged, and the loop goes on reading the
          // stream.
          log.error("B\u0142\u0105d podczas parsowania certyfikatu: " + e.toString(), e);
        }
      }

      // Replaces the previous search results instead of adding to them.
      ldapCertificateModel.setCertificates(newCertificates);

      // Preselects the first row when nothing is selected, so Show and Add work without a click.
      if (ldapCertificateTable.getSelectedRow() == -1) {
        if (ldapCertificateTable.getRowCount() > 0) {

          ldapCertificateTable.setRowSelectionInterval(0, 0);
        }
      }

      // Example: 50 returned certificates bring up the notice, with 50 in its message; 49 do not.
      if (newCertificates.size() == maxResults) {
        JOptionPane.showMessageDialog(this,
                String.format(bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.configurationLimitReached.message"), maxResults),
                bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.configurationLimitReached.title"), JOptionPane.INFORMATION_MESSAGE);
      }

    } catch (MalformedURLException e) {
      // MalformedURLException is a subclass of IOException, so this catch has to come before the
      // IOException one.
      log.error("Niepoprawny adres serwera LDAP", e);
      FaultUtils.showFault(this,
              bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.malformedURLException.message"), e);
      return;
    } catch (IOException e) {
      log.error("B\u0142\u0105d I/O podczas pobierania odpowiedzi serwera LDAP: " + e.toString(), e);
      FaultUtils.showFault(this,
              bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.ioError.message"), e);
      return;
    } catch (Throwable e) {
      // Everything else, including Error subclasses and runtime exceptions, ends up here and is
      // shown with the generic message.
      log.error("Wyst\u0105pi\u0142 b\u0142\u0105d podczas pobierania listy certyfikat\u00f3w", e);
      FaultUtils.showFault(this,
              bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.globalError.message"), e);
      return;
    } finally {
      // closeQuietly accepts the null stream left when the search failed before getInputStream.
      IOUtils.closeQuietly(connectionInput);

      if (connection != null) {
        connection.disconnect();
      }

      // Restores the default cursor. The finally block also runs after the early returns in the
      // catch blocks.
      setCursor(null);
      updateButtons();
    }
  }

  /**
   * doClick has no effect while Find is disabled, so Enter in the field does nothing until a
   * server configuration exists.
   */
  private void findTextFieldAction(final ActionEvent evt) {
    findButton.doClick();
  }

  /**
   * Selected means hide, so each source model gets the negated value as its show-expired flag. The
   * selected list is left alone and keeps showing expired certificates.
   */
  private void hideExpiredChanged(final ActionEvent evt) {
    try {
      setCursor(PREDEFINIED_WAIT_CURSOR);

      ldapCertificateModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
      systemCertificateModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
      fileCertificateModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
    } catch (Exception e) {
      log.error("B\u0142\u0105d podczas filtrowania listy certyfikat\u00f3w", e);
      FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.hideExpiredCheckBoxActionPerformed.error.message"), e);
      return;
    } finally {
      setCursor(null);
      updateButtons();
    }
  }

  /**
   * Applies the box state to the three source models but not to the selected list. The constructor
   * hides the box until a caller passes true to setShowOnlyQualifiedCheckBoxVisible.
   */
  private void showOnlyQualifiedChanged(final ActionEvent evt) {
    try {
      setCursor(PREDEFINIED_WAIT_CURSOR);

      ldapCertificateModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
      systemCertificateModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
      fileCertificateModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
    } catch (Exception e) {
      log.error("B\u0142\u0105d podczas filtrowania listy certyfikat\u00f3w", e);
      FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.showOnlyQualifiedCheckBoxActionPerformed.error.message"), e);
      return;
    } finally {
      setCursor(null);
      updateButtons();
    }
  }

  /**
   * Opens a modal CertificateDialog for the selected row of the visible tab and returns silently
   * when no row is selected. Because the dialog is modal, the call blocks until it closes.
   */
  private void showCertificateDetails(final ActionEvent evt) {
    try {
      java.security.cert.X509Certificate certificate = null;

      final Component component = certificateTabs.getSelectedComponent();

      if (component.equals(ldapCertificatesPanel)) {
        final int selectedRow = ldapCertificateTable.getSelectedRow();

        if (selectedRow == -1) {
          return;
        }

        certificate = ldapCertificateModel.getCertificateAt(selectedRow);
      } else if (component.equals(systemCertificatePanel)) {
        final int selectedRow = systemCertificateTable.getSelectedRow();

        if (selectedRow == -1) {
          return;
        }

        certificate = systemCertificateModel.getCertificateAt(selectedRow);
      } else if (component.equals(fileCertificatePanel)) {
        final int selectedRow = fileCertificateTable.getSelectedRow();

        if (selectedRow == -1) {
          return;
        }

        certificate = fileCertificateModel.getCertificateAt(selectedRow);
      } else {
        // Reached only for a tab component that is none of the three panels. AssertionError is an
        // Error, so the catch below does not handle it.
        throw new AssertionError();
      }

      // The variable's java.security.cert type is what CertificateDialog is constructed with here;
      // the model's getCertificateAt supplies it.
      final CertificateDialog dialog = new CertificateDialog(certificate);
      dialog.setLocationRelativeTo(this);
      dialog.setModal(true);
      dialog.setVisible(true);
    } catch (Exception e) {
      log.error("B\u0142\u0105d podczas wy\u015bwietlania wybranego certyfikatu", e);
      FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.showButtonActionPerformed.error.message"), e);
      return;
    }
  }

  /**
   * Selecting the first row when the table gains focus lets a keyboard user press Enter to add
   * without clicking a row first.
   */
  private void ldapTableFocusGained(final FocusEvent evt) {
    if (ldapCertificateTable.getSelectedRow() == -1) {
      if (ldapCertificateTable.getRowCount() > 0) {
        ldapCertificateTable.setRowSelectionInterval(0, 0);
      }
    }

    updateButtons();
  }

  private void ldapTableFocusLost(final FocusEvent evt) {
    updateButtons();
  }

  /**
   * Tab moves focus out of the table instead of between cells. Enter adds the selected row.
   * Consuming the event stops JTable's own Enter binding from running afterwards and moving the
   * selection to the next row.
   */
  private void ldapTableKeyPressed(final KeyEvent evt) {
    // Obsługa klawisza tab (przeniesienie focusu do innego komponentu)
    if (evt.getKeyCode() == KeyEvent.VK_TAB) {
      WindowUtils.transferFocusAndConsume(evt);
    } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      addButton.doClick();
      evt.consume();
    }
  }

  private void ldapTableKeyTyped(final KeyEvent evt) {
    updateButtons();
  }

  /**
   * A double click arrives as two events. The first, with click count 1, refreshes the buttons
   * after the selection change. The second, with count 2 and the left button, clicks Add for the
   * row just selected.
   */
  private void ldapTableMouseClicked(final MouseEvent evt) {
    if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() >= 2) {
      addButton.doClick();
    } else {
      updateButtons();
    }
  }

  /**
   * Metoda uruchamiana w wypadku zatwierdzenia wyboru przez użytkownika. Wypełnia listę zaznaczonych certyfikatów i zawiadamia
   * ewentualnych subskrybentów o zaistnieniu faktu.
   */
  private void approve(final ActionEvent evt) {
    if (selectedCertsModel.getVisibleCertificates().size() == -1) {
      throw new RuntimeException("No certificate selected in table!");
    }

    // The approved list is the selected model's visible certificates. That model shows expired
    // entries and does not limit itself to qualified ones, so this is every certificate the user
    // added.
    selectedCertificates = selectedCertsModel.getVisibleCertificates();

    // Listeners run in the order they were added, receive the approve button's event, and are
    // called after selectedCertificates is set.
    final ActionListener[] listeners = listenerList.getListeners(ActionListener.class);

    for (final ActionListener listener : listeners) {
      listener.actionPerformed(evt);
    }
  }

  /**
   * Copies the selected row of the visible source tab into the selected list. contains skips a
   * certificate already there, so adding the same row twice leaves one entry. Every early return
   * still passes through finally, which restores the cursor and the button state.
   */
  private void addSelectedCertificate(final ActionEvent evt) {
    try {
      setCursor(PREDEFINIED_WAIT_CURSOR);

      final Component component = certificateTabs.getSelectedComponent();

      if (component.equals(ldapCertificatesPanel)) {
        final int selectedRow = ldapCertificateTable.getSelectedRow();

        if (selectedRow == -1) {
          return;
        }

        final CertificateEntry entry = ldapCertificateModel.getCertificateEntryAt(selectedRow);

        if (entry == null) {
          return;
        }

        if (false == selectedCertsModel.contains(entry)) {
          selectedCertsModel.addCertificate(entry);
        }
      } else if (component.equals(systemCertificatePanel)) {
        final int selectedRow = systemCertificateTable.getSelectedRow();

        if (selectedRow == -1) {
          return;
        }

        final CertificateEntry entry = systemCertificateModel.getCertificateEntryAt(selectedRow);

        if (entry == null) {
          return;
        }

        if (false == selectedCertsModel.contains(entry)) {
          selectedCertsModel.addCertificate(entry);
        }
      } else if (component.equals(fileCertificatePanel)) {
        final int selectedRow = fileCertificateTable.getSelectedRow();

        if (selectedRow == -1) {
          return;
        }

        final CertificateEntry entry = fileCertificateModel.getCertificateEntryAt(selectedRow);

        if (entry == null) {
          return;
        }

        if (false == selectedCertsModel.contains(entry)) {
          selectedCertsModel.addCertificate(entry);
        }
      } else {
        // As in showCertificateDetails, this is reached only for a tab component outside the three
        // panels. There is no catch here, so it propagates to whoever clicked Add.
        throw new AssertionError();
      }
    } finally {
      setCursor(null);
      updateButtons();
    }
  }

  /**
   * Removes the selected row, then selects the row now at the same index, or the new last row.
   * Example: with three rows, removing row 2 leaves two rows, and min(2, 1) selects row 1.
   * Removing the only row gives min(0, -1) = -1, and nothing is selected.
   */
  private void removeSelectedCertificate(final ActionEvent evt) {
    try {
      setCursor(PREDEFINIED_WAIT_CURSOR);

      final int selectedRow = selectedCertsTable.getSelectedRow();

      if (selectedRow == -1) {
        return;
      }

      final CertificateEntry entry = selectedCertsModel.getCertificateEntryAt(selectedRow);

      if (entry == null) {
        return;
      }

      selectedCertsModel.removeCertificate(entry);

      final int newSelectedRow = Math.min(selectedRow, selectedCertsModel.getRowCount() - 1);

      if (newSelectedRow == -1) {
        return;
      }

      selectedCertsTable.setRowSelectionInterval(newSelectedRow, newSelectedRow);
    } finally {
      setCursor(null);
      updateButtons();
    }
  }

  /**
   * Same first-row preselection as the source tables, so Delete works right after tabbing into the
   * list.
   */
  private void selectedTableFocusGained(final FocusEvent evt) {
    if (selectedCertsTable.getSelectedRow() == -1) {
      if (selectedCertsTable.getRowCount() > 0) {
        selectedCertsTable.setRowSelectionInterval(0, 0);
      }
    }

    updateButtons();
  }

  private void selectedTableFocusLost(final FocusEvent evt) {
    updateButtons();
  }

  /**
   * Delete removes the selected certificate. doClick is ignored while Remove is disabled, which is
   * when the list is empty.
   */
  private void selectedTableKeyPressed(final KeyEvent evt) {
    // Obsługa klawisza tab (przeniesienie focusu do innego komponentu)
    if (evt.getKeyCode() == KeyEvent.VK_TAB) {
      WindowUtils.transferFocusAndConsume(evt);
    } else if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
      removeButton.doClick();
    }
  }

  private void selectedTableKeyTyped(final KeyEvent evt) {
    updateButtons();
  }

  /**
   * Clicks in the selected list never add or remove anything; they only refresh the buttons.
   */
  private void selectedTableMouseClicked(final MouseEvent evt) {
    updateButtons();
  }

  /**
   * Reloads the certificate store, replaces the system table with its full contents, then
   * preselects the first row when none is selected. Any exception is logged and shown. If loading
   * fails before removeAllCertificates, the previous table contents stay.
   */
  private void refreshSystemCertificates(final ActionEvent evt) {
    try {
      setCursor(PREDEFINIED_WAIT_CURSOR);

      // Which certificates engineLoad reads with a null stream and password is decided inside
      // CertificateStore.
      certificateStore.engineLoad(null, null);
      final Collection store = certificateStore.getCertificates();

      // Clearing first makes a refresh replace the list instead of adding to it.
      systemCertificateModel.removeAllCertificates();
      systemCertificateModel.addCertificates(store);

      if (systemCertificateTable.getSelectedRow() == -1) {
        if (systemCertificateTable.getRowCount() > 0) {
          systemCertificateTable.setRowSelectionInterval(0, 0);
        }
      }
    } catch (Exception e) {
      log.error("B\u0142\u0105d podczas pobierania listy certyfikat\u00f3w z Magazynu Windows", e);
      FaultUtils.showFault(this, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas pobierania listy certyfikat\u00f3w z Magazynu Windows", e);
      return;
    } finally {
      setCursor(null);
      updateButtons();
    }
  }

  /**
   * Same first-row preselection on focus as the LDAP table.
   */
  private void systemTableFocusGained(final FocusEvent evt) {
    if (systemCertificateTable.getSelectedRow() == -1) {
      if (systemCertificateTable.getRowCount() > 0) {
        systemCertificateTable.setRowSelectionInterval(0, 0);
      }
    }

    updateButtons();
  }

  private void systemTableFocusLost(final FocusEvent evt) {
    updateButtons();
  }

  /**
   * Same Tab and Enter handling as the LDAP table: Enter clicks Add and is consumed.
   */
  private void systemTableKeyPressed(final KeyEvent evt) {
    // Obsługa klawisza tab (przeniesienie focusu do innego komponentu)
    if (evt.getKeyCode() == KeyEvent.VK_TAB) {
      WindowUtils.transferFocusAndConsume(evt);
    } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      addButton.doClick();
      evt.consume();
    }
  }

  private void systemTableKeyTyped(final KeyEvent evt) {
    updateButtons();
  }

  /**
   * Same double-click-to-add handling as the LDAP table.
   */
  private void systemTableMouseClicked(final MouseEvent evt) {
    if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() >= 2) {
      addButton.doClick();
    } else {
      updateButtons();
    }
  }

  /**
   * Lets the user pick several .cer or .crt files and adds each readable certificate to the file
   * table. Files are handled one at a time: a failure in one shows a fault dialog, and the loop
   * moves on to the next. Buttons are refreshed whether or not the chooser was approved.
   */
  private void addCertificateFromFile(final ActionEvent evt) {
    final JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileFilter(new FileFilter() {

      @Override
      public boolean accept(final File f) {
        // Directories are accepted so the chooser can navigate into them. Files match on a
        // case-insensitive extension, so CERT.CER is listed too.
        if (f != null) {
          if (f.isDirectory()) {
            return true;
          } else if (f.isFile()) {
            if (f.getName().toLowerCase().endsWith(".cer") || f.getName().toLowerCase().endsWith(".crt")) {
              return true;
            }
          }
        }

        return false;
      }


      @Override
      public String getDescription() {
        return bundle.getString("MultiCertificateSelectionPanel.addCertFromFileButton.certificateFilter.name");
      }
    });
    // With the accept-all filter turned off, the filter above is the only one offered.
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.setMultiSelectionEnabled(true);

    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      final File[] files = fileChooser.getSelectedFiles();

      for (final File file : files) {
        InputStream fis = null;

        try {
          fis = new FileInputStream(file);

          final X509Certificate certificate = CertificateConverter.openCertificate(fis);

          // A null from openCertificate skips the file without any message.
          if (certificate == null) {
            continue;
          }

          final CertificateEntry entry = new CertificateEntry(certificate, null);

          // A certificate already in the file table is not added again.
          if (false == fileCertificateModel.contains(entry)) {
            fileCertificateModel.addCertificate(entry);

            if (fileCertificateTable.getSelectedRow() == -1) {
              if (fileCertificateTable.getRowCount() > 0) {
                fileCertificateTable.setRowSelectionInterval(0, 0);
              }
            }
          }
        } catch (Exception e) {
          log.error("B\u0142\u0105d podczas dodawania certyfikatu z pliku: " + file, e);
          FaultUtils.showFault(this, "B\u0142\u0105d podczas wczytywania certyfikatu z pliku: " + file, e);
        } finally {
          // Closes the stream for every file, including ones skipped by continue and ones that
          // failed to parse.
          IOUtils.closeQuietly(fis);
        }
      }
    }

    updateButtons();
  }

  /**
   * Same first-row preselection on focus as the LDAP table.
   */
  private void fileTableFocusGained(final FocusEvent evt) {
    if (fileCertificateTable.getSelectedRow() == -1) {
      if (fileCertificateTable.getRowCount() > 0) {
        fileCertificateTable.setRowSelectionInterval(0, 0);
      }
    }

    updateButtons();
  }

  private void fileTableFocusLost(final FocusEvent evt) {
    updateButtons();
  }

  /**
   * Same Tab and Enter handling as the LDAP table.
   */
  private void fileTableKeyPressed(final KeyEvent evt) {
    // Obsługa klawisza tab (przeniesienie focusu do innego komponentu)
    if (evt.getKeyCode() == KeyEvent.VK_TAB) {
      WindowUtils.transferFocusAndConsume(evt);
    } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      addButton.doClick();
      evt.consume();
    }
  }

  private void fileTableKeyTyped(final KeyEvent evt) {
    updateButtons();
  }

  /**
   * Same double-click-to-add handling as the LDAP table.
   */
  private void fileTableMouseClicked(final MouseEvent evt) {
    if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() >= 2) {
      addButton.doClick();
    } else {
      updateButtons();
    }
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JPanel allCertsPanel;

  private javax.swing.JButton addButton;

  private javax.swing.JButton addFromFileButton;

  private javax.swing.JButton approveButton;

  private javax.swing.JPanel buttonPanel;

  private javax.swing.JButton cancelButton;

  /**
   * Holds the source tabs. Which tabs are present, and their order, change at run time through the
   * three set...TabVisible methods.
   */
  private javax.swing.JTabbedPane certificateTabs;

  private javax.swing.JPanel fileCertificatePanel;

  private javax.swing.JScrollPane fileCertificateScroll;

  private pl.pelritec.procertum.dialogs.CertificateTableModel fileCertificateModel;

  private javax.swing.JTable fileCertificateTable;

  private javax.swing.JPanel filterPanel;

  private javax.swing.JButton findButton;

  private javax.swing.JLabel findLabel;

  private javax.swing.JPanel findPanel;

  private javax.swing.JTextField findTextField;

  private javax.swing.JPanel functionalButtonPanel;

  private javax.swing.JCheckBox hideExpiredCheckBox;

  /**
   * Filler at row 2, columns 2 and 3; it has no content.
   */
  private javax.swing.JPanel unnamedPanel;

  private javax.swing.JScrollPane ldapCertificateScroll;

  private pl.pelritec.procertum.dialogs.CertificateTableModel ldapCertificateModel;

  private javax.swing.JTable ldapCertificateTable;

  private javax.swing.JPanel ldapCertificatesPanel;

  private javax.swing.JComboBox ldapServerComboBox;

  /**
   * Shared by ldapServerComboBox and the LDAP configuration methods. Its selected item is the
   * server findLdapCertificates queries.
   */
  private javax.swing.DefaultComboBoxModel ldapServerModel;

  private javax.swing.JButton refreshSystemButton;

  private javax.swing.JButton removeButton;

  private javax.swing.JPanel selectedCertsPanel;

  private javax.swing.JScrollPane selectedCertsScroll;

  /**
   * Backs the list the user builds; approve reads its visible certificates.
   */
  private pl.pelritec.procertum.dialogs.CertificateTableModel selectedCertsModel;

  private javax.swing.JTabbedPane selectedCertsTabs;

  private javax.swing.JTable selectedCertsTable;

  private javax.swing.JPanel selectionButtonPanel;

  private javax.swing.JLabel serverLabel;

  private javax.swing.JPanel serverPanel;

  private javax.swing.JButton showButton;

  private javax.swing.JCheckBox showOnlyQualifiedCheckBox;

  private javax.swing.JPanel systemCertificatePanel;

  private javax.swing.JScrollPane systemCertificateScroll;

  private pl.pelritec.procertum.dialogs.CertificateTableModel systemCertificateModel;

  private javax.swing.JTable systemCertificateTable;

// End of variables declaration//GEN-END:variables
}
