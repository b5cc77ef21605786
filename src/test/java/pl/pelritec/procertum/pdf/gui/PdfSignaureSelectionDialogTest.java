/*
 * Drives the signature-placement dialog through Swing. Each test writes a temporary PDF with
 * OpenPDF, opens a PdfSignaureSelectionDialog on it, turns pages and clicks buttons found by
 * tooltip or text. It also dispatches synthetic mouse events to the SignaturePreview to drag out
 * an area. The drag points are computed from the preview's insets and scaling so they land on
 * fixed page coordinates, and the assertions convert them back into PDF units with y flipped. UI
 * work runs through invokeAndWait, while state is read afterwards on the test thread.
 */
package pl.pelritec.procertum.pdf.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The signature-placement dialog on a two-page PDF made here: the page preview shows, the user turns
 * to page 2, drags an area and approves; the dialog reports that page and the area in PDF units.
 */
class PdfSignaureSelectionDialogTest {

	/**
	 * A field rather than a local because it is assigned inside invokeAndWait lambdas, which can
	 * only capture effectively final locals.
	 */
	private PdfSignaureSelectionDialog dialog;

	@Test
	void returnsTheChosenPageAndArea() throws Exception {
		// deleteOnExit removes the temporary PDF when the JVM ends; the dialog receives it as a
		// File.
		File pdf = File.createTempFile("placement", ".pdf");
		pdf.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			Document doc = new Document(PageSize.A4);
			PdfWriter.getInstance(doc, out);
			doc.open();
			doc.add(new Paragraph("Strona pierwsza"));
			doc.newPage();
			doc.add(new Paragraph("Strona druga - tu podpis"));
			doc.close();
		}

		// Construction, loading and showing run on the event dispatch thread. invokeAndWait blocks
		// until they finish, so the page assertions below see a loaded document.
		SwingUtilities.invokeAndWait(() -> {
			dialog = new PdfSignaureSelectionDialog(null, false);
			dialog.setSelectedDocument(pdf);
			dialog.getSignatureAreaSelectorPanel().setSignerCommonName("Jan Testowy");
			dialog.getSignatureAreaSelectorPanel().setSignatureReason("Zatwierdzam");
			dialog.setVisible(true);
		});
		SignatureAreaSelector selector = dialog.getSignatureAreaSelectorPanel();
		assertEquals(1, selector.getCurrentPage());
		assertTrue(selector.getPdfDecoder().getPageCount() == 2);

		// The next-page button is found by its tooltip; if no button matches, button returns null
		// and doClick throws NullPointerException.
		SwingUtilities.invokeAndWait(() -> button(dialog, b -> "Następna strona".equals(b.getToolTipText())).doClick());
		assertEquals(2, selector.getCurrentPage());

		SignaturePreview preview = selector.getPdfDecoder();
		SwingUtilities.invokeAndWait(() -> {
			float scale = preview.getScaling();
			// Maps PDF points to component pixels as inset plus points times scale, rounded. For
			// example, with scale 1.5 and inset 10, point 100 maps to 160 and point 300 maps to
			// 460.
			int x0 = preview.getInsetW() + Math.round(100 * scale), y0 = preview.getInsetH() + Math.round(100 * scale);
			int x1 = preview.getInsetW() + Math.round(300 * scale), y1 = preview.getInsetH() + Math.round(180 * scale);
			mouse(preview, MouseEvent.MOUSE_PRESSED, x0, y0);
			// An intermediate drag precedes the final one, so the selection grows in two steps
			// before the release.
			mouse(preview, MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2);
			mouse(preview, MouseEvent.MOUSE_DRAGGED, x1, y1);
			mouse(preview, MouseEvent.MOUSE_RELEASED, x1, y1);
		});

		// The pause lets pending painting finish before the dialog is captured and saved to the
		// temp directory; nothing asserts on that image.
		Thread.sleep(500);
		BufferedImage shot = new Robot().createScreenCapture(dialog.getBounds());
		ImageIO.write(shot, "png", new File(System.getProperty("java.io.tmpdir"), "pdf-placement-dialog.png"));

