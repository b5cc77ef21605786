// Stand-in for JAI's com.sun.media.jai.codec.ImageCodec: called members only (TiffReader); the decoder hands on to the JDK's ImageIO.
package com.sun.media.jai.codec;

import java.io.IOException;

public final class ImageCodec {
    private ImageCodec() {
    }

    public static ImageDecoder createImageDecoder(String name, FileSeekableStream src, Object param) throws IOException {
        return new ImageDecoder(name, src.file);
    }
}
