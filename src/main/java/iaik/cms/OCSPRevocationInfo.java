/*
 * Wraps an OCSP response as a CMS other revocation info tagged with id_ri_ocsp_response, and keeps
 * the decoded BasicOCSPResponse in a field. The OCSPResponse constructor checks the response
 * status and type before it takes the basic response. The other constructors pass an ASN.1 object,
 * a stream or bytes to the superclass. decode accepts either a full OCSPResponse or a bare
 * BasicOCSPResponse, and getBasicResponse decodes lazily when the field is still null.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.InputStream;
import java.security.cert.Certificate;

public class OCSPRevocationInfo extends OtherRevocationInfo
{

  public OCSPRevocationInfo(ASN1Object asn1)
  {
    super(id_ri_ocsp_response, asn1);
  }

  public OCSPRevocationInfo(OCSPResponse ocspResponse) throws CodingException
  {
    super(id_ri_ocsp_response, ocspResponse.toASN1Object());
    // The check runs before the cast below, so a response of another type fails with a
    // CodingException rather than a ClassCastException.
    checkResponse(ocspResponse);
    basicResponse = (BasicOCSPResponse)ocspResponse.getResponse();
  }

  OCSPRevocationInfo(InputStream in) throws CodingException
  {
    super(id_ri_ocsp_response, in);
  }

  public OCSPRevocationInfo(byte[] encoded) throws CodingException
  {
    super(id_ri_ocsp_response, encoded);
  }

  private void checkResponse(OCSPResponse ocspResponse) throws CodingException
  {
    // 0 is the "successful" response status
    if (ocspResponse.getResponseStatus() != 0) {
      throw new CodingException("Response status must be successful!");
    }

    if (!BasicOCSPResponse.responseType.equals(ocspResponse.getResponseType())) {
      throw new CodingException("Response type must be BasicOCSPResponse!");
    }
  }

  public void decode(ASN1Object asn1)
  {
    try {
      super.decode(asn1);

      if (!asn1.isA(ASN.SEQUENCE)) {
        throw new CodingException("Invalid OCSPResponse! Must be ASN.1 SEQUENCE");
      }

      try {
        // A full OCSPResponse SEQUENCE has two components, the status and the response bytes; any
        // other count is parsed as a BasicOCSPResponse.
        if (asn1.countComponents() == 2) {
          // decode OCSPResponse
          OCSPResponse ocspResponse = new OCSPResponse(asn1);
          checkResponse(ocspResponse);
          basicResponse = (BasicOCSPResponse)ocspResponse.getResponse();
        }
        else {
          // must be BasicOCSPResponse
          BasicOCSPResponse basicRespo = new BasicOCSPResponse();
          basicRespo.decode(asn1);
          basicResponse = basicRespo;
        }
      }
      catch (Exception ex) {
        // Every failure, including a failed status or type check, becomes a CodingException, which
        // the outer catch rethrows unchecked.
        throw new CodingException(ex.toString());
      }
    }
    catch (Throwable ex) {
      throw throwUnchecked(ex);
    }
  }

  public BasicOCSPResponse getBasicResponse()
  {
    // The field is still null when no decode has filled it, so the stored encoding is decoded now.
    if (basicResponse == null) {
      decode(toASN1Object());
    }
    return basicResponse;
  }

  public boolean isRevoked(Certificate cert)
  {
    throw new RuntimeException("Method not supported!");
  }

  public String toString()
  {
    // The superclass representation is used when no basic response has been decoded yet.
    if (basicResponse != null) {
      return basicResponse.toString();
    }

    return super.toString();
  }

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
  {
    throw (T)thrown;
  }


  public static ObjectID id_ri_ocsp_response;
  private BasicOCSPResponse basicResponse;

  static {
    id_ri_ocsp_response = new ObjectID("1.3.6.1.5.5.7.16.2", "id_ri_ocsp_response");
  }

}
