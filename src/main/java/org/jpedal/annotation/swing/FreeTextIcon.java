/*
 * Renders a free-text annotation as a rotatable icon by rebuilding a PDF content stream around the
 * annotation text and decoding it to an image. decipherAppObject splits the annotation's AP N
 * stream into prefix, font command, suffix, text and trailer and reads the DA font settings. It
 * also creates contentStream, but only when DA is present, and setText needs that stream. setText
 * then writes prefix, font, suffix, the bracketed text with Tj, and trailer, and sets dirty.
 * updateBitmap redecodes through FormDecoder when dirty or when the icon size leaves the cached
 * range, keeping a rotated copy. paintIcon fits that copy into the icon, centres or left-aligns
 * it, and rotates it for the page.
 */
package org.jpedal.annotation.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.SwingConstants;

import org.jpedal.io.PdfSource;
import org.jpedal.objects.forms.layout.FontSizeCalculator;
import org.jpedal.objects.raw.FormDecoder;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.objects.raw.StreamObject;
import org.jpedal.utils.StringUtils;

/**
 * icon which renders annotation text from its content stream, allowing for rotation
 */
public class FreeTextIcon extends RotatableIcon implements Icon, SwingConstants {

	/**
	 * -1 means centred; paintIcon acts only on SwingConstants.LEFT, by dropping the horizontal
	 * offset.
	 */
	private int alignment=-1;
    /**
     * cachedImage is the stream decoded at the last requested size; rotatedImage is that image
     * turned by iconRotation and is what getImage returns.
     */
    private BufferedImage cachedImage=null,rotatedImage=null;
    private PdfObject contentStream=null;
    /**
     * Set by setText and cleared after each redecode in updateBitmap.
     */
    private boolean dirty = false;
    /**
     * Stream pieces kept by decipherAppObject; setText joins them with the font fields and the
     * text.
     */
    private String prefix = "", suffix = "", trailer = "", text = "";
    private String fontName = "", fontSpec = "", fontOperator = "";
    private String content;
	/**
	 * With a null source updateBitmap returns at once, rotatedImage is never set, and paintIcon
	 * draws nothing.
	 */
	private PdfSource source=null;
	private int subtype=-1;
    /**
     * When given, becomes the Resources entry of the rebuilt content stream.
     */
    private PdfObject appearanceDict;		
    
    public FreeTextIcon(final int raw_orientation, PdfSource file, PdfObject appDict) {
        super(raw_orientation);
        source = file;
        appearanceDict = appDict;
    }
    
    /**
     * Refreshing first means every caller, paintIcon included, gets an image matching the current
     * size and text.
     */
    @Override
    public Image getImage() {
		updateBitmap();
        return rotatedImage;
    }
    
    /**
     * draw the icon into a new image of the icon size
     */
    public BufferedImage drawToBufferedImage(){
    	// paintIcon with a null component draws at 0,0 into a transparent-capable image of the
    	// icon size.
    	BufferedImage result = new BufferedImage(getIconWidth(),getIconHeight(),BufferedImage.TYPE_INT_ARGB);
    	Graphics g = result.getGraphics();
    	paintIcon(null, g, 0, 0);
    	g.dispose();
    	return result;
    }
    
