// Stand-in for IAIK's iaik.x509.ocsp.Response: called members only, written from the callers.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/** The response carried in ResponseBytes (the only known type is BasicOCSPResponse). */
public abstract class Response {
  public Response() {
  }

  public abstract ObjectID getResponseType();

  /** Name of the response type (SignatureUtil names stored OCSP files after it). */
  public String getName() {
    return getResponseType().getName();
  }

  public abstract byte[] getEncoded();
}
