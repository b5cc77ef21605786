package org.jpedal.decode;

import org.jpedal.jbig2.JBIG2Exception;
import org.jpedal.jbig2.decoders.JBIG2StreamDecoder;

/**
 * decodes JBIG2 data into raw bitmap bytes
 */
public class JBig2Decoder
{

    /**
     * static data is data which came from JBIG2Globals
     */
    public static byte[] JBIGDecode(byte[] data, byte[] staticData) throws JBIG2Exception, java.io.IOException {
        byte[] newData;
        JBIG2StreamDecoder enc = new JBIG2StreamDecoder();

        /**
         * embedded global data - only set if present
         */
        if (staticData != null && staticData.length > 0)
            enc.setGlobalData(staticData);

        enc.decodeJBIG2(data);

        newData = enc.getPageAsJBIG2Bitmap(0).getData(true);

        /**
         * return bitmap bytes of decoded data
         */
        return newData;
    }

}
