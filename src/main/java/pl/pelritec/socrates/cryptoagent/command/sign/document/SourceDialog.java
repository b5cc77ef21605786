/*
 * Swing dialog holding a SourcePanel, where the user can view a SignableDocument's content as
 * text, save it to a file, or continue. initComponents sends the panel's three buttons to
 * showSource, saveWithOverwriteCheck and onClose. setDocument must be called before the show or
 * save button is used, because both read document. Failures are reported as bundle messages
 * written into the panel's text area, not as popups. dispose drops the document reference.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.document;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;

/**
 * Klasa odpowiadająca za okno dialogowe, w którym mieści się komponent
 * <code>SourcePanel</code>.
 *
 */
public class SourceDialog extends JDialog
{

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(SourceDialog.class);

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Content strictly larger than this is not displayed.
     */
    private static final int MAX_SOURCE_BYTES = 5 * 1024 * 1024;
    /**
     * Prefixed to short keys. For example, getOptionPaneText("title") looks up
     * "gui.optionPane.alreadyExists.title".
     */
    private static final String ALREADY_EXISTS_KEY_PREFIX = "gui.optionPane.alreadyExists.";
    /**
     * showErrorMessage("error.showSource") looks up "handler.Sign.operation.error.showSource".
     */
    private static final String OPERATION_KEY_PREFIX = "handler.Sign.operation.";

    private final ResourceBundle bundle;

    private SignableDocument document;
    private SourcePanel sourcePanel;

    /**
     * Tworzy nowy obiekt <code>SourceDialog</code> z zadanymi parametrami.
     *
     * @param locale - lokalizacja
     */
    public SourceDialog(Dialog parentDialog, boolean modal, Locale locale)
    {
        super(parentDialog, modal);
        // The panel is later built with this bundle's locale, so the dialog and the panel show the
        // same language.
        this.bundle = MessageBundles.getBundle(locale);

        initComponents();
    }

    private void initComponents()
    {
        sourcePanel = new SourcePanel(bundle.getLocale());

        // Closing from the window frame also runs the dispose override below.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        sourcePanel.addContinueListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                onClose();
            }
        });
        sourcePanel.addShowSourceListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                try {
                    showSource();
                } catch (IOException e1) {
                    LOG.error("Błąd podczas pokazywania źródła", e1);
                    showErrorMessage("error.showSource");
                }
            }
        });
        sourcePanel.addSaveListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Passes a null parent, so the file chooser and prompts are not owned by this
                // dialog.
                saveWithOverwriteCheck(null);
            }
        });

        getContentPane().add(sourcePanel, BorderLayout.CENTER);

        pack();
    }

    void setDocument(SignableDocument document)
    {
        this.document = document;
    }

    private void onClose()
    {
        dispose();
    }

    @Override
    public void dispose()
    {
        sourcePanel.setText(null);
        // Releases the document, so a later show or save needs a new setDocument call.
        document = null;

        super.dispose();
    }

    private void showSource() throws UnsupportedEncodingException
    {
        // The size is checked before decoding. A 6 MiB document puts the error text in the editor
        // and leaves the content undecoded.
        if (document.getDecodedContent().length > MAX_SOURCE_BYTES) {
            showErrorMessage("showSource.dataTooBig");
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The content type is set before the text because JEditorPane.setContentType replaces
            // the editor kit and its document.
            sourcePanel.setContentType(document.getContentType());
            // Decodes the bytes as UTF-8 whatever the content type says.
            sourcePanel.setText(new String(document.getDecodedContent(), "UTF-8"));

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private void saveWithOverwriteCheck(final Component parent)
    {
        JFileChooser chooser = new JFileChooser();
        // Prefills the chooser with the document's file name.
        chooser.setSelectedFile(new File("", document.getFileName()));

        if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            final String[] options = { getOptionPaneText("changeNameButton"), getOptionPaneText("rewriteButton"),
                    getOptionPaneText("cancelButton") };
            boolean saveFile = true;
            // Loops until the user picks a name that does not exist, chooses to overwrite, or
            // cancels.
            boolean repeat = chooser.getSelectedFile().exists();

            while (repeat) {
                // Returns the index of the clicked option. Closing the prompt returns
                // JOptionPane.CLOSED_OPTION (-1), which matches no branch, so the loop asks again.
                int choice = JOptionPane.showOptionDialog(parent,
                        String.format(getOptionPaneText("message"), chooser.getSelectedFile().getName()),
                        getOptionPaneText("title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                        // do not use a custom Icon
                        options, // the titles of buttons
                        options[0]); // default button title

                if (choice == 0) {
                    // change name
                    if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
                        // The newly chosen name is checked for existence again, and the prompt
                        // repeats if that file exists too.
                        repeat = chooser.getSelectedFile().exists();
                    } else {
                        repeat = false;
                        saveFile = false;
                    }
                } else if (choice == 1) {
                    // overwrite
                    repeat = false;
                } else if (choice == 2) {
                    // cancel
                    repeat = false;
                    saveFile = false;
                }
            }

            if (saveFile) {
                // Reached with a name that does not exist yet or with overwrite chosen.
                saveChosenFile(chooser);
            }
        }
    }

    private void saveChosenFile(final JFileChooser chooser)
    {
        try {
            writeContent(chooser.getSelectedFile(), document);
            // The dialog closes only after a successful write. Any exception leaves it open with
            // the error text shown.
            onClose();
        } catch (Exception e1) {
            LOG.error("Błąd podczas zapisywania pliku", e1);
            showErrorMessage("error.saveSource");
        }
    }

    private void writeContent(final File destFile, final SignableDocument document) throws IOException
    {
        FileOutputStream fos = null;
        ByteArrayInputStream bais = null;

        try {
            // FileOutputStream truncates an existing file. The finally block closes both streams
            // even if the copy fails, and closeQuietly discards errors from closing.
            fos = new FileOutputStream(destFile);
            bais = new ByteArrayInputStream(document.getDecodedContent());
            IOUtils.copy(bais, fos);
        } finally {
            IOUtils.closeQuietly(bais);
            IOUtils.closeQuietly(fos);
        }

    }

    private void showErrorMessage(String key)
    {
        // Replaces the editor text with the message framed by "*** ".
        sourcePanel.setText("*** " + bundle.getString(OPERATION_KEY_PREFIX + key) + " ***");
    }

    private String getOptionPaneText(String key)
    {
        // The "message" text is a format string, and its %s receives the selected file's name.
        return bundle.getString(ALREADY_EXISTS_KEY_PREFIX + key);
    }

}
