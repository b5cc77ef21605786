/*
 * Declares the single Validate SOAP operation in bare document/literal style: the ValidateRequest
 * element is the whole body and ValidateResult comes back. XKMSService implements it through a
 * dynamic proxy over a dispatch.
 */
package org.w3._2002._03.xkms_wsdl;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import org.w3._2002._03.xkms_.ValidateRequestType;
import org.w3._2002._03.xkms_.ValidateResultType;

/** XKMS 2.0 SOAP port (document/literal, bare): the Validate operation. */
@WebService(name = "XKMSPortType", targetNamespace = XKMSService.NS)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({org.w3._2000._09.xmldsig_.ObjectFactory.class})
public interface XKMSPortType {
    // Namespace of the message elements, distinct from the service namespace that the annotation
    // uses.
    String XKMS = "http://www.w3.org/2002/03/xkms#";

    @WebMethod(operationName = "Validate", action = "")
    @WebResult(name = "ValidateResult", targetNamespace = XKMS, partName = "body")
    ValidateResultType validate(@WebParam(name = "ValidateRequest", targetNamespace = XKMS, partName = "body") ValidateRequestType body);
}
