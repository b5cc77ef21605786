/*
 * Draws tooltip text as several lines split at line breaks. getPreferredSize splits the text,
 * stores the lines in a field and sizes the tip from them. paint then draws those stored lines, so
 * it shows no text until a size has been computed.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicToolTipUI;

public class MultiLineToolTipUI extends BasicToolTipUI {
    /**
     * Written by getPreferredSize and read by paint; null when the tip text yields no lines.
     */
    private String[] lines;

    public MultiLineToolTipUI() {
        super();
    }

    public void paint(Graphics g, JComponent c) {
        FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(g.getFont());
        Dimension size = c.getSize();

        g.setColor(new Color(235, 235, 235));
        c.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        g.fillRect(0, 0, size.width, size.height);

        g.setColor(c.getForeground());
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                // Each baseline is one font height below the previous one, starting at x = 3.
                g.drawString(lines[i], 3, metrics.getHeight() * (i + 1));
            }
        }

    }

    public Dimension getPreferredSize(JComponent c) {
        String tipText = ((JToolTip) c).getTipText();

        if (tipText == null)
            tipText = "";

        // Foreground and font are reset on every sizing call, overriding whatever the caller set
        // on the tooltip.
        c.setForeground(Color.DARK_GRAY);
        c.setFont(new FontUIResource("Arial", Font.PLAIN, 12));
        FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(c.getFont());

        // divide the major string into substrings
        BufferedReader reader = new BufferedReader(new StringReader(tipText));
        String line;
        int width = 0;
        Vector<String> lineStrings = new Vector<String>();
        try {

            // width ends as the pixel width of the widest line.
            while ((line = reader.readLine()) != null) {
                int pixelWidth = SwingUtilities.computeStringWidth(metrics, line);
                width = (width < pixelWidth) ? pixelWidth : width;
                lineStrings.addElement(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // copy substrings from the vector to the array
        int arraySize = lineStrings.size();
        // An empty tip gives no lines but still reserves one line of height.
        if (arraySize < 1) {

            lines = null;
            arraySize = 1;
        } else {

            lines = new String[arraySize];
            int i = 0;
            Enumeration<String> e = lineStrings.elements();
            while (e.hasMoreElements()) {

                lines[i] = e.nextElement();
                i++;
            }
        }

        // Example: three lines at a font height of 15 with a widest line of 100 pixels give a size
        // of 106 by 49.
        int height = metrics.getHeight() * arraySize;
        // 6 - ramka i odstepy tekstu w poziomie
        // 4 - 2*(1pix grubosci ramki + 1 pix dodatki)
        return new Dimension(width + 6, height + 4);
    }


}
