// Stand-in for IAIK's iaik.tsp.transport.http.TspHttpClient: called members only, written from the callers.
// Posts a DER TimeStampReq as application/timestamp-query (RFC 3161 3.4) with the JDK's HttpURLConnection.
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampReq;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TspHttpClient {
  private final URL url;

  public TspHttpClient(URL url) {
    this.url = url;
  }

  public TspHttpResponse sendRequest(TimeStampReq request) throws IOException {
    byte[] der = request.getEncoded();
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "application/timestamp-query");
    c.setRequestProperty("Content-Length", String.valueOf(der.length));
    try (OutputStream out = c.getOutputStream()) {
      out.write(der);
    }
    int code = c.getResponseCode();
    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
    byte[] body = in == null ? new byte[0] : in.readAllBytes();
    String type = c.getContentType();
    c.disconnect();
    return new TspHttpResponse(code, type, body);
  }
}
