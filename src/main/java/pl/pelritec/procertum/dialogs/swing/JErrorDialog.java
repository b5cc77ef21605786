/*
 * Shows an error box through JOptionPane, adding a scrollable, read-only stack trace beneath the
 * message when a throwable is given.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * An error message box; when there is an exception, its stack trace can be unfolded below the
 * message.
 */
public final class JErrorDialog {

    private JErrorDialog() {
    }

    public static void show(Component parent, String title, String message, Throwable throwable) {
        Object content = message;
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            JTextArea details = new JTextArea(trace.toString(), 10, 60);
            details.setEditable(false);
            // Puts the caret at the start so that the scroll pane opens on the first line of the
            // trace rather than at its end.
            details.setCaretPosition(0);
            // An Object array makes JOptionPane stack the message above the trace pane.
            content = new Object[] { message, new JScrollPane(details) };
        }
        JOptionPane.showMessageDialog(parent, content, title, JOptionPane.ERROR_MESSAGE);
    }
}
