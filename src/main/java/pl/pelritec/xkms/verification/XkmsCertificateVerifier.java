/*
 * Asks an XKMS service to validate one X.509 certificate and turns a successful answer into a
 * CertificateVerificationResult. The request is built and sent through XkmsClientBase, so the
 * response also passes the signature check of the handler installed there. A response counts only
 * if it echoes the request Id and reports Success. The returned chain comes from the first key
 * binding, and the qualified flag from the EU extension's certificate quality.
 */
package pl.pelritec.xkms.verification;

import eu.brimezo.uri.xkmsext.v2_.EIDQualityType;
import eu.brimezo.uri.xkmsext.v2_.ValidateResultExtEUType;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2002._03.xkms_.MessageExtensionAbstractType;
import org.w3._2002._03.xkms_.ValidateRequestType;
import org.w3._2002._03.xkms_.ValidateResultType;

/**
 * Class to verify x509 certificates through xkms service
 */
public class XkmsCertificateVerifier extends XkmsClientBase {

    /**
     * Verify x509 certificate through XKMS service
     * @param certificate certificate to verify
     * @param xkmsLocation URL for xkms service
     * @return verification result with qualification flag and certificate chain, or null if verification failed
     */
    public CertificateVerificationResult verifyCertificateXKMS(X509Certificate certificate, String xkmsLocation) {
        Logger log = LoggerFactory.getLogger(XkmsCertificateVerifier.class.getName());
        // endpointUrl is static in XkmsClientBase, so this location holds for every instance until
        // another call sets it. It must be set before getRequestSignPort reads it.
        endpointUrl = xkmsLocation;
        ValidateRequestType validateRequestType = null;
        ValidateResultType validateResponse = null;
        try {
            validateRequestType = createDefaultValidateRequest(certificate.getEncoded());
            validateResponse = getRequestSignPort().validate(validateRequestType);
        } catch (Exception ex) {
            // Any failure creating or sending the request leaves validateResponse null, which
            // makes the method return null.
            log.error("", ex);
        }
        // Requires the response to echo the request's random Id and to carry a Success major
        // result; otherwise null is returned.
        if (validateResponse != null && validateResponse.getRequestId().equals(validateRequestType.getId())
                && "http://www.w3.org/2002/03/xkms#Success".equals(validateResponse.getResultMajor())) {
            try {
                // Reads the X509Data in the first KeyInfo entry of the first key binding. A
                // response shaped differently throws out of the method, since only
                // CertificateException is caught below.
                List<X509Certificate> certs = extractCertificates(((X509DataType) ((JAXBElement) validateResponse.getKeyBinding().get(0).getKeyInfo().getContent().get(0)).getValue()).getX509IssuerSerialOrX509SKIOrX509SubjectName());


                ValidateResultExtEUType validateResultExt = null;
                for (MessageExtensionAbstractType mext : validateResponse.getValidateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain()) {
                    if (mext instanceof ValidateResultExtEUType) {
                        validateResultExt = (ValidateResultExtEUType) mext;
                        break;
                    }
                }
                // Without the EU extension the certificate is reported as not qualified, and the
                // chain is still returned.
                if (validateResultExt == null) {
                    return new CertificateVerificationResult(false, certs);
                }
                EIDQualityType eidQuality = validateResultExt.getEIDQuality();
                // Compared by URI string, so QCP and QCPPLUS are the only qualities that give
                // true.
                if (eidQuality.getCertificateQuality().value().equals(CertificateQuality.QCP.value()) || eidQuality.getCertificateQuality().value().equals(CertificateQuality.QCPPLUS.value())) {
                    return new CertificateVerificationResult(true, certs);
                } else {
                    return new CertificateVerificationResult(false, certs);
                }
            } catch (CertificateException e) {
                log.error("", e);
            }
        }
        return null;
    }

    /**
     * Method to extract certificates from validation response
     *
     * @param list X509Data content to extract certificates from
     * @return extracted certificates, or null if none were found
     * @throws CertificateException
     */
    private List<X509Certificate> extractCertificates(List<Object> list) throws CertificateException {
        // Keeps only ds:X509Certificate entries and decodes each from its encoded bytes; subject
        // names, serials and other X509Data items are skipped. Returns null rather than an empty
        // list when nothing is found, so a result may carry a null chain.
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (Object obj : list) {
            if (obj instanceof JAXBElement) {
                JAXBElement element = (JAXBElement) obj;
                if (element.getName().equals(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate"))) {
                    byte[] encoded = (byte[]) element.getValue();

                    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(encoded));

                    certs.add(cert);
                }
            }
        }
        if (certs.isEmpty()) {
            return null;
        }
        return certs;
    }

}
