// Stand-in for IAIK's iaik.x509.ocsp.ResponseBytes: called members only, written from the callers.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/** ResponseBytes ::= SEQUENCE { responseType OBJECT IDENTIFIER, response OCTET STRING }. */
public class ResponseBytes {
  private final Response response;

  public ResponseBytes(Response response) {
    this.response = response;
  }

  public Response getResponse() {
    return response;
  }

  public ObjectID getResponseType() {
    return response.getResponseType();
  }
}
