package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Placing dialogs on the screen and loading the dialogs' icons.
 */
public final class DialogUtils {

	private static final DialogUtils INSTANCE = new DialogUtils();

	private DialogUtils() {
	}

	public static DialogUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads an icon from the class path. A missing image gives a blank 16x16 icon, so a screen
	 * never fails for want of a picture.
	 */
	public ImageIcon getIconFromClassLoader(String path) {
		URL url = DialogUtils.class.getClassLoader().getResource(path);
		if (url != null) {
			return new ImageIcon(url);
		}
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	public static void centerOnScreen(Window window) {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = window.getSize();
		window.setLocation(screen.x + Math.max(0, (screen.width - size.width) / 2),
				screen.y + Math.max(0, (screen.height - size.height) / 2));
	}

	/** Centres the window over the parent, or on the screen when there is no visible parent. */
	public static void centerOnParent(Component parent, Window window) {
		if (parent == null || !parent.isShowing()) {
			centerOnScreen(window);
		} else {
			window.setLocationRelativeTo(parent);
		}
	}

	/** The point shifted by (dx, dy) from the top-left corner of the component's window. */
	public static Point getCascadeLocation(Component component, int dx, int dy) {
		if (component == null || !component.isShowing()) {
			return new Point(dx, dy);
		}
		Point p = component.getLocationOnScreen();
		return new Point(p.x + dx, p.y + dy);
	}
}
