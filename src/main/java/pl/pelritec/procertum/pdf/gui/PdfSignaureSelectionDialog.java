/*
 * Swing dialog in which the user picks the page and area of a PDF for a signature and optionally
 * an image to show in it. Page and area selection is delegated to an embedded
 * SignatureAreaSelector, which must receive the document through setSelectedDocument before the
 * dialog is shown. Chosen images are checked with ImageIO first and then handed to that selector.
 * Approve, Cancel or closing the window flushes the selector, records the outcome, notifies
 * registered ActionListeners with the outcome's name as the command and disposes the dialog.
 * Showing the dialog clears the previous outcome.
 */
package pl.pelritec.procertum.pdf.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.filechooser.FileChooserFileView;

/**
 * Okno dialogowe umożliwiające wybór strony i obszaru dokumentu PDF na którym ma powstać
 * podpis.
 */
public class PdfSignaureSelectionDialog extends JDialog
{
    // Logger klasy
    private static final Logger LOGGER = LoggerFactory
            .getLogger(PdfSignaureSelectionDialog.class);


    /**
     * The possibe actions that may be performed by <code>{@link PdfSignaureSelectionDialog}</code>.
     */
    public static enum Action
    {
        /**
         * The constant names double as the action command of the ActionEvent sent to listeners, so
         * renaming a constant changes what listeners receive.
         */
        APPROVE, CANCEL
    }

    /**
     * Loaded once per class and used for the file-type description in the image chooser.
     * initComponents loads its own copy for the labels.
     */
    private static ResourceBundle bundle =
            ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");

    /**
     * Holds the listeners registered through addActionListeners. fireAction notifies them.
     */
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Counter kept by nextEventId; fired ActionEvents use ACTION_PERFORMED as their id.
     */
    private int actionCounter;

    /**
     * Outcome of the current showing. It is null after setVisible(true), then APPROVE or CANCEL
     * once a button or a window close ends the dialog.
     */
    private Action action;
    /**
     * Created on the first image selection and reused afterwards, so its filter and last directory
     * persist between selections.
     */
    private JFileChooser fileChooser;
    /**
     * Mirrors the image file passed to the selector panel. Null means no image is chosen.
     */
    private File selectedImageFile;
    private JButton approveButton;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JButton clearImageButton;
    private JPanel spacerPanel;
    private JLabel imagePathLabel;
    private JPanel imagePanel;
    private JTextField imagePathField;
    private JLabel iconLabel;
    private JTextArea messageArea;
    private JPanel infoPanel;
    private JButton selectImageButton;
    private JPanel selectorHolder;
    private SignatureAreaSelector signatureAreaSelectorPanel;


