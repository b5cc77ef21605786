/*
 * Draws a fixed image, or one of two images, as a rotatable icon. The two-image constructor stores
 * a selector that getImage reads: 0 picks the alternative image and any other value the normal
 * one. swapImage flips between them unless the selector is -1, which the one-image constructor and
 * setImageIcon set. paintIcon stretches the chosen image to the icon size, swapping width and
 * height for quarter-turn icon rotations. In single-page display it rotates the drawing by the
 * page rotation less the icon rotation.
 */
package org.jpedal.annotation.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.SwingConstants;

import org.jpedal.objects.raw.FormObject;

/**
 * icon which draws an image, with an optional alternative image, allowing for rotation
 */
public class PageImageIcon extends RotatableIcon implements Icon, SwingConstants {
    
    /**
     * -1 locks the icon to the normal image; swapImage sets 0 or 1 otherwise.
     */
    private int imageSelector = -1;

    private BufferedImage normalImage = null;

    private BufferedImage altImage = null;
    
    public PageImageIcon(final BufferedImage newImage,final int raw_orientation) {
        super(raw_orientation);
        
        // A null image is replaced by FormObject.getOpaqueImage(), so this constructor always
        // leaves an image to draw.
        if(newImage!=null)
            normalImage = newImage;
        else
            normalImage = FormObject.getOpaqueImage();
        
        imageSelector =-1;
    }
    
    public PageImageIcon(final BufferedImage newImage,final BufferedImage alt_image,final int raw_orientation,final int selector) {
        super(raw_orientation);
        
        // Unlike the one-image constructor, nulls are kept here, and paintIcon draws nothing while
        // a null image is selected.
        normalImage = newImage;
        altImage = alt_image;
        imageSelector = selector;
    }

    @Override
    public Image getImage() {
    	
        Image result = null;
        
        switch(imageSelector){
            
            case 0:
                result = altImage;
                break;
                
            default:
                result = normalImage;
        }
        
        return result;
    }
    
    @Override
    public synchronized void paintIcon(final Component c, final Graphics gg, final int x, final int y) {
    	
        BufferedImage img = (BufferedImage) getImage();
        if(img==null)
           return;
        
        // c must not be null here.
        if(c.isEnabled()){
            gg.setColor(c.getBackground());
        }
        else{
            gg.setColor(Color.gray);
        }
        
        Graphics2D g = (Graphics2D) gg;
        final AffineTransform savedTransform = g.getTransform();
        g.translate(x, y);
        
        // A zero or negative icon size draws the image at its natural size at x,y.
        if(iconWidth>0 && iconHeight>0){
            // Offsets stay 0 and the image is stretched to the box without keeping its aspect
            // ratio; unlike FreeTextIcon, the swap below applies to any 90 or 270 icon rotation.
            int size_to_use_width=iconWidth;
            int size_to_use_height=iconHeight;
            
            int x_offset=0;
            int y_offset=0;
            
            //do we swap width/height for rotation
            if(iconRotation==270 || iconRotation==90){
                size_to_use_width=iconHeight;
                size_to_use_height=iconWidth;
            }
            
            
            /**
             * get page rotation
             */
            int pageRotation = pageRotate;
            
            /**
             * handle page rotation if single page display
             */
            if(displaySingle){
                
                /**
                 * get page rotation and display rotation to work out
                 * what page rotation will be
                 */
                pageRotation = pageRotate-iconRotation;
                
                /**
                 * allow for values outside 0-360
                 */
                pageRotation=validateRotationValue(pageRotation);
            }
            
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
                
                g.drawImage(img, 0+x_offset,0+y_offset, size_to_use_width,size_to_use_height, null);
            }
                
        }else{
           
            g.drawImage(img, 0, 0, null);

        }
       
        
        g.setTransform(savedTransform);
    }
    
    /**
     * choose between the images if an alternative image was supplied
     * @param toggleFlag - true for the normal image, false for the alternative image
     */
    public void swapImage(final boolean toggleFlag) {
        
        if(imageSelector==-1)
            return;
        
        if(toggleFlag)
            imageSelector = 1;
        else
            imageSelector = 0;
    }
    
    /**
     * The image is fixed, so nothing needs refreshing for printing.
     */
    public void setPrinting(final boolean printing,final int dpi) {}

    /**
     * replace the image and reset the rotation
     */
    public void setImageIcon(final BufferedImage icon) {
        
        normalImage=icon;
        // -1 disables swapImage, so the alternative image is no longer shown.
        imageSelector = -1;
        iconRotation=0;
        // iconOpp is the opposite rotation; for the new rotation 0 it is 0-180=-180, wrapped to
        // 180.
        iconOpp=iconRotation-180;
        if(iconOpp<0)
           iconOpp=iconOpp+360;
    }
}
