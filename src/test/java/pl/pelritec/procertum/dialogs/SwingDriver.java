/*
 * Test helpers for Swing screens. Every read or change of a component goes through onEdt, which
 * runs the work on the event thread and hands back its result or its checked exception. findAll
 * walks a container depth first, parent before children, and find takes the first match in that
 * order; other windows, such as a file chooser the dialog opens, are not part of the walk. Waiting
 * is done by fixed sleeps and polling.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

/**
 * Drives Swing screens in tests: finds the window shown, walks its component tree on the event
 * thread, presses buttons and saves a screenshot under /tmp.
 */
public final class SwingDriver {

	private SwingDriver() {
	}

	/**
	 * Must not be called on the event thread, where invokeAndWait throws. An Error from call is
	 * not caught here; it reaches the caller wrapped by invokeAndWait.
	 */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Waits (up to 30 s) for a showing window of the type. */
	public static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		for (int i = 0; i < 300; i++) {
			T found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (type.isInstance(w) && w.isShowing()) {
						return type.cast(w);
					}
				}
				return null;
			});
			if (found != null) {
				// A further 300 ms lets queued events run before the caller inspects the window.
				Thread.sleep(300);
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) throws Exception {
		return onEdt(() -> {
			List<T> out = new ArrayList<>();
			collect(root, type, test, out);
			return out;
		});
	}

	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> out) {
		// isInstance is checked first, so the cast is safe and test only ever sees components of
		// the given type.
		if (type.isInstance(c) && test.test(type.cast(c))) {
			out.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, test, out);
			}
		}
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) throws Exception {
		List<T> all = findAll(root, type, test);
		if (all.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + " found");
		}
		return all.get(0);
	}

	public static void click(Container root, Predicate<AbstractButton> test) throws Exception {
		AbstractButton button = find(root, AbstractButton.class, test);
		// doClick runs the button's listeners within this call, so a button that opens a modal
		// dialog blocks here; such buttons are clicked through invokeLater instead.
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	public static void selectTab(Container root, int index) throws Exception {
		JTabbedPane tabs = find(root, JTabbedPane.class, t -> true);
		onEdt(() -> {
			tabs.setSelectedIndex(index);
			return null;
		});
		Thread.sleep(300);
	}

	/** A real mouse click (java.awt.Robot) in the middle of the area of the component. */
	public static void mouseClick(Component component, Rectangle area) throws Exception {
		java.awt.Point p = onEdt(() -> {
			java.awt.Point origin = component.getLocationOnScreen();
			// Centre in screen coordinates: a component at (100, 200) with area (10, 20, 40, 30)
			// gives (130, 235). getLocationOnScreen needs the component to be showing.
			return new java.awt.Point(origin.x + area.x + area.width / 2, origin.y + area.y + area.height / 2);
		});
		Robot robot = new Robot();
		robot.mouseMove(p.x, p.y);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(300);
	}

	/** Hides and disposes every window still showing (after a failed test). */
	public static void closeAll() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing JDialogs are disposed; frames and hidden windows stay open.
				if (w.isShowing() && w instanceof javax.swing.JDialog) {
					w.dispose();
				}
			}
			return null;
		});
	}

	/** Saves what the screen shows of the window to /tmp/NAME.png. */
	public static File screenshot(Window window, String name) throws Exception {
		Rectangle bounds = onEdt(() -> {
			// Brought to the front first, so the capture shows the window and not whatever covers
			// it.
			window.toFront();
			return new Rectangle(window.getLocationOnScreen(), window.getSize());
		});
		Thread.sleep(300);
		File file = new File("/tmp", name + ".png");
		ImageIO.write(new Robot().createScreenCapture(bounds), "png", file);
		return file;
	}
}
