// Stand-in for IAIK's iaik.xml.crypto.utils.Debug: called members only, written from the callers; debug output of
// the XMLDSig processing goes to the stream set as context property "iaik.xml.crypto.debug.OutputStream".
package iaik.xml.crypto.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;

public class Debug {
  public static final String SYS_OUT = "System.out";
  public static final String SYS_ERR = "System.err";
  public static final String PROPERTY = "iaik.xml.crypto.debug.OutputStream";

  public static OutputStream getOutputStreamFrom(XMLCryptoContext context) {
    Object o = context == null ? null : context.getProperty(PROPERTY);
    return o instanceof OutputStream ? (OutputStream) o : null;
  }

  public static OutputStreamWriter getOutputStreamWriterFrom(XMLCryptoContext context) {
    OutputStream out = getOutputStreamFrom(context);
    return out == null ? null : new OutputStreamWriter(out);
  }

  /** Writes data to out and returns data still readable (an octet stream is read once and replaced). */
  public static Data data(Data data, OutputStream out) throws IOException {
    if (data instanceof OctetStreamData) {
      OctetStreamData os = (OctetStreamData) data;
      byte[] bytes = os.getOctetStream().readAllBytes();
      out.write(bytes);
      out.flush();
      return new OctetStreamData(new ByteArrayInputStream(bytes), os.getURI(), os.getMimeType());
    }
    if (data instanceof NodeSetData) {
      OutputStreamWriter w = new OutputStreamWriter(out);
      for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext();) w.write(String.valueOf(it.next()) + "\n");
      w.flush();
    }
    return data;
  }

  public static void topLevelLog(String message) {
    System.err.println(message);
  }
}
