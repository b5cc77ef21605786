// Stand-in for JAI's com.sun.media.jai.codec.ImageDecoder: called members only (TiffReader); pages are read with the JDK's ImageIO.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageDecoder {
    private final ImageReader reader;

    ImageDecoder(String format, File file) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
        // With no ImageIO reader for the format, this stub throws IOException, while JAI's
        // ImageCodec.createImageDecoder returns null for an unregistered codec name.
        if (!readers.hasNext()) {
            throw new IOException("no ImageIO reader for " + format);
        }
        ImageInputStream in = ImageIO.createImageInputStream(file);
        reader = readers.next();
        reader.setInput(in);
    }

    public int getNumPages() throws IOException {
        return reader.getNumImages(true);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        return reader.read(page);
    }
}
