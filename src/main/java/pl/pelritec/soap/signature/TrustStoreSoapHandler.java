/*
 * Verifies the XML signature on each inbound SOAP message against a JKS trust store, and lets
 * outbound messages through untouched. The trust store is loaded lazily on the first inbound
 * message. It comes from the classpath resource at trustStorePath or, failing that, from a file at
 * the same path, and later messages on the same handler instance reuse it. Verification is
 * delegated to XmlSignatureVerifier.verifySign, and the signer certificate it returns is put into
 * the message context. Failures are logged and turned into SOAP faults through SoapFaults.
 */
package pl.pelritec.soap.signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.soap.SoapFaults;

public class TrustStoreSoapHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger logger = LoggerFactory.getLogger(TrustStoreSoapHandler.class);
    /**
     * Tried first as a classpath resource and then as a file path. Changing it after the store has
     * loaded has no effect, because loadTrustStore runs only while trustStore is null.
     */
    private String trustStorePath = "/META-INF/truststore.jks";
    private String trustStorePassword = "12345";
    private X509Certificate trustedCert = null;
    /**
     * Static, so setting it through either static accessor changes it for every handler instance
     * at once.
     */
    private static boolean signatureAtTheBeginning = false;
    private boolean requireIdAttribute = false;
    /**
     * Volatile so that the double-checked lazy load in handleMessage publishes a fully loaded
     * KeyStore to other threads.
     */
    private volatile KeyStore trustStore = null;

    private void loadTrustStore() {
        InputStream is = null;
        try {
            is = TrustStoreSoapHandler.class.getResourceAsStream(trustStorePath);
            // getResourceAsStream returns null rather than throwing when the resource is missing,
            // and that triggers the file fallback. A missing file then throws
            // FileNotFoundException, which lands in the catch below.
            if (is == null) {
                is = new FileInputStream(trustStorePath);
            }

            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(is, trustStorePassword.toCharArray());
            // Assigned only after load succeeds, so a failed load leaves trustStore null and the
            // next inbound message tries the load again.
            trustStore = ks;

        } catch (Exception e) {
            logger.error("Błąd podczas otwierania magazynu zaufanych certyfikatów", e);
            try {
                // Reported as a receiver fault, since the problem is local configuration rather
                // than the incoming message. A SOAPException raised while building the fault is
                // wrapped in WebServiceException.
                SoapFaults.throwSOAPFaultException("Internal server error", SOAPConstants.SOAP_RECEIVER_FAULT);
            } catch (SOAPException ex) {
                throw new WebServiceException(ex);
            }
        } finally {
            // Closes whichever stream was opened, and does nothing when neither lookup produced
            // one.
            IOUtils.closeQuietly(is);
        }
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public void close(MessageContext context) {
    }

    /**
     * Returning false stops later handlers in the chain from processing the fault.
     */
    public boolean handleFault(SOAPMessageContext context) {
        return false;
    }

    public boolean isRequireIdAttribute() {
        return requireIdAttribute;
    }

    public void setRequireIdAttribute(boolean requireIdAttribute) {
        this.requireIdAttribute = requireIdAttribute;
    }

    public static void setSignatureAtTheBegining(boolean signatureAtTheBeginning) {
        TrustStoreSoapHandler.signatureAtTheBeginning = signatureAtTheBeginning;
    }

    public static boolean isSignatureAtTheBegining() {
        return signatureAtTheBeginning;
    }

    /**
     * @return the trustedCert
     */
    public X509Certificate getTrustedCert() {
        return trustedCert;
    }

    /**
     * @param trustedCert the trustedCert to set
     */
    public void setTrustedCert(X509Certificate trustedCert) {
        this.trustedCert = trustedCert;
    }

    public boolean handleMessage(SOAPMessageContext context) {
        Boolean position = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        // MESSAGE_OUTBOUND_PROPERTY is true for outgoing messages, so only inbound messages reach
        // the verification below.
        if (position.booleanValue()) {
            return true;
        }

        context.getMessage();
        try {
            X509Certificate code = null;

            // The unsynchronized check keeps later messages lock-free. The second check inside the
            // lock stops two threads that both saw null from loading the store twice.
            if (trustStore == null) {
                synchronized (this) {
                    if (trustStore == null) {
                        loadTrustStore();
                    }
                }
            }

            // Throws if the signature, its certificate or the trust check fails.
            // requireIdAttribute decides whether the signed element must carry a ResponseId
            // matching the reference URI.
            code = XmlSignatureVerifier.verifySign(context.getMessage(), trustStore, requireIdAttribute);

            // Store certificate for this request
            context.put("RequestSignerCertificate", code);
            return true;
        } catch (Exception ex) {
            logger.error("Błąd podczas weryfikacji podpisu pod żądaniem", ex);
            try {
                // Any verification failure becomes a sender fault, which places the problem in the
                // incoming message.
                SoapFaults.throwSOAPFaultException("Request signature validation failed.", SOAPConstants.SOAP_SENDER_FAULT);
            } catch (SOAPException e) {
                throw new WebServiceException(e);
            }
        }
        return true;
    }

    public Set<QName> getHeaders() {
        return null;
    }
}
