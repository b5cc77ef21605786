// Stand-in for JAI's javax.media.jai.NullOpImage: called members only (TiffReader); passes its source image through unchanged.
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.util.Map;

public class NullOpImage extends PlanarImage {
    public NullOpImage(RenderedImage source, Object layout, Map<?, ?> configuration, int computeType) {
        super(source);
    }
}
