// Stand-in for JAI's javax.media.jai.InterpolationBicubic: called members only (TiffReader); selects bicubic resampling in JAI.create.
package javax.media.jai;

public class InterpolationBicubic {
    public InterpolationBicubic(int subsampleBits) {
    }
}
