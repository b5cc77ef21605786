/*
 * A context menu for text components with cut, copy, paste, delete and select all, labelled from a
 * resource bundle and given the usual keyboard accelerators. Both constructors build the same five
 * actions once. show enables them to match the invoking component's state each time the menu
 * opens, and ignores invokers that are not text components.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

@SuppressWarnings("serial")
public class TextPopupMenu extends JPopupMenu {

    /* Resource Bundle - for international support */
    // ===========================================

    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/swing/Bundle");

    /**
     * Created by initActions and toggled by show on every opening.
     */
    private Action copyAction, cutAction, pasteAction, deleteAction, selectAllAction;

    // ===========================================
    // Metody

    /**
     * Constructs a <code>JPopupMenu</code>  without an "invoker".
     */
    public TextPopupMenu() {
        super();

        initActions();
    }

    /**
     * Constructs a <code>JPopupMenu</code> with the specified title.
     *
     * @param label the string that a UI may use to display as a title
     *              for the popup menu
     */
    public TextPopupMenu(String label) {
        super(label);

        initActions();
    }

    /* Initialise the actions */
    private void initActions() {
        // When triggered from a menu item, these TextAction subclasses act on the focused text
        // component.
        copyAction = new DefaultEditorKit.CopyAction();
        copyAction.putValue(Action.NAME, bundle.getString("TextComponentPopupMenu.copy"));
        copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));

        cutAction = new DefaultEditorKit.CutAction();
        cutAction.putValue(Action.NAME, bundle.getString("TextComponentPopupMenu.cut"));
        cutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));

        pasteAction = new DefaultEditorKit.PasteAction();
        pasteAction.putValue(Action.NAME, bundle.getString("TextComponentPopupMenu.paste"));
        pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));

        deleteAction = new EditorActions.DeleteSelectedAction();
        deleteAction.putValue(Action.NAME, bundle.getString("TextComponentPopupMenu.delete"));
        // No modifier, so the accelerator is the bare Delete key.
        deleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        selectAllAction = new EditorActions.SelectAllAction();
        selectAllAction.putValue(Action.NAME, bundle.getString("TextComponentPopupMenu.selectAll"));
        selectAllAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));

        add(cutAction);
        add(copyAction);
        add(pasteAction);
        add(deleteAction);
        add(new JSeparator(JSeparator.HORIZONTAL));
        add(selectAllAction);
    }

    /* Displays the popup menu at the position x,y in the coordinate space of the component invoker.
     * Does nothing if the invoker isn't a JTextComponent */
    public void show(Component invoker, int x, int y) {
        // Other invokers get no menu at all, because super.show is reached only in this branch.
        if (invoker instanceof JTextComponent) {
            JTextComponent component = (JTextComponent) invoker;
            // Focus is moved first so that the actions, which target the focused text component,
            // apply to this invoker.
            component.requestFocusInWindow();

            // Example: a read-only field leaves only copy and select all enabled, and a disabled
            // one enables nothing.
            if (!component.isEnabled()) {
                copyAction.setEnabled(false);
                cutAction.setEnabled(false);
                pasteAction.setEnabled(false);
                deleteAction.setEnabled(false);
                selectAllAction.setEnabled(false);
            } else if (!component.isEditable()) {
                copyAction.setEnabled(true);
                cutAction.setEnabled(false);
                pasteAction.setEnabled(false);
                deleteAction.setEnabled(false);
                selectAllAction.setEnabled(true);
            } else {
                copyAction.setEnabled(true);
                cutAction.setEnabled(true);
                pasteAction.setEnabled(true);
                deleteAction.setEnabled(true);
                selectAllAction.setEnabled(true);
            }

            super.show(invoker, x, y);
        }
    }
}
