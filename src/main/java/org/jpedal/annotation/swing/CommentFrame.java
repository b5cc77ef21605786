/*
 * Builds an internal frame with no title bar that shows a PDF annotation's popup note. A read-only
 * header holds the Subj value, the reformatted M date and the T value, and a wrapping text area
 * below it holds Contents. For Text-subtype annotations the constructor first edits the passed
 * appearance object. With no Name it widens the Rect by 160 and raises it by 80; with Name
 * "Comment" it clears Open and defaults C to yellow. The C colour, when present, tints both the
 * border and the header, a DragHandler on the header moves the frame, and gaining focus brings it
 * to the front.
 */
package org.jpedal.annotation.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;

/**
 * comment frame for annotations
 */
public class CommentFrame extends JInternalFrame {

	/**
	 * ap may be null; when it is not, it is changed in place, so whoever holds it sees the new
	 * Rect and Open values.
	 */
	public CommentFrame(FormObject annotationObject,PdfObject ap,int rawPageNumber) {

        //adjust the rectangle and state depending on the parent value
        if(annotationObject.getParameterConstant(PdfDictionary.Subtype)==PdfDictionary.Text){
            String parentRef=annotationObject.getTextStreamValue(PdfDictionary.Name);

            if(parentRef==null){
                
                if(ap !=null){
                 	float[] Rect=ap.getFloatArray(PdfDictionary.Rect);
                if(Rect !=null){
        			Rect[0]=(Rect[0]);
            		// Rect holds x1,y1,x2,y2, so raising indexes 2 and 3 grows the box right and
            		// up; e.g. [100,200,120,220] becomes [100,200,280,300].
            		Rect[2]+=160;
            		Rect[3]+=80;
                    Rect[1] = (Rect[1]);
                    ap.setFloatArray(PdfDictionary.Rect,Rect);
                }	
                }
            	
            }else if(parentRef!=null && parentRef.equals("Comment")){
                if(ap!=null){
                float[] Rect=ap.getFloatArray(PdfDictionary.Rect);
                ap.setFloatArray(PdfDictionary.Rect, Rect);
                // Open false marks the popup as initially closed.
                ap.setBoolean(PdfDictionary.Open, false);
                }

                if(annotationObject.getFloatArray(PdfDictionary.C)==null){

                    // These components are on a 0–255 scale, so the colour setup below builds the
                    // Color from ints, giving yellow.
                    float[] colors=new float[]{255,255,0};

                    annotationObject.setFloatArray(PdfDictionary.C,colors);
                }
            }
		}

		// A null M, like a short one, leaves the header without a date.
		String date=annotationObject.getTextStreamValue(PdfDictionary.M);

        //reorder the date into a readable form
        StringBuffer DT = null;
		// Only strings of at least 16 characters are reordered; shorter dates are left out.
		// The first two characters are dropped. The rest, read as
		// xxYYYYMMDDHHmmSS, becomes "DD/MM/YYYY HH:mm:SS " with a trailing space.
		if(date!=null && date.length()>=16){
			DT=new StringBuffer(date);
			DT.delete(0, 2);
			DT.insert(10, ':');
			DT.insert(13, ':');
			DT.insert(16,' ');
			String year=DT.substring(0,4);
			String day=DT.substring(6,8);
			DT.delete(6, 8);
			DT.delete(0, 4);
			DT.insert(0,day);
			DT.insert(4,year);
			DT.insert(2, '/');
			DT.insert(5, '/');
			DT.insert(10,' ');
		}

		String title=annotationObject.getTextStreamValue(PdfDictionary.Subj);
		String note=annotationObject.getTextStreamValue(PdfDictionary.T);
        if(note==null)
        note="";

		// Header text is Subj, a tab and the date on the first line, then T on the second; a
		// missing Subj or date is left out, but the newline is always added.
		String comment="";

		if(title!=null)
			comment=comment+title+'\t';

		if(DT!=null)
			comment=comment+DT;

		comment=comment+'\n'+note;

		// Contents fills the body; null becomes empty, and each carriage return becomes a newline
		// so JTextArea breaks there, which turns a CRLF pair into two line breaks.
		String content= annotationObject.getTextStreamValue(PdfDictionary.Contents);
		if(content==null)
			content="";

        /**format better for display*/
		if(content.indexOf(13)!=-1)
			content=content.replaceAll("\r","\n");

        Color color =null;

        /**setup colour*/
        float[] colors=annotationObject.getFloatArray(PdfDictionary.C);

        if(colors!=null){

            // Any component above 1 means the array is on a 0–255 scale and is cast to ints;
            // otherwise the floats are read as 0–1. The array must hold at least three values.
            if(colors[0]>1 | colors[1]>1 | colors[2]>1)
                color =new Color((int)colors[0],(int)colors[1],(int)colors[2]);
            else
                color =new Color(colors[0],colors[1],colors[2]);

            setBorder(BorderFactory.createLineBorder(color));
        }

        //remove title bar
        BasicInternalFrameUI bi = (BasicInternalFrameUI) this.getUI();
        // Dropping the north pane removes the title bar, so the header becomes the only place to
        // drag from; the cast needs a BasicInternalFrameUI look and feel.
        bi.setNorthPane(null);

        setLayout(new BorderLayout());
        JTextArea header =new JTextArea(comment);
        header.setEditable(false);

        if(color!=null) {
            header.setBackground(color);
        }

        add(header,BorderLayout.NORTH);
        JTextArea test =new JTextArea(content);
        test.setWrapStyleWord(true);
        test.setLineWrap(true);
        add(test,BorderLayout.CENTER);

        //adjust font sizes
        Font f=header.getFont();
        // The header font ends up one point and the body font two points smaller than the text
        // areas' defaults.
        String name=f.getName();
        int style=f.getStyle();
        int size=f.getSize();
        header.setFont(new Font(name,style,size-1));

        f=test.getFont();
        name=f.getName();
        style=f.getStyle();
        size=f.getSize();
        test.setFont(new Font(name,style,size-2));

        // Only the header gets the drag listener; pressing in the body does not move the frame.
        header.addMouseMotionListener(new DragHandler());

        // Bringing the frame forward on focus keeps the clicked note above overlapping frames.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent focusEvent) {
                toFront();
                super.focusGained(focusEvent);
            }
        });

	}

    private class DragHandler extends MouseMotionAdapter {

			/**
			 * Refreshed on every plain move, so when a drag starts it holds the header point last
			 * seen before the button went down.
			 */
			private Point start=new Point();

			@Override
			public void mouseMoved(final MouseEvent e) {
                start=e.getPoint();
            }

			/**
             * reposition infowindow in page
             */
			@Override
			public void mouseDragged(final MouseEvent e) {

                Point p=e.getPoint();

                //position added window
                Point loc= getLocation();
                // The event point is relative to the header, so the frame is shifted by how far
                // the pointer has moved from where it was grabbed within the header.
                loc.translate(p.x-start.x, p.y-start.y);

                setLocation(loc);

                super.mouseDragged(e);
            }
	}


}
