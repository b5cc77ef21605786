/*
 * Lets the user drag a rectangle over the rendered PDF page and draws it as the signature's look.
 * A mouse press stores the start point in page units. Each drag event recomputes the selection and
 * repaints it. The release fires a copy of the area to the registered listeners, but only if it
 * has a nonzero size. paintComponent maps the page-unit selection back to screen pixels and draws
 * a translucent fill, the image, the texts and a dashed border. Each setter repaints at once.
 */
package pl.pelritec.procertum.pdf.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import org.jpedal.PdfDecoder;

import pl.pelritec.procertum.pdf.event.SelectionAreaEvent;
import pl.pelritec.procertum.pdf.event.SelectionAreaListener;

/**
 * Page preview of SignatureAreaSelector: a JPedal PdfDecoder on which the user drags the signature
 * area. The area is reported in page units with the origin at the top-left corner of the page; the
 * chosen area is drawn with the signature image and the signer's texts.
 */
public class SignaturePreview extends PdfDecoder {

	private final JScrollPane scrollPane;
	private final EventListenerList selectionListeners = new EventListenerList();
	private Rectangle selection;
	/**
	 * This is set only between a press and its release, so drag or release events without a press
	 * are ignored.
	 */
	private Point dragStart;
	private boolean drawSymbol;
	private BufferedImage image;
	private String signerLocation;
	private String signatureReason;
	private String signerCommonName;

	public SignaturePreview(JScrollPane scrollPane) {
		super(true);
		this.scrollPane = scrollPane;
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragStart = toPage(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragStart != null) {
					selection = span(dragStart, toPage(e.getPoint()));
					drawSymbol = true;
					// Uses raw component coordinates, not page units, so the view scrolls to keep
					// the pointer visible.
					scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
					repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragStart == null) {
					return;
				}
				Rectangle area = span(dragStart, toPage(e.getPoint()));
				// Cleared before the size check so that a plain click still ends the drag.
				dragStart = null;
				// A click without movement gives zero width or height and is not reported, so the
				// previous selection stays.
				if (area.width > 0 && area.height > 0) {
					selection = area;
					drawSymbol = true;
					fireAreaSelected(area);
				}
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void addSelectionListener(SelectionAreaListener listener) {
		selectionListeners.add(SelectionAreaListener.class, listener);
	}

	protected void fireAreaSelected(Rectangle area) {
		SelectionAreaEvent event = new SelectionAreaEvent(this);
		// Listeners get a copy, so changing it does not move the drawn selection.
		event.setSelectedArea(new Rectangle(area));
		for (SelectionAreaListener l : selectionListeners.getListeners(SelectionAreaListener.class)) {
			l.arreaSelected(event);
		}
	}

	private Point toPage(Point p) {
		// A scaling of zero or below is treated as 1. For example, with scale 2 and inset 10,
		// screen x 110 becomes page x (110-10)/2 = 50.
		float scale = getScaling() > 0 ? getScaling() : 1f;
		return new Point(Math.round((p.x - getInsetW()) / scale), Math.round((p.y - getInsetH()) / scale));
	}

	private static Rectangle span(Point a, Point b) {
		// Normalises any drag direction, so (50,40) and (20,60) give x 20, y 40, w 30, h 20.
		return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
	}

	public void setDrawSymbol(boolean drawSymbol) {
		this.drawSymbol = drawSymbol;
		repaint();
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	public void setSignerLocation(String signerLocation) {
		this.signerLocation = signerLocation;
		repaint();
	}

	public void setSignatureReason(String signatureReason) {
		this.signatureReason = signatureReason;
		repaint();
	}

	public void setSignerCommonName(String signerCommonName) {
		this.signerCommonName = signerCommonName;
		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!drawSymbol || selection == null) {
			return;
		}
		float scale = getScaling() > 0 ? getScaling() : 1f;
		// This is the inverse of toPage: page x 50 at scale 2 with inset 10 gives screen x 110.
		int x = getInsetW() + Math.round(selection.x * scale);
		int y = getInsetH() + Math.round(selection.y * scale);
		int w = Math.round(selection.width * scale);
		int h = Math.round(selection.height * scale);
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
			g2.setColor(new Color(0, 90, 200));
			g2.fillRect(x, y, w, h);
			g2.setComposite(AlphaComposite.SrcOver);
			if (image != null) {
				g2.drawImage(image, x, y, w, h, null);
			}
			g2.setColor(Color.BLACK);
			// Text that does not fit inside the area is cut off. The extra pixel keeps the right
			// and bottom edges in the clip.
			g2.clipRect(x, y, w + 1, h + 1);
			int line = g2.getFontMetrics().getHeight();
			// The first baseline sits one line height below the top edge.
			int ty = y + line;
			// Null texts are skipped without leaving an empty line.
			for (String text : new String[] { signerCommonName, signatureReason, signerLocation }) {
				if (text != null) {
					g2.drawString(text, x + 3, ty);
					ty += line;
				}
			}
			g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f));
			g2.setColor(new Color(0, 60, 160));
			g2.drawRect(x, y, w, h);
		} finally {
			// Disposing of the copy keeps the composite, clip and stroke out of the caller's
			// Graphics.
			g2.dispose();
		}
	}

	/** The scroll pane showing this preview. */
	public JScrollPane getScrollPane() {
		return scrollPane;
	}
}
