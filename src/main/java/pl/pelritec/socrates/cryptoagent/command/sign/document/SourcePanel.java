/*
 * Builds a panel with a read-only editor in a scroll pane on top and a row of three buttons below:
 * show source, save and continue. Button labels come from the message bundle for the given locale,
 * English by default, and fonts and sizes come from BaseDialog. The panel runs no actions itself.
 * SourceDialog uses the package-private methods to set text and content type and to attach a
 * listener to each button. Blank text or a blank content type is ignored.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.document;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.BaseDialog;

/**
 * Panel umożliwiający wyświetlenie i zapisanie danych do podpisu
 * oraz kontynuację operacji.
 *
 */
public class SourcePanel extends BaseDialog
{

    private static final long serialVersionUID = 1L;

    private final ResourceBundle bundle;

    private JButton continueButton;
    private JEditorPane sourceEditor;
    private JScrollPane scrollPane;
    private JButton saveButton;
    private JButton showSourceButton;

    public SourcePanel()
    {
        // With no argument, labels are taken from the English bundle.
        this(Locale.ENGLISH);
    }

    public SourcePanel(final Locale locale)
    {
        this.bundle = MessageBundles.getBundle(locale);

        initComponents();
    }

    private void initComponents()
    {
        scrollPane = new JScrollPane();
        sourceEditor = new JEditorPane();
        showSourceButton = new JButton();
        saveButton = new JButton();
        continueButton = new JButton();

        setLayout(new GridBagLayout());

        sourceEditor.setEditable(false);
        scrollPane.setViewportView(sourceEditor);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Spans the whole first row. Both weights are 1.0, so the scroll area takes all extra
        // space when the window grows.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        add(scrollPane, gridBagConstraints);

        showSourceButton.setFont(getLabelFont());
        showSourceButton.setText(getBundle().getString("gui.button.showSource"));
        showSourceButton.setFocusPainted(false);
        // Every button gets the same minimum and preferred size from getButtonMaxDimension, so the
        // three buttons are the same size.
        showSourceButton.setMinimumSize(getButtonMaxDimension());
        showSourceButton.setPreferredSize(getButtonMaxDimension());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // Show (anchored EAST) and continue (anchored WEST) both have weightx 1.0, while save has
        // none. The two share the extra width and press against save from either side, keeping the
        // three buttons grouped in the middle.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 5);
        add(showSourceButton, gridBagConstraints);

        saveButton.setFont(getLabelFont());
        saveButton.setText(getBundle().getString("gui.button.saveSource"));
        saveButton.setFocusPainted(false);
        saveButton.setMinimumSize(getButtonMaxDimension());
        saveButton.setPreferredSize(getButtonMaxDimension());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(5, 5, 10, 5);
        add(saveButton, gridBagConstraints);

        continueButton.setFont(getLabelFont());
        continueButton.setText(getBundle().getString("gui.button.continue"));
        continueButton.setFocusPainted(false);
        continueButton.setMinimumSize(getButtonMaxDimension());
        continueButton.setPreferredSize(getButtonMaxDimension());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 10, 5);
        add(continueButton, gridBagConstraints);
    }

    void setText(final String data)
    {
        // Null, empty or whitespace-only data leaves the current text in place.
        if (StringUtils.isNotBlank(data)) {
            sourceEditor.setText(data);
            // Moves the caret to the start so the view shows the top of the content rather than
            // its end.
            sourceEditor.setCaretPosition(0);
        }
    }

    void setContentType(final String contentType)
    {
        // A blank value keeps the editor's current content type and editor kit.
        if (StringUtils.isNotBlank(contentType)) {
            sourceEditor.setContentType(contentType);
        }
    }

    void addShowSourceListener(final ActionListener l)
    {
        // Each call adds another listener. Earlier ones are kept, so registering twice runs the
        // action twice.
        showSourceButton.addActionListener(l);
    }

    void addSaveListener(final ActionListener l)
    {
        saveButton.addActionListener(l);
    }

    void addContinueListener(final ActionListener l)
    {
        continueButton.addActionListener(l);
    }

    public ResourceBundle getBundle()
    {
        return bundle;
    }

}
