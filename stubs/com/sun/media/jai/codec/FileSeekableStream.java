// Stand-in for JAI's com.sun.media.jai.codec.FileSeekableStream: called members only (TiffReader); holds the file that ImageDecoder reads with the JDK's ImageIO.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileNotFoundException;

public class FileSeekableStream {
    final File file;

    public FileSeekableStream(File file) throws FileNotFoundException {
        if (!file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.file = file;
    }
}
