// Stand-in for IAIK's iaik.x509.ocsp.OCSPResponse: called members only, written from the callers; parses and encodes with Bouncy Castle's OCSP ASN.1 classes (RFC 6960).
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import java.io.IOException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;

public class OCSPResponse {
  public static final int successful = 0;
  private final int status;
  private final ResponseBytes responseBytes;

  public OCSPResponse(byte[] der) throws CodingException, UnknownResponseException {
    org.bouncycastle.asn1.ocsp.OCSPResponse r;
    try {
      r = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(der);
    } catch (RuntimeException e) {
      throw new CodingException("No OCSPResponse: " + e.getMessage());
    }
    status = r.getResponseStatus().getIntValue();
    org.bouncycastle.asn1.ocsp.ResponseBytes rb = r.getResponseBytes();
    if (rb == null) {
      responseBytes = null;
    } else if (rb.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
      responseBytes = new ResponseBytes(new BasicOCSPResponse(rb.getResponse().getOctets()));
    } else {
      throw new UnknownResponseException("Unknown OCSP response type " + rb.getResponseType());
    }
  }

  public OCSPResponse(ASN1Object obj) throws CodingException, UnknownResponseException {
    this(DerCoder.encode(obj));
  }

  /** A successful response carrying this response. */
  public OCSPResponse(Response response) {
    status = successful;
    responseBytes = new ResponseBytes(response);
  }

  public int getResponseStatus() {
    return status;
  }

  public ResponseBytes getResponseBytes() {
    return responseBytes;
  }

  public Response getResponse() {
    return responseBytes == null ? null : responseBytes.getResponse();
  }

  public ObjectID getResponseType() {
    return responseBytes == null ? null : responseBytes.getResponseType();
  }

  public byte[] getEncoded() {
    org.bouncycastle.asn1.ocsp.ResponseBytes rb = responseBytes == null ? null
        : new org.bouncycastle.asn1.ocsp.ResponseBytes(new org.bouncycastle.asn1.ASN1ObjectIdentifier(getResponseType().getID()),
            new DEROctetString(getResponse().getEncoded()));
    try {
      return new org.bouncycastle.asn1.ocsp.OCSPResponse(new OCSPResponseStatus(status), rb).getEncoded("DER");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(getEncoded());
  }

  public String toString() {
    return "OCSPResponse status " + status + (responseBytes != null ? "\n" + getResponse() : "");
  }
}
