/*
 * Builds the JAX-WS port and the default ValidateRequest that XkmsCertificateVerifier uses to
 * query an XKMS service. Each port gets a fresh TrustStoreSoapHandler, so inbound responses are
 * signature-checked against that handler's default trust store before the caller sees them. The
 * port's address comes from the shared static endpointUrl.
 */
package pl.pelritec.xkms.verification;

import eu.brimezo.uri.xkmsext.v2_.RequestingNodeChainType;
import eu.brimezo.uri.xkmsext.v2_.ValidateRequestExtEUType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.ObjectFactory;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2002._03.xkms_.QueryKeyBindingType;
import org.w3._2002._03.xkms_.RespondWithEnum;
import org.w3._2002._03.xkms_.ValidateRequestType;
import org.w3._2002._03.xkms_wsdl.XKMSPortType;
import org.w3._2002._03.xkms_wsdl.XKMSService;

import pl.pelritec.soap.signature.TrustStoreSoapHandler;

/**
 * Class to create xkms request objects to use with xkms service
 */
public class XkmsClientBase {

    /**
     * Static and package-private, so all instances share it; it must be set before a port is
     * created.
     */
    static String endpointUrl;

    /**
     *
     * @return XKMSPortType to invoke methods on xkms service
     */
    public XKMSPortType getRequestSignPort() {
        // Builds a new service, port and handler on every call; nothing is cached between calls.
        return createPort();
    }

    private XKMSPortType createPort() {
        XKMSService service = new XKMSService();
        XKMSPortType port = service.getXKMSPort();

        List<Handler> handlerChain = new ArrayList<Handler>();

        TrustStoreSoapHandler headerHandler = new TrustStoreSoapHandler();
        // Sets the static flag on every port creation, which changes it for all handler instances
        // at once.
        TrustStoreSoapHandler.setSignatureAtTheBegining(true);
        handlerChain.add(headerHandler);

        BindingProvider bp = (BindingProvider) port;
        // Replaces the address from the WSDL with endpointUrl as it stands at this moment.
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUrl);

        ((BindingProvider) port).getBinding().setHandlerChain(handlerChain);

        return port;
    }

    /**
     * Method for creating request for obtaining information about certificate from xkms service
     *
     * @param certificate encoded certificate
     * @return request for obtaining information about certificate from xkms service
     */
    protected ValidateRequestType createDefaultValidateRequest(byte[] certificate) {
        ValidateRequestType validateRequest = new ValidateRequestType();
        validateRequest.setService("SignerApplet");
        // XML ID values must not start with a digit, which a UUID may, and the underscore prefix
        // keeps the Id valid. XkmsCertificateVerifier checks that the response's RequestId echoes
        // this value.
        validateRequest.setId("_" + UUID.randomUUID().toString());
        // Asks for both the certificate and its chain, which is what extractCertificates later
        // reads from the response.
        validateRequest.getRespondWith().add(RespondWithEnum.X509_CERT.value());
        validateRequest.getRespondWith().add(RespondWithEnum.X509_CHAIN.value());
        QueryKeyBindingType queryKeyBinding = new QueryKeyBindingType();
        KeyInfoType keyInfo = new KeyInfoType();
        X509DataType dataType = new X509DataType();
        dataType.getX509IssuerSerialOrX509SKIOrX509SubjectName()
                .add(new ObjectFactory().createX509DataTypeX509Certificate(certificate));
        
        keyInfo.getContent().add(dataType);
        queryKeyBinding.setKeyInfo(keyInfo);
        validateRequest.setQueryKeyBinding(queryKeyBinding);

        ValidateRequestExtEUType validateRequestExtEU = new ValidateRequestExtEUType();
        RequestingNodeChainType requestingNodeChain = validateRequestExtEU.getRequestingNodeChain();
        // Fills in an empty requesting node chain when the new extension has none, so the
        // extension is sent with that element present.
        if (requestingNodeChain == null) {
            requestingNodeChain = new RequestingNodeChainType();
            validateRequestExtEU.setRequestingNodeChain(requestingNodeChain);
        }
        validateRequest.getValidateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain().add(validateRequestExtEU);
        return validateRequest;
    }
}
