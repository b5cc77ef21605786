package pl.pelritec.procertum.util.ocsp;

import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import java.util.Collection;
import java.util.List;

/**
 * Text descriptions of OCSP responses for log messages.
 */
public final class OcspUtils {
    private OcspUtils() {
    }

    /**
     * "responder, producedAt" of each encoded response (a full OCSPResponse or a bare BasicOCSPResponse), separated
     * by "; ". An undecodable entry is named as such; null gives "null".
     */
    public static String getResponderNameAndProducedAt(List<Collection<byte[]>> ocspVals) {
        if (ocspVals == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Collection<byte[]> group : ocspVals) {
            if (group == null) {
                continue;
            }
            for (byte[] encoded : group) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(describe(encoded));
            }
        }
        return sb.toString();
    }

    private static String describe(byte[] encoded) {
        BasicOCSPResponse basic;
        try {
            basic = (BasicOCSPResponse) new OCSPResponse(encoded).getResponse();
        } catch (Exception e) {
            try {
                basic = new BasicOCSPResponse(encoded);
            } catch (Exception e2) {
                return "undecodable OCSP response";
            }
        }
        if (basic == null) {
            return "OCSP response without basic response";
        }
        return basic.getResponderID() + ", " + basic.getProducedAt();
    }
}
