/*
 * Shows a dialog around a directory-browsing component, with a file-filter combo, a "search
 * subdirectories" checkbox, and create-folder, open and cancel buttons. A property-change listener
 * on the inner chooser copies each inline selection into selectedDirectory, which createFolder and
 * getSelectedFile read. showDialog resets status, shows the dialog and returns the status that
 * approve or cancel stored before disposing it. The dialog registers itself as key listener on
 * each component and as container listener on each container, so components added later also react
 * to Escape. Callers set filters, visibility and the current directory before showDialog and read
 * the selection and checkbox afterwards.
 */
package pl.pelritec.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.WindowUtils;

/**
 * Listens to its own component tree: ContainerListener keeps key-listener registrations in step
 * with added and removed children, and KeyListener handles Escape.
 */
public class JDirectoryChooser extends javax.swing.JDialog implements ContainerListener, KeyListener {

    private static final Logger log = LoggerFactory.getLogger(JDirectoryChooser.class);

    /**
     * Wybrany katalog
     */
    private File selectedDirectory = null;
    /**
     * Aktualnie przeglądany katalog
     */
    private File currentDirectory = null;

    /**
     * model obsługujący filtry
     */
    private FileFilterComboBoxModel filterModel = null;

    /**
     * zmienna zawierajaca informacje o sposobie zamkniecia okna
     */
    int status = JFileChooser.CANCEL_OPTION;
    private JButton cancelButton;
    private JButton createDirectoryButton;
    private JButton openButton;
    private JComboBox fileFilterCombo;
    /**
     * Fully qualified because this class has the same simple name; it is the component that
     * actually lists directories.
     */
    private com.l2fprod.common.swing.JDirectoryChooser chooser;
    private JPanel buttonPanel;
    private JCheckBox searchSubdirsCheckBox;
    private JLabel typeLabel;
    /**
     * Holds the binding that makes typeLabel the label for fileFilterCombo; it takes effect at
     * bindingGroup.bind() at the end of initComponents.
     */
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;

    /**
     *
     * @param parent ramka nadrzędna
     * @param modal czy modalny
     * @param currentDirectory Aktualnie przetwarzany katalog
     */
    public JDirectoryChooser(final java.awt.Frame parent, final boolean modal, final File currentDirectory) {
        // setCurrentDirectory uses the chooser built by the delegated constructor, so it can only
        // run after this call.
        this(parent, modal);
        this.currentDirectory = currentDirectory;
        this.setCurrentDirectory(currentDirectory);
    }

    /** Konstruktor
     *
     * @param parent - ramka nadrzędna
     * @param modal - czy modalny
     */
    public JDirectoryChooser(final java.awt.Frame parent, final boolean modal) {
        super(parent, modal);
        // Runs before initComponents, so it reaches the dialog's existing panes. Each component
        // that initComponents later adds fires componentAdded and gets registered too.
        this.addKeyListenerRecursively(this);
        this.initComponents();

        // Must follow initComponents because it replaces the placeholder combo model set there.
        this.initFileFilters();
        WindowUtils.installDisposeWindowOnEscapeKeyAction(this.rootPane, this);
    }

    public JDirectoryChooser() {
        // No parent frame, and modal, so showDialog blocks until the dialog closes.
        this(null, true);
    }

    public JDirectoryChooser(final File currentDirectory) {
        this(null, true, currentDirectory);
    }

    public void addChoosableFileFilter(final FileFilter fileFilter) {
        // Works on the model installed by initFileFilters; resetChoosableFileFilters empties it
        // again.
        this.filterModel.addElement(fileFilter);
    }

    /**
     * Inicjalizuje model akceptowanych typów plików
     */
    private void initFileFilters() {
        this.chooser.setShowingCreateDirectory(true);

        this.filterModel = new FileFilterComboBoxModel();
        this.fileFilterCombo.setModel(this.filterModel);
        this.fileFilterCombo.setSelectedIndex(0);
    }

    /**
     * Metoda zwraca obiekt typu File reprezentujący wybrany katalog.
     *
     * @return Wybrany katalog
     */
    public File getSelectedFile() {
        // Returns the last inline selection whether or not the user approved, so check
        // showDialog's result first; null when nothing was selected.
        return this.selectedDirectory;
    }

    public void rescanCurrentDirectory() {
        this.chooser.rescanCurrentDirectory();
    }

