// Stand-in for IAIK's iaik.x509.ocsp.Response: called members only, written from the callers.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/** The response carried in ResponseBytes (the only known type is BasicOCSPResponse). */
public abstract class Response {
  public Response() {
  }

  public abstract ObjectID getResponseType();

  public abstract byte[] getEncoded();
}
