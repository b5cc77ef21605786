/*
 * Helpers for preparing signature images. One resizes a raster image to a target box, optionally
 * keeping its proportions. The other copies any AWT Image into an opaque RGB BufferedImage.
 */
package pl.pelritec.procertum.pdf.gui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Klasa zawierająca metody użytkowe przetwarzania grafiki.
 */
public class ImageUtils
{
    /**
     * Scale image
     * 
     * @param sbi image to scale
     * @param imageSize size of image what you want ( 100x100 for example)
     * @param keepAspect should keep aspect ratio?
     * @return scaled image
     */
    public static Image scaleImage(BufferedImage sbi, Dimension imageSize, boolean keepAspect)
    {
        int imageWidth = sbi.getWidth();
        int imageHeight = sbi.getHeight();

        int available_w = imageSize.width;
        int availabel_h = imageSize.height;

        int toDrawWidth = available_w;
        int toDrawHeight = availabel_h;

        float scaledWidth = (float)available_w;
        // First candidate fills the whole target width. For a 200x100 image in a 100x100 box it
        // gives 100x50.
        float scaledHeight = ((float)imageHeight / (float)imageWidth) * scaledWidth;

        float scaledHeight_ = (float)availabel_h;
        // Second candidate fills the whole target height. A 100x200 image in a 100x100 box gives
        // 50x100 here, and this candidate is used because the first one (100x200) is too tall.
        float scaledWidth_ = ((float)imageWidth / (float)imageHeight) * scaledHeight_;
        if (keepAspect)
        {
            if ((scaledWidth <= available_w) && (scaledHeight <= availabel_h))
            {
                toDrawWidth = (int)scaledWidth;
                // Each side is clamped to at least 1, so a very thin image does not truncate to
                // zero width or height.
                toDrawWidth = Math.max(1, toDrawWidth);
                toDrawHeight = (int)scaledHeight;
                toDrawHeight = Math.max(1, toDrawHeight);
            }
            else
            {
                toDrawWidth = (int)scaledWidth_;
                toDrawWidth = Math.max(1, toDrawWidth);
                toDrawHeight = (int)scaledHeight_;
                toDrawHeight = Math.max(1, toDrawHeight);
            }
        }

        // Both sides shrink by 2 pixels in every case. The 200x100 example ends as 98x48, and
        // without keepAspect a 100x100 box yields 98x98.
        toDrawWidth = toDrawWidth - 2;
        toDrawHeight = toDrawHeight - 2;

        return sbi.getScaledInstance(toDrawWidth, toDrawHeight, Image.SCALE_FAST);
    }


    public static BufferedImage convertToBufferedImage(Image im)
    {
        ImageObserver observer = null;
        // Dimensions are read with no observer, so they must already be known, because Image
        // reports -1 until they are. TYPE_INT_RGB has no alpha channel, so transparent pixels come
        // out as the new image's initial black.
        BufferedImage newImage =
                new BufferedImage(im.getWidth(observer), im.getHeight(observer), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = newImage.createGraphics();
        g.drawImage(im, 0, 0, observer);
        g.dispose();

        return newImage;
    }
}