    /**
     * Metoda ustawia aktualnie przeszukiwany katalog
     *
     * @param currentDirectory Aktualny katalog
     */
    public void setCurrentDirectory(final File currentDirectory) {
        // setSelectedFile changes the property watched in initComponents, so selectedDirectory
        // normally ends up equal to the given directory as well.
        this.currentDirectory = currentDirectory;
        this.chooser.setCurrentDirectory(currentDirectory);
        this.chooser.setSelectedFile(currentDirectory);
        this.chooser.ensureFileIsVisible(currentDirectory);
    }

    public FileFilter getSelectedFileFilter() {
        return (FileFilter) this.filterModel.getSelectedItem();
    }

    public void setSelectedIndex(final int index) {
        this.fileFilterCombo.setSelectedIndex(index);
    }

    public void setShowingCreateDirectory(final boolean showingCreateDirectory) {
        this.createDirectoryButton.setVisible(showingCreateDirectory);
    }

    /**
     * Metoda wyświetla okno i oczekuje do czasu zamknięcia go. Po zamknięciu okna zwracany jest status operacji.
     *
     * @return JFileChooser.APPROVE_OPTION lub JFileChooser.CANCEL_OPTION
     */
    public int showDialog() {
        // Reset so that a reused dialog does not report an approval from an earlier showing.
        this.status = JFileChooser.CANCEL_OPTION;
        this.setLocationRelativeTo(this.getParent());
        // For a modal dialog this call blocks until approve, cancel or a close disposes or hides
        // the dialog; for a non-modal one it returns at once and CANCEL_OPTION is returned.
        this.setVisible(true);

        return this.status;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        this.bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        this.chooser = new com.l2fprod.common.swing.JDirectoryChooser();
        this.chooser.addPropertyChangeListener(new java.beans.PropertyChangeListener() {

            @Override
            public void propertyChange(final java.beans.PropertyChangeEvent evt) {
                // JFileChooser fires selection changes under this property name; the new value can
                // be null, which also resets selectedDirectory to null.
                if ("SelectedFileChangedProperty".equals(evt.getPropertyName())) {
                    final File selectedFile = (File) evt.getNewValue();

                    if (selectedFile != null) {
                        JDirectoryChooser.log.debug("Inline Selection: " + selectedFile.getAbsolutePath());
                    }
                    JDirectoryChooser.this.selectedDirectory = selectedFile;
                }
            }
        });
        this.buttonPanel = new JPanel();
        this.searchSubdirsCheckBox = new JCheckBox();
        this.createDirectoryButton = new JButton();
        this.typeLabel = new JLabel();
        this.fileFilterCombo = new JComboBox<String>();
        this.openButton = new JButton();
        this.cancelButton = new JButton();

        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        final ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/swing/Bundle"); // NOI18N
        this.setTitle(bundle.getString("DirectoryChooser.title"));
        this.getContentPane().setLayout(new GridBagLayout());

        // The chooser's own approve and cancel buttons are hidden because openButton and
        // cancelButton below take their place.
        this.chooser.setControlButtonsAreShown(false);
        this.chooser.setMinimumSize(new Dimension(320, 240));
        this.chooser.setPreferredSize(new Dimension(512, 300));

        // The content pane has two rows. The chooser sits in row 0 and grows in both directions
        // with 10-pixel insets; the button panel sits in row 1 and stretches only horizontally.
        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        this.getContentPane().add(this.chooser, gridBagConstraints);

        // The button panel grid has two rows. Row 0 holds typeLabel (column 0), fileFilterCombo
        // (columns 1-2) and openButton (column 3); row 1 holds the checkbox (columns 0-1),
        // createDirectoryButton (column 2) and cancelButton (column 3).
        this.buttonPanel.setLayout(new GridBagLayout());

        this.searchSubdirsCheckBox.setFont(this.searchSubdirsCheckBox.getFont());
        this.searchSubdirsCheckBox.setText(bundle.getString("JDirectoryChooser.searchInSubdirsCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 10, 10, 5);
        this.buttonPanel.add(this.searchSubdirsCheckBox, gridBagConstraints);

        this.createDirectoryButton.setText(bundle.getString("JDirectoryChooser.btnCreateDirectory.text")); // NOI18N
        this.createDirectoryButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                JDirectoryChooser.this.createFolder(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 0, 10, 5);
        this.buttonPanel.add(this.createDirectoryButton, gridBagConstraints);

        this.typeLabel.setFont(this.typeLabel.getFont());
        this.typeLabel.setText(bundle.getString("JDirectoryChooser.typeLabel.text")); // NOI18N
        // READ_WRITE binding of the combo itself, through ObjectProperty, to typeLabel's labelFor
        // property, so the label is tied to the combo for focus and accessibility.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this.fileFilterCombo, org.jdesktop.beansbinding.ObjectProperty.create(), this.typeLabel, org.jdesktop.beansbinding.BeanProperty.create("labelFor"));
        this.bindingGroup.addBinding(binding);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        this.buttonPanel.add(this.typeLabel, gridBagConstraints);

        // Placeholder items only; initFileFilters swaps in a FileFilterComboBoxModel right after
        // construction.
        this.fileFilterCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" })); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(5, 0, 5, 5);
        this.buttonPanel.add(this.fileFilterCombo, gridBagConstraints);

        this.openButton.setText(bundle.getString("DirectoryChooser.openButtonText")); // NOI18N
        this.openButton.setToolTipText(bundle.getString("DirectoryChooser.openButtonToolTipText")); // NOI18N
        // The action command is the localized button text, so it changes with the locale.
        this.openButton.setActionCommand(bundle.getString("DirectoryChooser.openButtonText")); // NOI18N
        this.openButton.setLabel(bundle.getString("DirectoryChooser.openButtonText")); // NOI18N
        this.openButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                JDirectoryChooser.this.approve(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 0, 5, 10);
        this.buttonPanel.add(this.openButton, gridBagConstraints);

        this.cancelButton.setText(bundle.getString("DirectoryChooser.cancelButtonText")); // NOI18N
        this.cancelButton.setToolTipText(bundle.getString("DirectoryChooser.cancelButtonToolTipText")); // NOI18N
        this.cancelButton.setLabel(bundle.getString("DirectoryChooser.cancelButtonText")); // NOI18N
        this.cancelButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                JDirectoryChooser.this.cancel(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        this.buttonPanel.add(this.cancelButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        this.getContentPane().add(this.buttonPanel, gridBagConstraints);

        this.bindingGroup.bind();

        // Sizes the dialog from preferred sizes, starting from the chooser's 512x300.
        this.pack();
    }

    private void createFolder(final java.awt.event.ActionEvent evt) {
        // The new folder is created inside selectedDirectory, not currentDirectory, so with no
        // selection or a read-only one only an error is shown.
        if (this.selectedDirectory == null || !this.selectedDirectory.canWrite()) {
            // Texts come from UIManager defaults, so they are present only when the look and feel
            // or the application has installed these keys.
            JOptionPane.showMessageDialog(this, UIManager.getString("DirectoryChooser.cantCreateFolderHere"), UIManager.getString("DirectoryChooser.cantCreateFolderHere.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        final String defaultFileName = UIManager.getString("DirectoryChooser.newFolderButtonText");
        // Returns null when the user cancels, which skips creation. An empty name gives
        // File(selectedDirectory, ""), whose path resolves to the parent itself, so mkdir returns
        // false and the failure message appears.
        final String newFolderName = JOptionPane.showInputDialog(this, UIManager.getString("DirectoryChooser.enterFolderName"), defaultFileName, JOptionPane.QUESTION_MESSAGE);
        if (newFolderName != null) {
            final File newFoldeBeingCreated = new File(this.selectedDirectory, newFolderName);
            // mkdir creates only one level and returns false if the folder exists or its parent is
            // missing; for example, "a/b" succeeds only when "a" already exists.
            if (newFoldeBeingCreated.mkdir()) {
                this.setCurrentDirectory(newFoldeBeingCreated);
                // Rescan so that the newly made folder appears in the listing.
                this.chooser.rescanCurrentDirectory();
                this.setCurrentDirectory(newFoldeBeingCreated); // By this.chooser to wybierał nowy katalog, a nie ostatni przed jego utworzeniem
            } else {
                JOptionPane.showMessageDialog(this, UIManager.getString("DirectoryChooser.createFolderFailed"), UIManager.getString("DirectoryChooser.createFolderFailed.title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void cancel(final java.awt.event.ActionEvent evt) {
        // dispose ends the blocking setVisible in showDialog, which then returns this status.
        this.status = JFileChooser.CANCEL_OPTION;
        this.dispose();
    }

    private void approve(final java.awt.event.ActionEvent evt) {
        // JOptionPane.OK_OPTION and JFileChooser.APPROVE_OPTION are both 0, so callers comparing
        // showDialog's result with APPROVE_OPTION see an approval.
        this.status = JOptionPane.OK_OPTION;
        this.dispose();
    }

    /**
     * Metoda ustawia widoczność komponentu przeszukiwania także podkatalogów.
     *
     * @param visible boolean true jeśli widoczna false w przeciwnym razie
     */
    public void setSearchSubdirectoriesVisible(final boolean visible) {
        this.searchSubdirsCheckBox.setVisible(visible);
    }

    /**
     * Metoda ustawia, czy komponent przeszukiwania także podkatalogów jest zaznaczony.
     *
     * @param selected boolean true jeśli jest zaznaczona false w przeciwnym razie
     */
    public void setSearchSubdirectoriesSelected(final boolean selected) {
        this.searchSubdirsCheckBox.setSelected(selected);
    }

    /**
     * Metoda sprawdza, czy komponent przeszukiwania także podkatalogów jest zaznaczony.
     *
     * @return boolean - true jeśli komponent jest zaznaczony, false w przeciwnym razie
     */
    public boolean isSearchSubdirectoriesSelected() {
        return this.searchSubdirsCheckBox.isSelected();
    }

    /**
     * Metoda podaje, czy mają być przeszukiwane także podkatalogi.
     *
     * @return boolean - true jeśli mają być przeszukiwane false w przeciwnym razie
     */
    public boolean getSearchSubdirectories() {
        // Returns the same value as isSearchSubdirectoriesSelected; both read the checkbox
        // directly.
        return this.searchSubdirsCheckBox.isSelected();
    }

    /**
     * @param args The command line arguments
     */
    public static void main(final String args[]) {
        // Manual demo run on the event thread. The modal setVisible blocks until the dialog
        // closes, then the selection is printed, or null when nothing was selected.
        java.awt.EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                final JDirectoryChooser dialog = new JDirectoryChooser(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(final java.awt.event.WindowEvent e) {
                        // Ends the JVM when the title-bar close is used, since the demo's hidden
                        // JFrame would otherwise keep it running.
                        System.exit(0);
                    }
                });
                dialog.setSearchSubdirectoriesVisible(true);
                dialog.setSearchSubdirectoriesSelected(true);
                dialog.setVisible(true);

                System.out.println(dialog.getSelectedFile());
            }
        });
    }

    public void setFileFilterVisible(final boolean selected) {
        // The filter combo and its label are hidden or shown together.
        this.fileFilterCombo.setVisible(selected);
        this.typeLabel.setVisible(selected);
    }

    public void resetChoosableFileFilters() {
        this.filterModel.removeAllElements();
    }

    /**
     * Rejestruje to okno jako KeyListener komponentu i jego potomków oraz jako ContainerListener kontenerów
     *
     * @param component - komponent
     */
    private void addKeyListenerRecursively(final Component component) {

        // Removing before adding keeps one registration per component when a component is visited
        // again, because AWT would otherwise record this listener twice.
        component.removeKeyListener(this);
        component.addKeyListener(this);
        if (component instanceof Container) {
            final Container container = (Container) component;
            container.removeContainerListener(this);
            container.addContainerListener(this);
            final Component[] children = container.getComponents();
            for (int i = 0; i < children.length; i++) {
                this.addKeyListenerRecursively(children[i]);
            }
        }
    }

    /** Wyrejestrowuje listenery z usuwanego komponentu i jego potomków
     *
     * @param component usuwany komponent
     */
    private void removeKeyListenerRecursively(final Component component) {
        // Mirrors addKeyListenerRecursively, so a detached subtree keeps no reference to this
        // dialog through its listeners.
        component.removeKeyListener(this);
        if (component instanceof Container) {
            final Container container = (Container) component;
            container.removeContainerListener(this);
            final Component[] children = container.getComponents();
            for (int i = 0; i < children.length; i++) {
                this.removeKeyListenerRecursively(children[i]);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ContainerListener#componentAdded(java.awt.event.ContainerEvent)
     */

    @Override
    public void componentAdded(final ContainerEvent e) {
        // Keeps Escape handling working for components added after construction, including whole
        // subtrees.
        this.addKeyListenerRecursively(e.getChild());
    }

    /* (non-Javadoc)
     * @see java.awt.event.ContainerListener#componentRemoved(java.awt.event.ContainerEvent)
     */

    @Override
    public void componentRemoved(final ContainerEvent e) {
        this.removeKeyListenerRecursively(e.getChild());
    }

    @Override
    public void keyPressed(final KeyEvent e) {
        // Escape in any registered component only hides the dialog; status keeps its current
        // value, CANCEL_OPTION after showDialog's reset, and hiding a modal dialog also ends the
        // wait in showDialog.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            this.setVisible(false);
        }
    }

    @Override
    public void keyReleased(final KeyEvent e) {}

    @Override
    public void keyTyped(final KeyEvent e) {}

    public void ensureFileIsVisible(final File file) {
        this.chooser.ensureFileIsVisible(file);
    }

}
