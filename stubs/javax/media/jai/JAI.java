// Stand-in for JAI's javax.media.jai.JAI: called members only (TiffReader: the "affine" operation); hands on to java.awt.image.AffineTransformOp.
package javax.media.jai;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;

public final class JAI {
    private JAI() {
    }

    public static RenderedOp create(String operation, PlanarImage source, Object transform, Object interpolation) {
        if (!"affine".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException("unsupported operation " + operation);
        }
        AffineTransform at = transform instanceof AffineTransform ? (AffineTransform) transform : new AffineTransform();
        // Any interpolation but bicubic, bilinear included, becomes nearest neighbour in this
        // stub; JAI applies the one given.
        int type = interpolation instanceof InterpolationBicubic ? AffineTransformOp.TYPE_BICUBIC : AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
        return new RenderedOp(new AffineTransformOp(at, type).filter(source.getAsBufferedImage(), null));
    }
}
