package pl.pelritec.procertum.dialogs.swing;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

public abstract class EditorActions {

    public final static String selectAllAction = "select-all";         /* name of action to select all text in component */
    public final static String deleteSelectedAction = "delete-selected"; /* name of action to delete selected text */


    // ===========================================
    // SelectAllAction, DeleteSelectedAction classes

    /**
     * Select all the text in the component.
     */
    public static class SelectAllAction extends TextAction {

        /**
         * Creates the action under the name {@link EditorActions#selectAllAction}.
         */
        public SelectAllAction() {
            super(selectAllAction);
        }

        /**
         * The operation to perform when this action is triggered.
         *
         * @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            if ((target != null) && target.isEnabled()) {
                target.selectAll();
            }
        }
    }

    /**
     * Delete the selected text.
     */
    public static class DeleteSelectedAction extends TextAction {

        /**
         * Creates the action under the name {@link EditorActions#deleteSelectedAction}.
         */
        public DeleteSelectedAction() {
            super(deleteSelectedAction);
        }

        /**
         * The operation to perform when this action is triggered.
         *
         * @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            if ((target != null) && target.isEnabled() && target.isEditable()) {
                target.replaceSelection("");
            }
        }

    }

}
