/*
 * Opens a TIFF file with the JAI codec and returns its pages as greyscale BufferedImages. The
 * constructor creates the decoder and records the page count. If opening fails, the exception is
 * logged, decoder is left null and pageCount stays 0, so getImage then returns null. getImage
 * decodes one zero-based page and renders it through a JAI affine operation with bicubic
 * interpolation into a BufferedImage. It then converts that image to TYPE_BYTE_GRAY.
 */
package org.jpedal.decode;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.media.jai.InterpolationBicubic;
import javax.media.jai.JAI;
import javax.media.jai.NullOpImage;
import javax.media.jai.RenderedOp;

import org.jpedal.utils.LogWriter;

/**
 * Load in a Tiff file
 */
public class TiffReader
{

    /**
     * Null when the file could not be opened; getImage checks this before decoding.
     */
    private ImageDecoder decoder;

    private int pageCount = 0;

    /**
     * @param file path of a TIFF file
     */
    public TiffReader(String file) {

        try {
            File tiffFile = new File(file);

            /**set up decoder and check pages*/
            decoder = ImageCodec.createImageDecoder("tiff", new FileSeekableStream(tiffFile), null);
            pageCount = decoder.getNumPages();

        } catch (Exception e) {
            if (LogWriter.isOutput())
                LogWriter.writeLog("Exception: " + e.getMessage());
            decoder = null;
        }
    }

    /**
     * return the # of pages in the tiff
     */
    public int getTiffPageCount() {
        // Stays 0 if the constructor failed to open the file or read its page count.
        return pageCount;
    }

    /**
     * return given page as image. counting starts at zero
     */
    public BufferedImage getImage(int pageNum) {

        // Stays null, and is returned as null, if decoding throws an IOException.
        BufferedImage loadedImage = null;

        if (decoder == null) {
            return null;
        }

        try {

            // pageNum goes straight to the codec, so the first page is 0.
            RenderedImage i2 = decoder.decodeAsRenderedImage(pageNum);

            int origish = 2;

            /**
             * get image data and convert
             */
            RenderedOp tiffImage = JAI.create(
                    "affine",
                    new NullOpImage(
                            i2,
                            null,
                            null,
                            origish),
                    null,
                    new InterpolationBicubic(1));

            loadedImage = tiffImage.getAsBufferedImage();
            // The rendered page is converted to 8-bit greyscale whatever its source colour model,
            // so colour pages lose their colour.
            loadedImage = org.jpedal.io.ColorSpaceConvertor.convertColorspace(loadedImage, BufferedImage.TYPE_BYTE_GRAY);

        } catch (IOException e) {
            // Only IOException is caught here; the error is logged and null is returned.
            if (LogWriter.isOutput())
                LogWriter.writeLog("Exception: " + e.getMessage());
        }

        return loadedImage;
    }

}
