/*
 * Swing helpers for keyboard focus traversal and for binding the Escape key to close a window.
 * Each install method registers Escape in the WHEN_IN_FOCUSED_WINDOW input map of a component or
 * root pane, so it fires whenever the containing window has focus. It stores the matching action
 * in the action map under the same key. The closing variants go through fireWindowClosingEvent,
 * which posts WINDOW_CLOSING on the event queue so the window's own listeners and close handling
 * run, instead of hiding or disposing the window directly.
 */
package pl.pelritec.comparators;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import org.apache.commons.lang.RandomStringUtils;

public class WindowUtils {

    public static void transferFocusAndConsume(KeyEvent keyEvent) {
        transferFocusAndConsume(keyEvent, true);
    }
    
    /**
     * With Shift held, focus moves backward, otherwise forward, mimicking Tab and Shift+Tab;
     * consuming the event stops later listeners and the component from also handling the key.
     */
    public static void transferFocusAndConsume(KeyEvent keyEvent, boolean consume) {
        
        if(keyEvent.isShiftDown()) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
            
        } else {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
        
        if(consume) {
            keyEvent.consume();
        }
    }
    
    public static void installHideWindowOnEscapeKeyAction(JComponent component, final Window window) {
        // Unlike the JDialog and JFrame variants, null arguments here throw rather than return
        // silently.
        if(component == null || window == null) {
            throw new NullPointerException("Parameters of installHideWindowOnEscapeKeyAction(...) must be not-null");
        }
        
        // A fixed action key is used, so a second call on the same component replaces the earlier
        // window binding.
        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "installHideWindowOnEscapeKeyAction");
        component.getActionMap().put("installHideWindowOnEscapeKeyAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This only hides the window; it keeps its resources and can be shown again.
                window.setVisible(false);
            }
        });
    }
    
    public static void installDisposeWindowOnEscapeKeyAction(JComponent component, final Window window) {
        if(component == null || window == null) {
            throw new NullPointerException("Parameters of installDisposeWindowOnEscapeKeyAction(...) must be not-null");
        }
        
        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "installDisposeWindowOnEscapeKeyAction");
        component.getActionMap().put("installDisposeWindowOnEscapeKeyAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This releases the window's native resources, unlike the hide variant, without
                // sending WINDOW_CLOSING to its listeners.
                window.dispose();
            }
        });
    }
    
    /**
     * Powoduje wywołanie zdarzenie WINDOW_CLOSING
     * @param component komponent, u którego ustalona będzie akcja
     * @param window okno, którego zdarzenie będzie wywołane
     */
    public static void installFireWindowClosingEventOnEscapeKeyAction(JComponent component, final Window window) {
        if(component == null || window == null) {
            throw new NullPointerException("Parameters of installFireWindowClosingOnEscapeKeyAction(...) must be not-null");
        }

        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "installFireWindowClosingOnEscapeKeyAction");
        component.getActionMap().put("installFireWindowClosingOnEscapeKeyAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireWindowClosingEvent(window);
            }
        });
    }
    
    /**
     * A reusable action that requests closing of one fixed window through the event queue; a null
     * window makes it do nothing.
     */
    public static class WindowCloseAction extends AbstractAction {
    	private final Window window;
    	
    	public WindowCloseAction(final Window window) {
    		this.window = window; 
    	}
    	@Override
        public void actionPerformed(ActionEvent e) {
            fireWindowClosingEvent(window);
        }
    }
    
    /**
     * Przypina do okna akcję klikania w ESCAPE powodującą
     * wywołanie zdarzenia WINDOW_CLOSING
     */
    public static void installFireWindowClosingEventOnEscapeKeyAction(final JDialog dialog) {
    	if(dialog == null) {
    		return;
    	}
    	// A random suffix gives each call a distinct action ID, but the Escape keystroke maps to
    	// only the most recently installed one.
    	String actionID = "WindowClosingAction-"+RandomStringUtils.randomAlphanumeric(10);
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionID);
		dialog.getRootPane().getActionMap().put(actionID, new WindowCloseAction(dialog));
    }
    
    /**
     * Przypina do okna akcję klikania w ESCAPE powodującą
     * wywołanie zdarzenia WINDOW_CLOSING
     */
    public static void installFireWindowClosingEventOnEscapeKeyAction(final JFrame frame) {
    	if(frame == null) {
    		return;
    	}
    	String actionID = "WindowClosingAction-"+RandomStringUtils.randomAlphanumeric(10);
		frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionID);
		frame.getRootPane().getActionMap().put(actionID, new WindowCloseAction(frame));
    }
    
    /**
     * Wysyła do okna zdarzenie wyłączenia
     * 
     * @param window okno, do którego wysyłane jest zdarzenie
     */
    public static void fireWindowClosingEvent(Window window) {
        if(window == null) return;
        // Posting is asynchronous, so this returns before window listeners run; a JFrame or
        // JDialog then applies its default close operation.
        window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
}
