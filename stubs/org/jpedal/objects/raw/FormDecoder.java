// Stand-in for the newer JPedal's org.jpedal.objects.raw.FormDecoder: called members only, written from the caller
// (FreeTextIcon); hands on to the served jar's FormStream, which renders a form stream and parses a DA font command.
package org.jpedal.objects.raw;

import java.awt.image.BufferedImage;

import org.jpedal.io.PdfSource;

public final class FormDecoder {
    private FormDecoder() {
    }

    public static BufferedImage decode(PdfSource source, PdfObject stream, int subtype, int width, int height,
            int offset, float scaling) {
        return FormStream.decode(source, stream, subtype, width, height, offset, scaling);
    }

    public static BufferedImage rotate(BufferedImage image, int rotation) {
        return FormStream.rotate(image, rotation);
    }

    public static void decodeFontCommandObj(String fontCommand, FormObject formObject) {
        FormStream.decodeFontCommandObj(fontCommand, formObject);
    }
}
