// Stand-in for JAI's javax.media.jai.RenderedOp: called members only (TiffReader); the result of JAI.create.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends PlanarImage {
    RenderedOp(BufferedImage result) {
        super(result);
    }
}