    /**
     * Refreshes and fetches the image, then draws under a translated transform that is restored at
     * the end, leaving the caller's transform as it was.
     */
    @Override
    public synchronized void paintIcon(final Component c, final Graphics gg, final int x, final int y) {
    	
    	BufferedImage img = (BufferedImage)getImage(); 
        
        if(img==null)
           return;
        
        if(c!=null && c.isEnabled())
            gg.setColor(c.getBackground());
        else
            gg.setColor(Color.gray);
        
        Graphics2D g = (Graphics2D) gg;
        AffineTransform defaultTransform = g.getTransform();
        g.translate(x, y);
        
        if(iconWidth>0 && iconHeight>0){
            // For a 90 or 270 icon rotation in single-page display the target box is swapped so
            // the image fills the rotated space.
            int size_to_use_width=iconWidth;
            int size_to_use_height=iconHeight;
            int x_offset=0;
            int y_offset=0;
            
            //do we swap width/height for rotation
            if(displaySingle && (iconRotation==270 || iconRotation==90)){
                size_to_use_width=iconHeight;
                size_to_use_height=iconWidth;
            }
            
            if(source!=null){
            	// Fitting keeps the aspect ratio by using the smaller scale on both axes; a
            	// 200x100 box and a 100x100 image give scales 2 and 1, so the drawn size is
            	// 100x100.
            	float w_scale = size_to_use_width/(float)img.getWidth(null);
            	float h_scale = size_to_use_height/(float)img.getHeight(null);
            	if(w_scale<h_scale){
             		size_to_use_width=(int)(w_scale*img.getWidth(null));
            		size_to_use_height=(int)(w_scale*img.getHeight(null));
            	}else{
             		size_to_use_width=(int)(h_scale*img.getWidth(null));
            		size_to_use_height=(int)(h_scale*img.getHeight(null));
            	}
            }
            
            /**
             * offset to make centered
             */
            if(source!=null)
            	if((displaySingle && (iconRotation==270 || iconRotation==90))){
            		// In the swapped case the box is iconHeight by iconWidth; otherwise, with the
            		// 200x100 box and 100x100 image above, x_offset is (200-100)/2=50 and y_offset
            		// 0.
            		x_offset=(iconHeight-size_to_use_width)/2;
            		y_offset=(iconWidth-size_to_use_height)/2;
            	}else{
            		x_offset=(iconWidth-size_to_use_width)/2;
            		y_offset=(iconHeight-size_to_use_height)/2;
            	}
            
            /**
             * force left justify if required
             */
            if(alignment==SwingConstants.LEFT)
            	x_offset=0;
            
            // Outside single-page display the page rotation alone sets the turn; in single display
            // the icon rotation is taken off and validateRotationValue brings the result back into
            // range.
            int pageRotation = pageRotate;
            
            if(displaySingle){    
                pageRotation = pageRotate-iconRotation;
                pageRotation=validateRotationValue(pageRotation);
            }
            
            // Each quarter turn rotates about the origin, then translates so the rotated image
            // lands back in the icon box; offsets are negated on the axes the rotation flips.
            if(pageRotation==270){
                
                g.rotate(-Math.PI/2);
                g.translate(-size_to_use_width,0);
                
                g.drawImage(img, 0-x_offset,0+y_offset, size_to_use_width,size_to_use_height, null);

            }else if(pageRotation==90){
                
                g.rotate(Math.PI/2);
                g.translate(0,-size_to_use_height);
                
                g.drawImage(img, 0+x_offset,0-y_offset, size_to_use_width,size_to_use_height, null);
                
            }else if(pageRotation==180){
                 
                g.rotate(Math.PI);
                g.translate(-size_to_use_width,-size_to_use_height);
                
                g.drawImage(img, 0-x_offset,0-y_offset, size_to_use_width,size_to_use_height, null);
                
            }else{   
                
                // Any rotation other than 90, 180 or 270, including 0, draws unrotated.
                g.drawImage(img, 0+x_offset,0+y_offset, size_to_use_width,size_to_use_height, null);
            }
        }else{
            
            // With no positive icon size the image is drawn at its own pixel size.
            g.drawImage(img, 0, 0, null);
        }
        
        g.setTransform(defaultTransform);
    }
    
    /**
     * redecode the cached image if it is out of date or the size has changed too much
     */
	private void updateBitmap() {
		// A cached image W wide is kept for widths from W/MAXSCALEFACTOR up to W, and likewise for
		// height; any larger size, a smaller one past that bound, or new text forces a redecode.
		if(source==null)
			return;
		
		int w=iconWidth,h=iconHeight;
        if(dirty ||
        	cachedImage==null ||
        	w>cachedImage.getWidth(null) || //always redraw larger
            h>cachedImage.getHeight(null) ||
            w<cachedImage.getWidth(null) / MAXSCALEFACTOR || //redraw if much smaller
            h<cachedImage.getHeight(null) / MAXSCALEFACTOR ){

            // Decoding at the current icon size keeps the cache matched to what is drawn, and the
            // rotated copy is rebuilt from it each time.
            cachedImage = FormDecoder.decode(source, contentStream, subtype, w, h,0,1);
        	rotatedImage = FormDecoder.rotate(cachedImage, iconRotation);
            dirty = false;
        }
	}
    