    /**
     * Creates new form PdfSignaureSelectionDialog
     */
    public PdfSignaureSelectionDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);

        // initComponents already registers its own closing listener, so a window close runs both
        // closeDialog and the cancelAction listener added below.
        initComponents();

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Turns a window close into a CANCEL outcome and notifies listeners the same way
                // the Cancel button does.
                cancelAction();
            }
        });
    }


    /**
     * @return the selectedImageFile
     */
    public File getSelectedImageFile()
    {
        return selectedImageFile;
    }


    /**
     * @param selectedImageFile the selectedImageFile to set
     */
    public void setSelectedImageFile(File selectedImageFile) throws IOException
    {
        // W razie potrzeby, zwalidowanie podanego obrazka
        validateImageFile(selectedImageFile);

        // Przekazanie do komponentu zaznaczającego obszar
        this.getSignatureAreaSelectorPanel().setSelectedImageFile(selectedImageFile);

        // Wyciągnięcie do lokalnego pola
        this.selectedImageFile = selectedImageFile;

        // Reached only after validation has passed, so a rejected file throws before the panel,
        // the field or the displayed name change. Null empties the text field; otherwise only the
        // file name is shown, not its full path.
        if (this.selectedImageFile == null)
            imagePathField.setText(null);
        else
            imagePathField.setText(selectedImageFile.getName());
    }


    /**
     * Use this method before setVisible() !!!
     * 
     * @param documentFile PDF document file.
     */
    public void setSelectedDocument(File documentFile)
    {
        signatureAreaSelectorPanel.setSelectedDocument(documentFile);
    }


    public File getSelectedDocument()
    {
        return signatureAreaSelectorPanel.getSelectedDocument();
    }


    /**
     * Builds the layout. In the content pane, row 0 holds the area selector and the image panel
     * beside it, and row 1 holds the buttons across both columns. Every text comes from the
     * resource bundle, so each key used here must exist there, or getString throws
     * MissingResourceException.
     */
    private void initComponents()
    {
        selectorHolder = new JPanel();
        signatureAreaSelectorPanel = new SignatureAreaSelector();
        imagePanel = new JPanel();
        imagePathLabel = new JLabel();
        imagePathField = new JTextField();
        selectImageButton = new JButton();
        clearImageButton = new JButton();
        infoPanel = new JPanel();
        iconLabel = new JLabel();
        messageArea = new JTextArea();
        spacerPanel = new JPanel();
        buttonPanel = new JPanel();
        approveButton = new JButton();
        cancelButton = new JButton();
        
        // This local variable shadows the static bundle field; both load the same base name.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");
        setTitle(bundle.getString("PdfSignaureSelectionDialog.title")); // NOI18N
        // First of two closing listeners; the constructor adds the second one after this.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                closeDialog(evt);
            }
        });
        getContentPane().setLayout(new GridBagLayout());

        // Preferred size of the document preview area, which pack uses at the end to size the
        // dialog.
        selectorHolder.setPreferredSize(new Dimension(650, 450));
        selectorHolder.setLayout(new BorderLayout());
        selectorHolder.add(signatureAreaSelectorPanel, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Only this cell has weight in both directions, so resizing the dialog enlarges the
        // preview and leaves the image panel at its preferred width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 5);
        getContentPane().add(selectorHolder, gridBagConstraints);

        // Image panel grid: label in row 0, read-only name field in row 1, select and clear
        // buttons side by side in row 2, information box in row 3 and an empty spacer in row 4.
        imagePanel.setLayout(new GridBagLayout());

        imagePathLabel.setLabelFor(imagePathField);
        imagePathLabel.setText(bundle.getString("PdfSignaureSelectionDialog.iimagePathLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        imagePanel.add(imagePathLabel, gridBagConstraints);

        // Read-only, so the shown name changes only through setSelectedImageFile.
        imagePathField.setEditable(false);
        imagePathField.setColumns(16);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        imagePanel.add(imagePathField, gridBagConstraints);

        selectImageButton.setText(bundle.getString("PdfSignaureSelectionDialog.selectImageButton.text")); // NOI18N
        selectImageButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.selectImageButton.toolTipText")); // NOI18N
        // The image buttons are held at a 90x23 preferred size, whatever the length of their
        // localized text.
        selectImageButton.setMaximumSize(new Dimension(100, 23));
        selectImageButton.setMinimumSize(new Dimension(90, 23));
        selectImageButton.setPreferredSize(new Dimension(90, 23));
        selectImageButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onSelectImage(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        imagePanel.add(selectImageButton, gridBagConstraints);

        clearImageButton.setText(bundle.getString("PdfSignaureSelectionDialog.clearImageButton.text")); // NOI18N
        clearImageButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.clearImageButton.toolTipText")); // NOI18N
        clearImageButton.setMaximumSize(new Dimension(100, 23));
        clearImageButton.setMinimumSize(new Dimension(90, 23));
        clearImageButton.setPreferredSize(new Dimension(90, 23));
        clearImageButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onClearImage(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        imagePanel.add(clearImageButton, gridBagConstraints);

        infoPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("PdfSignaureSelectionDialog.informationPanel.border.title"))); // NOI18N
        infoPanel.setLayout(new GridBagLayout());

        iconLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        infoPanel.add(iconLabel, gridBagConstraints);

        // Non-editable, non-focusable and transparent, so the text area reads as a label that
        // wraps at word boundaries.
        messageArea.setEditable(false);
        messageArea.setColumns(20);
        messageArea.setFont(messageArea.getFont());
        messageArea.setLineWrap(true);
        messageArea.setRows(5);
        messageArea.setText(bundle.getString("PdfSignaureSelectionDialog.informationMesssageTextArea.text")); // NOI18N
        messageArea.setWrapStyleWord(true);
        messageArea.setFocusable(false);
        messageArea.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        infoPanel.add(messageArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        imagePanel.add(infoPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The spacer takes all leftover vertical space, which keeps the rows above it packed at
        // the top of the image panel.
        imagePanel.add(spacerPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 5, 10);
        getContentPane().add(imagePanel, gridBagConstraints);

        // Approve and Cancel sit next to each other, centred in the button row, with 5-pixel
        // insets on their facing sides.
        buttonPanel.setLayout(new GridBagLayout());

        approveButton.setText(bundle.getString("PdfSignaureSelectionDialog.action.approve")); // NOI18N
        approveButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.approveButton.toolTipText")); // NOI18N
        approveButton.setMaximumSize(new Dimension(100, 23));
        approveButton.setMinimumSize(new Dimension(75, 23));
        approveButton.setPreferredSize(new Dimension(75, 23));
        approveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onApprove(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        buttonPanel.add(approveButton, gridBagConstraints);

        cancelButton.setText(bundle.getString("PdfSignaureSelectionDialog.action.cancel")); // NOI18N
        cancelButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.cancelButton.toolTipText")); // NOI18N
        cancelButton.setMaximumSize(new Dimension(100, 23));
        cancelButton.setMinimumSize(new Dimension(75, 23));
        cancelButton.setPreferredSize(new Dimension(75, 23));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onCancel(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        buttonPanel.add(cancelButton, gridBagConstraints);

        // Row 1 spanning both columns places the buttons under both the preview and the image
        // panel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(buttonPanel, gridBagConstraints);

        // Sizes the dialog to its components' preferred sizes, chiefly the 650x450 preview.
        pack();
    }


    /**
     * Handles a close request from the window frame: it flushes the selector, hides the dialog and
     * disposes it. The constructor's listener then records CANCEL and notifies listeners.
     */
    private void closeDialog(WindowEvent evt)
    {
        flushDocument();
        setVisible(false);
        dispose();
    }


    private void flushDocument()
    {
        try
        {
            // Failures are only logged, so approving, cancelling or closing still completes when
            // flushing the selector fails.
            signatureAreaSelectorPanel.flush();
        }
        catch (Exception ex)
        {
            LOGGER.error("Błąd podczas zamykania pliku PDF", ex);
        }
    }


    private void onApprove(ActionEvent evt)
    {
        // Flushing happens before the outcome is announced, so listeners reacting to APPROVE run
        // after the selector has been flushed.
        flushDocument();
        approveAction();
    }


    private void onCancel(ActionEvent evt)
    {
        flushDocument();
        cancelAction();
    }


    private void onSelectImage(ActionEvent evt)
    {
        // Utworzenie komponentu filechoosera przy pierwszym użyciu
        if (fileChooser == null)
        {
            fileChooser = new JFileChooser();
            fileChooser.setFileView(new FileChooserFileView(fileChooser));
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // With the accept-all filter removed, only the gif, png and jpg filter is offered.
            // validateImageFile still decides whether the chosen file is actually readable.
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.addChoosableFileFilter(new org.jpedal.examples.viewer.utils.FileFilterer(new String[] {
                    "gif", "png", "jpg"
            }, bundle
                .getString("PdfSignaureSelectionDialog.selectImage.fileType.graphics")));
        }
        // Preselects the current image. When no image is chosen, null leaves nothing preselected.
        fileChooser.setSelectedFile(selectedImageFile);

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedFile = fileChooser.getSelectedFile();
            try
            {
                // A file ImageIO cannot read raises an IOException here. It is logged and
                // signalled with a beep, and the previous image stays selected.
                setSelectedImageFile(selectedFile);
            }
            catch (Throwable ex)
            {
                LOGGER.error("Błąd podczas wczytywania wybranej grafiki wizualizacji", ex);
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }


    private void validateImageFile(File file) throws IOException
    {
        // Null is accepted as clearing the image and needs no check.
        if (file == null) return;

        // ImageIO.read returns null when no installed reader recognizes the file and throws
        // IOException when reading fails, so both cases reach the caller as IOException. Any
        // ImageIO-readable format passes, not only the chooser's three extensions.
        BufferedImage image = ImageIO.read(file);
        if (image == null)
            throw new IOException("Wskazany plik nie jest plikiem graficznym: "
                    + file.getAbsolutePath());
    }


    private void onClearImage(ActionEvent evt)
    {
        try
        {
            // Clearing goes through the same setter, so the selector panel is told about the
            // removal as well.
            setSelectedImageFile(null);
        }
        catch (Throwable ex)
        {
            LOGGER.error("Błąd podczas usuwania wybranej grafiki wizualizacji", ex);
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            // Demo run on the event thread. It loads a PDF from the source tree, sets a sample
            // reason and signer name made of Polish diacritic characters and shows the modal
            // dialog. Once the dialog is disposed, setVisible returns, and the demo prints the
            // chosen page and area and exits.
            public void run()
            {
                PdfSignaureSelectionDialog dialog =
                        new PdfSignaureSelectionDialog(new java.awt.Frame(), true);
                SignatureAreaSelector signatureAreaSelectorPanel =
                        dialog.getSignatureAreaSelectorPanel();
                signatureAreaSelectorPanel.setSelectedDocument(new File(
                        "src/test/java/pl/pelritec/iaik/data/IAIKPatches/fixIAIKReferenceImplTest/akt.pdf"));
                signatureAreaSelectorPanel.setSignatureReason("ęóąśłżźćńĘÓŁŻŹĆŃ");
                signatureAreaSelectorPanel.setSignerCommonName("ęóąśłżźćńĘÓŁŻŹĆŃ");
                dialog.setVisible(true);

                System.out.println("Selected page: "
                        + dialog.getSignatureAreaSelectorPanel().getSelectedPageNo());
                System.out.println("Selected area: "
                        + dialog.getSignatureAreaSelectorPanel().getSelectedArea());
                System.exit(0);
            }
        });
    }


    protected void cancelAction()
    {
        // Listeners are notified before action is assigned, so calling getAction from inside a
        // listener still returns the earlier value. The event's action command carries the outcome
        // instead.
        fireAction(Action.CANCEL);
        action = Action.CANCEL;
        // Disposing a modal dialog releases the caller blocked in setVisible(true), which can then
        // read getAction.
        dispose();
    }


    protected void approveAction()
    {
        // Same order as cancelAction: listeners receive the APPROVE command before getAction
        // reports it.
        fireAction(Action.APPROVE);
        action = Action.APPROVE;
        dispose();
    }


    /**
     * Zwraca akcję, jaka została wykonana przez użytkownika w tym oknie
     * 
     * @return APPROVE lub CANCEL.
     */
    public Action getAction()
    {
        return action;
    }


    /**
     * Zwraca instancję komponentu do zaznaczania obszaru na grafice.
     * 
     * @return Komponent: <code>{@link SignatureAreaSelector}</code>
     */
    public SignatureAreaSelector getSignatureAreaSelectorPanel()
    {
        return signatureAreaSelectorPanel;
    }


    public void addActionListeners(ActionListener listener)
    {
        // The same listener added twice is notified twice, and each remove call takes off one
        // registration.
        listeners.add(ActionListener.class, listener);
    }


    public void removeActionListeners(ActionListener listener)
    {
        listeners.remove(ActionListener.class, listener);
    }


    protected void fireAction(Action action)
    {
        // The source is this dialog, the id is ACTION_PERFORMED and the command is APPROVE or
        // CANCEL.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, action.name());
        // getListeners returns a new array, so listeners that add or remove listeners during
        // dispatch do not disturb this loop.
        ActionListener[] listenerArray = listeners.getListeners(ActionListener.class);
        for (ActionListener listener : listenerArray)
            listener.actionPerformed(event);
    }


    private int nextEventId()
    {
        return actionCounter++;
    }


    @Override
    public void setVisible(boolean b)
    {
        // Clearing the outcome on show means a reused dialog never reports the result of an
        // earlier showing; hiding leaves the outcome unchanged.
        if (b) action = null;
        super.setVisible(b);
    }

}
