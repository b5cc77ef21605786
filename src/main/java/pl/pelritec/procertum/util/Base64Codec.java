/*
 * Converts between raw bytes and Base64 text using IAIK Base64 streams, with Commons IO doing the
 * copying. The encoders push data through a Base64OutputStream into an in-memory buffer and return
 * the result as a US-ASCII string. The decoders wrap the text or stream in a Base64InputStream and
 * copy the decoded bytes either into a byte array or into a caller-supplied stream.
 */
package pl.pelritec.procertum.util;

import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class Base64Codec {

    public static String encode( InputStream inp ) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Base64OutputStream b64 = new Base64OutputStream( os, new byte[ 0 ] );
        IOUtils.copy( inp, b64 );
        // The buffer is read only after close, so everything the encoder still holds has reached
        // it.
        b64.flush();
        b64.close();

        // Base64 output is plain ASCII, so decoding it as US-ASCII gives the text one-to-one.
        return new String( os.toByteArray(), 0, os.size(), "US-ASCII");
    }
    
    public static String encode( byte[] inp ) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Base64OutputStream b64 = new Base64OutputStream( os, new byte[ 0 ] );
        b64.write( inp );
        b64.flush();
        b64.close();
        return new String( os.toByteArray(), 0, os.size(), "US-ASCII");
    }

    /**
     * IOException is rethrown without being declared, so callers see it as unchecked.
     */
    @SneakyThrows(IOException.class)
    public static byte[] decode( InputStream inp )
    {
        Base64InputStream b64 = new Base64InputStream( inp , true);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Reads until the end of inp but does not close it.
        IOUtils.copy( b64, os );
        return os.toByteArray();
    }

    public static byte[] decode( String inp )
    {
        // Uses the platform default charset, which matches ASCII for Base64 text.
        ByteArrayInputStream ais = new ByteArrayInputStream( inp.getBytes() ); 
        return decode( ais );
    }
    
    public static void decode( String inp, OutputStream dst ) throws IOException
    {
        ByteArrayInputStream ais = new ByteArrayInputStream( inp.getBytes() );
        Base64InputStream b64 = new Base64InputStream( ais , true );
        IOUtils.copy(b64,dst);
        dst.flush();
        // The caller's stream is closed here, so nothing more can be written to it afterwards.
        dst.close();
    }
}
