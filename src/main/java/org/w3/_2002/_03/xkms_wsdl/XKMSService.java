/*
 * Builds an XKMS client without a WSDL. A SOAP 1.1 port is added to a service, and getXKMSPort
 * wraps a payload dispatch in a proxy implementing both XKMSPortType and BindingProvider. A
 * validate call marshals the request into a DOM, sends it through the dispatch and unmarshals the
 * reply, while BindingProvider and Object calls go straight to the dispatch. One JAXBContext is
 * built lazily and shared by all instances.
 */
package org.w3._2002._03.xkms_wsdl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;

import org.w3._2002._03.xkms_.ValidateRequestType;
import org.w3._2002._03.xkms_.ValidateResultType;

/**
 * XKMS 2.0 service without a WSDL: the port is a SOAP 1.1 dispatch whose payload is bound by JAXB to the
 * XKMSPortType messages; it is also the BindingProvider (address, handler chain) the caller sets up.
 */
public class XKMSService {
    static final String NS = "http://www.w3.org/2002/03/xkms#wsdl";
    private static final QName PORT = new QName(NS, "XKMSPort");
    private static final QName VALIDATE_REQUEST = new QName(XKMSPortType.XKMS, "ValidateRequest");
    private static JAXBContext context;

    /**
     * Each instance has its own Service. The port is added with an empty address, so the endpoint
     * is expected to come from the BindingProvider request context.
     */
    private final Service service = Service.create(new QName(NS, "XKMSService"));

    public XKMSService() {
        service.addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, "");
    }

    /**
     * Synchronized so that concurrent first calls build a single context. Marshallers and
     * unmarshallers are created per call, because they are not thread-safe.
     */
    private static synchronized JAXBContext context() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(ValidateRequestType.class, ValidateResultType.class,
                    org.w3._2000._09.xmldsig_.ObjectFactory.class);
        }
        return context;
    }

    public XKMSPortType getXKMSPort() {
        // A fresh dispatch for each getXKMSPort call, so each returned proxy has its own request
        // context and handler chain.
        Dispatch<Source> dispatch = service.createDispatch(PORT, Source.class, Service.Mode.PAYLOAD);
        return (XKMSPortType) Proxy.newProxyInstance(XKMSPortType.class.getClassLoader(),
                new Class<?>[] { XKMSPortType.class, BindingProvider.class }, (proxy, method, args) -> {
                    // BindingProvider and Object methods are forwarded to the dispatch, which
                    // implements BindingProvider itself, so getRequestContext and getBinding reach
                    // it.
                    if (method.getDeclaringClass() != XKMSPortType.class) {
                        try {
                            return method.invoke(dispatch, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflective wrapper so the caller sees the dispatch's own
                            // exception.
                            throw e.getCause();
                        }
                    }
                    // Validate is the only method declared in XKMSPortType, so any call reaching
                    // here is validate, with args[0] the request.
                    try {
                        DOMResult request = new DOMResult();
                        // The request type is wrapped in a JAXBElement named ValidateRequest in
                        // the XKMS namespace, so it marshals with that root element.
                        context().createMarshaller().marshal(new JAXBElement<ValidateRequestType>(VALIDATE_REQUEST,
                                ValidateRequestType.class, (ValidateRequestType) args[0]), request);
                        Source response = dispatch.invoke(new DOMSource(request.getNode()));
                        // Unmarshalling by declared type accepts the response root whatever its
                        // element name, and getValue drops the JAXBElement wrapper.
                        return context().createUnmarshaller().unmarshal(response, ValidateResultType.class).getValue();
                    } catch (JAXBException e) {
                        // JAXB failures become the unchecked WebServiceException, since validate
                        // declares no checked exceptions.
                        throw new WebServiceException(e);
                    }
                });
    }
}
