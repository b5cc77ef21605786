package pl.pelritec.procertum.ocsp;

import iaik.cms.CMSException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

/**
 * Implementacja klasy narzedzowej
 */
public class OcspUtil {
    /**
     * @param basicOCPSResponseBytes OCSP Response lub Basic OCSP Response
     * @return BytsArray Basic OCSP Response
     * @throws CMSException W przypadku błędu
     */
    public static byte[] getBasicOCSPResponseFromBytes(byte[] basicOCPSResponseBytes) throws CMSException {

        // Accepts either a full OCSPResponse wrapper or a bare BasicOCSPResponse. The wrapper form
        // is tried first.
        BasicOCSPResponse basicOCSPResponse = null;
        byte[] basicOCPSResponseBytesDER = null;
        try {
            OCSPResponse ocspResponse = new OCSPResponse(basicOCPSResponseBytes);
            basicOCSPResponse = (BasicOCSPResponse) ocspResponse.getResponse();
            basicOCPSResponseBytesDER = basicOCSPResponse.getEncoded();
        }
        catch (Exception e) {}

        // Any failure of the first attempt leads here. Only an error from this second parse is
        // reported.
        if (null == basicOCSPResponse) {
            try {
                BasicOCSPResponse baOCSPR = new BasicOCSPResponse(basicOCPSResponseBytes);
                basicOCPSResponseBytesDER = baOCSPR.getEncoded();
            }
            catch (Exception e) {
                // Only the message is carried over; the original exception is not attached as a
                // cause.
                throw new CMSException(e.getMessage());
            }
        }
        return basicOCPSResponseBytesDER;
    }


    /**
     * @param ocspResponseBytes BytsArray OCSP Response
     * @return BytsArray DER dla OCSP Response
     * @throws CMSException W przypadku błędu
     */
    public static byte[] getOCSPResponseFromBytes(byte[] ocspResponseBytes) throws CMSException {
        OCSPResponse ocspResponse = null;
        byte[] ocspResponseBytesDER = null;

        try {
            // Parsing and re-encoding return DER bytes for the given response.
            ocspResponse = new OCSPResponse(ocspResponseBytes);
            ocspResponseBytesDER = ocspResponse.getEncoded();
        } catch (Exception e) {
            throw new CMSException(e.getMessage());
        }

        return ocspResponseBytesDER;
    }
}
