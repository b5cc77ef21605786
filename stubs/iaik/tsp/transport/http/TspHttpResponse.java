// Stand-in for IAIK's iaik.tsp.transport.http.TspHttpResponse: called members only, written from the callers.
// The TSA's HTTP answer: an error unless HTTP 200 with an application/timestamp-reply body.
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampResp;
import java.nio.charset.StandardCharsets;

public class TspHttpResponse {
  private final int httpCode;
  private final String contentType;
  private final byte[] body;

  TspHttpResponse(int httpCode, String contentType, byte[] body) {
    this.httpCode = httpCode;
    this.contentType = contentType;
    this.body = body;
  }

  public int getHttpCode() {
    return httpCode;
  }

  public boolean isErrorResponse() {
    return httpCode != 200 || contentType == null || !contentType.toLowerCase().startsWith("application/timestamp-re");
  }

  public String getErrorMsg() {
    return isErrorResponse() ? new String(body, StandardCharsets.UTF_8) : null;
  }

  public TimeStampResp getTimeStampResp() throws CodingException {
    return new TimeStampResp(body);
  }
}
