// Stand-in for IAIK's iaik.x509.ocsp.Request: called members only, written from the callers.
package iaik.x509.ocsp;

/** One entry of an OCSP request list: Request ::= SEQUENCE { reqCert CertID, ... }. */
public class Request {
  private final ReqCert reqCert;

  public Request(ReqCert reqCert) {
    this.reqCert = reqCert;
  }

  public ReqCert getReqCert() {
    return reqCert;
  }

  public String toString() {
    return "Request " + reqCert;
  }
}