    /**
     * name must not be null; an empty name leaves fontSpec empty so setText writes no size,
     * otherwise the size is padded with spaces, e.g. 12 gives " 12.0 ".
     */
    public void setFont(final String name,final float fontSize,final String operator) {
        fontName = name;
        if(name.length()!=0)
            fontSpec = ' ' + String.valueOf(fontSize) + ' ';
        else
            fontSpec = "";
        this.fontOperator = operator;

    }
    
    /**
     * set the text and rebuild the content stream around it
     */
    public void setText(String annotText) {
        
        // null counts as empty, and unchanged text returns early so the stream is not rebuilt and
        // the cached image stays valid.
        if(annotText==null)
            annotText="";
        
        if(annotText.equals(text))
            return;
        
        dirty = true;
        text = annotText;
        
        // Example: prefix "BT 0 0 0 RG 1 TFS ", font "/F1", fontSpec " 12.0 ", operator "Tf ",
        // suffix " 1 0 0 1 0 0 Tm " and text Hi give "BT 0 0 0 RG 1 TFS /F1 12.0 Tf  1 0 0 1 0 0
        // Tm (Hi)Tj " followed by the trailer.
        content = prefix+fontName+fontSpec+fontOperator+suffix + '(' + annotText+ ')'+"Tj "+trailer;
        contentStream.setDecodedStream(StringUtils.toBytes(content));
    }
    
    public String getText() {
        return text;
    }
    
