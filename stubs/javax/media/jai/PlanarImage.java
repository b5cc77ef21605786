// Stand-in for JAI's javax.media.jai.PlanarImage: called members only (TiffReader); wraps a JDK BufferedImage.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class PlanarImage {
    final BufferedImage image;

    PlanarImage(RenderedImage source) {
        if (source instanceof BufferedImage) {
            image = (BufferedImage) source;
        } else {
            WritableRaster raster = source.getColorModel().createCompatibleWritableRaster(source.getWidth(), source.getHeight());
            source.copyData(raster);
            image = new BufferedImage(source.getColorModel(), raster, source.getColorModel().isAlphaPremultiplied(), new Hashtable<>());
        }
    }

    /**
     * Returns the wrapped image itself; JAI's PlanarImage returns a copy.
     */
    public BufferedImage getAsBufferedImage() {
        return image;
    }
}