		SwingUtilities.invokeAndWait(() -> button(dialog, b -> "OK".equals(b.getText())).doClick());
		assertEquals(PdfSignaureSelectionDialog.Action.APPROVE, dialog.getAction());
		assertEquals(2, selector.getSelectedPageNo());
		com.lowagie.text.Rectangle area = selector.getSelectedArea();
		assertNotNull(area);
		// Screen y grows downward while PDF y grows upward, so screen rows 100 and 180 become top
		// = height - 100 and bottom = height - 180, which is 742 and 662 on an 842-point A4 page.
		// The 1.5-point tolerance absorbs pixel rounding at the preview scale.
		float height = PageSize.A4.getHeight();
		assertEquals(100, area.getLeft(), 1.5f);
		assertEquals(300, area.getRight(), 1.5f);
		assertEquals(height - 180, area.getBottom(), 1.5f);
		assertEquals(height - 100, area.getTop(), 1.5f);
	}

	@Test
	void areaChosenOnOnePageKeepsThatPagesSizeAfterTurningToAPageOfAnotherSize() throws Exception {
		File pdf = File.createTempFile("placement", ".pdf");
		pdf.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			Document doc = new Document(PageSize.A4);
			PdfWriter.getInstance(doc, out);
			doc.open();
			doc.add(new Paragraph("Strona pierwsza - tu podpis"));
			// setPageSize applies from the next page on, so page 1 stays A4 and page 2 becomes A5.
			doc.setPageSize(PageSize.A5);
			doc.newPage();
			doc.add(new Paragraph("Strona druga"));
			doc.close();
		}

		SwingUtilities.invokeAndWait(() -> {
			dialog = new PdfSignaureSelectionDialog(null, false);
			dialog.setSelectedDocument(pdf);
			dialog.setVisible(true);
		});
		SignatureAreaSelector selector = dialog.getSignatureAreaSelectorPanel();
		SignaturePreview preview = selector.getPdfDecoder();
		// The area is dragged on page 1, before the page is turned.
		SwingUtilities.invokeAndWait(() -> {
			float scale = preview.getScaling();
			int x0 = preview.getInsetW() + Math.round(100 * scale), y0 = preview.getInsetH() + Math.round(100 * scale);
			int x1 = preview.getInsetW() + Math.round(300 * scale), y1 = preview.getInsetH() + Math.round(180 * scale);
			mouse(preview, MouseEvent.MOUSE_PRESSED, x0, y0);
			mouse(preview, MouseEvent.MOUSE_DRAGGED, x1, y1);
			mouse(preview, MouseEvent.MOUSE_RELEASED, x1, y1);
		});
		SwingUtilities.invokeAndWait(() -> button(dialog, b -> "Następna strona".equals(b.getToolTipText())).doClick());
		assertEquals(2, selector.getCurrentPage());

		SwingUtilities.invokeAndWait(() -> button(dialog, b -> "OK".equals(b.getText())).doClick());
		// The selection stays tied to page 1 and its A4 height even though the dialog now shows
		// the smaller A5 page.
		assertEquals(1, selector.getSelectedPageNo());
		com.lowagie.text.Rectangle area = selector.getSelectedArea();
		assertEquals(PageSize.A4.getHeight() - 180, area.getBottom(), 1.5f);
		assertEquals(PageSize.A4.getHeight() - 100, area.getTop(), 1.5f);
	}

	/**
	 * Builds a left-button event at component coordinates. Presses and drags carry
	 * BUTTON1_DOWN_MASK, as with a held button, while the release carries no modifiers.
	 * dispatchEvent delivers the event to the component's listeners.
	 */
	private static void mouse(Component c, int id, int x, int y) {
		int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Depth-first search of the component tree that returns the first button the predicate
	 * accepts, or null if none does. A button that does not match is still searched as a
	 * container, since AbstractButton extends Container.
	 */
	private static AbstractButton button(Container root, Predicate<AbstractButton> match) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && match.test((AbstractButton) c))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, match);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