    /**
     * read the text and font settings from the annotation
     * @return true if font settings were found
     */
	public boolean decipherAppObject(FormObject annotation) {
		
        boolean hasAppObj = false;
        
        String fontCommand="";
       
        PdfObject formObject=annotation.getDictionary(PdfDictionary.AP);
        
        PdfObject compressedStream=null;
        
        /**
         * look up the nested stream dictionary
         */
        if(formObject!=null){
            // The normal appearance stream N under AP is split; if AP or N is missing the split is
            // skipped and only DA is used.
            compressedStream=formObject.getDictionary(PdfDictionary.N);
        }
       
        if(compressedStream!=null){
            
            byte[] common_data = compressedStream.getDecodedStream();
            if(common_data !=null){

                // Offsets into the stream: start is the '/' of the font name, startDA just past
                // Tf, startTj just past Tj, endTj the start of the Tj operand; -1 means not found.
                int start = -1,startDA = -1,endDA = -1,startTj=-1,endTj=-1, count = common_data.length;
                
                //find the Tf operator
                for(int ii=0; ii<count -1; ii++){
                	 // Tf only counts when followed by a space, CR, LF or the end of data, so
                	 // longer tokens beginning with Tf are not matched.
                	 if(((char)common_data[ii])=='T'
                    		 && ((char)common_data[ii+1])=='f'){
                        if(ii+2>=count || common_data[ii+2]==10 || common_data[ii+2]==13 || common_data[ii+2]==' '){
                            startDA = ii+2;
                            break;
                        }
                    }
                }
                //find the start of the font name
                if(startDA!=-1){
                    // Scans back from before Tf for the '/' opening the font name; in "/F1 12 Tf "
                    // Tf sits at 7, so startDA is 9 and the scan from 6 finds '/' at 0.
                    for(int ii=(startDA-3); ii>start; ii--){
                        if(common_data[ii]=='/'){
                            start = ii;
                            break;
                        }
                    }
                }else{
                    // With no Tf, both offsets are 0 so everything before the text counts as
                    // prefix.
                    start = 0;
                    startDA=0;
                }
                //find the Tj operator
                for(int ii=startDA; ii<count -1; ii++){
                	 // Tj uses the same following-character rule as Tf and is searched only after
                	 // the font command.
                	 if(((char)common_data[ii])=='T'
                    		 && ((char)common_data[ii+1])=='j'){
                        if(ii+2>=count || common_data[ii+2]==10 || common_data[ii+2]==13 || common_data[ii+2]==' '){
                            endDA = ii+2;
                            startTj = endDA;
                            break;
                        }
                    }
                }
                // Without Tj, endDA equals startDA, which selects the branches below that keep the
                // whole stream outside any text.
                if(endDA==-1){
                	endDA=startDA;
                	endTj=startDA;
                }else{
                	// Walking back from before Tj while counting nested brackets finds the operand
                	// start: the '(' that closes the outermost pair, or the first whitespace
                	// before an unbracketed operand.
                	endTj = startDA;
                    int bracketCount = 0;
                    boolean validCharFound=false;
                    //work back from Tj to the start of its operand
                    for(int ii=(startTj-3); ii>endTj; ii--){
                        if((common_data[ii]==' ' || common_data[ii]==10 || common_data[ii]==13)){
                            if(validCharFound && bracketCount==0){
                                endTj = ii+1;
                                break;
                            }
                        }else if(common_data[ii]==')'){
                            bracketCount++;
                        }else if(common_data[ii]=='('){
                            bracketCount--;
                            if(bracketCount==0){
                                if(validCharFound){
                                    endTj = ii;
                                    break;
                                }
                            }
                        }else{
                            validCharFound=true;
                        }

                    }

                }

                //include a following g or rg colour command in the font command
                for(int ii=startDA; ii<endTj; ii++){
                    // Skipping whitespace and digits after Tf, a g or rg operator found next moves
                    // startDA past it so a fill colour stays in the font command; "/F1 12 Tf 0 g
                    // (x)Tj" ends the font command after g.
                    if(common_data[ii]==' ' || common_data[ii]==10 || common_data[ii]==13 || (common_data[ii]>47 && common_data[ii]<58)){
                        continue;
                    }
                    if(common_data[ii]=='g' && ii+1<endTj && (common_data[ii+1]==' ' || common_data[ii+1]==10 || common_data[ii+1]==13)){
                        startDA = ii+1;
                    }else if(common_data[ii]=='r' && ii+2<endTj && common_data[ii+1]=='g' && (common_data[ii+2]==' ' || common_data[ii+2]==10 || common_data[ii+2]==13)){
                        startDA = ii+2;
                    }
                    break;
                }
                
                /**
                 * split data into prefix, font command, suffix, text and trailer
                 */
                if(endDA!=startDA){
                    
                    // startDA 0 means no Tf was found: everything before the operand becomes
                    // prefix and the suffix is a single space.
                    if(startDA==0){
                        prefix = new String(common_data,0,endTj);
                        suffix=" ";
                    }else{
                        prefix = new String(common_data,0,start);
                        fontCommand = new String(common_data,start,startDA-start);
                        suffix = new String(common_data,startDA,endTj-startDA);
                    }
                    
                    // Example: "/F1 12 Tf (Hi)Tj " has startDA 9, endTj 10 and startTj 16, giving
                    // an empty prefix, font command "/F1 12 Tf", suffix " ", text "(Hi)" with its
                    // brackets, and trailer " ".
                    int textEnd = (common_data[startTj-3]==' ' || common_data[startTj-3]==10 || common_data[startTj-3]==13) ? startTj-3 : startTj-2;
                    text = new String(common_data,endTj,textEnd-endTj);
                    
                    // The trailer is everything after Tj and its following character.
                    trailer = new String(common_data,startTj,common_data.length-startTj);
                    
                }else if(startDA==0){
                    // With neither Tf nor Tj the whole stream is kept as prefix and the text is
                    // left as it was.
                    prefix = new String(common_data);
                }else{
                    // With Tf but no Tj, everything after the font command becomes suffix.
                    prefix = new String(common_data,0,start);
                    fontCommand = new String(common_data,start,startDA-start);
                    suffix = new String(common_data,startDA,common_data.length-startDA);
                }
                
            }
        }

        
        // DA takes priority: when present it sets the font fields and creates contentStream;
        // otherwise a font command found in the stream is copied into DA and decoded onto the
        // annotation.
        String str=annotation.getTextStreamValue(PdfDictionary.DA);
        if(str!=null && (str.length()!=0)){
            String fontName="";
            String fontSize="";
            // With no stream font command the trimmed DA is used whole; otherwise DA "/F1 0 Tf"
            // and stream command "/F1 12 Tf" give "/F1" plus " 12 Tf", so the stream's size wins.
            if(fontCommand.length()==0)
                fontName = str.trim();
            else{
                fontName = str.substring(0, str.indexOf(' '));
                fontSize = fontCommand.substring(fontCommand.indexOf(' '), fontCommand.length());
                fontName = fontName+fontSize;
                fontName.trim();
            }

            //setup values
            contentStream=new StreamObject(annotation.getObjectRefAsString());
            if(appearanceDict!=null)
            	contentStream.setDictionary(PdfDictionary.Resources, appearanceDict);
            Rectangle Rect =annotation.getBoundingRectangle();
            float[] cropBox={Rect.width,0,0,Rect.height,0,0};
            contentStream.setFloatArray(PdfDictionary.BBox,cropBox);
            subtype=-1;
            
            // BT opens a PDF text object, so a prefix without it is replaced by a default prefix
            // and text matrix and the trailer is cleared.
            if(prefix.length()==0 || !prefix.contains("BT")){
                prefix="BT 0 0 0 RG 1 TFS ";
                suffix=" 1 0 0 1 0 0 Tm ";
                trailer = "";
            }
            
            /**
             * find the end of the font size value
             */
            int endCharacter = -1;
            boolean valueFound=false;
            // Starting at the first space this finds the end of the size token; "/F1 12 Tf" gives
            // endCharacter 6, name "/F1", size " 12" parsed as 12.0, and operator " Tf".
            for(int ii=fontName.indexOf(' '); ii<fontName.length(); ii++){
                char next = fontName.charAt(ii);
                if(next==' ' || next=='\n' || next=='\r'){
                    if(valueFound){
                        endCharacter = ii;
                        break;
                    }
                }else{
                    valueFound=true;
                }
            }

            // Without a size token the size stays 12.
            float size_float=12f;
            
            if(endCharacter!=-1){
    			this.fontName = fontName.substring(0, fontName.indexOf(' '));
    			fontOperator = fontName.substring(endCharacter);
    			fontSize = fontName.substring(fontName.indexOf(' '), endCharacter);	
    			size_float=Float.parseFloat(fontSize.toString()); 
    		}

            //fall back to the annotation text font
            if(this.fontName.length()==0){
                // If no name was parsed, the annotation's text font is used with a Tf operator.
                Font textFont = annotation.getTextFont();
                this.fontName = '/' + textFont.getFontName();
                fontOperator = "Tf ";
            }
    			
    		// A size of 0, the PDF auto-size value, or -1 is replaced by a size computed from the
    		// box and the text.
    		if(size_float==0 || size_float==-1)
    			size_float = FontSizeCalculator.calculateFontSize(Rect.height,Rect.width,false,text);
    		fontSpec = ' ' + String.valueOf(size_float) + ' ';
            hasAppObj = true;
        }else if (fontCommand.length() != 0){
            // No content stream is created on this path, and the method returns false.
            annotation.setTextStreamValue(PdfDictionary.DA, StringUtils.toBytes(fontCommand));
            FormDecoder.decodeFontCommandObj(fontCommand, annotation);
        }
        
        
        return hasAppObj;
	}
	
	/**align element*/
	public void setAlignment(final int alignment) {
		this.alignment=alignment;
	}
	
    /**
     * refresh the cached image before printing
     */
    public void setPrinting(final boolean printing,final int dpi) {
    	// The bitmap is refreshed at the current icon size; printing and dpi do not change the
    	// decode.
    	updateBitmap();
    }

}
