/*
 * Builds a SOAP 1.2 fault carrying the given fault code and a US-English reason text, then throws
 * it as a SOAPFaultException, so the method never returns normally. Any SOAPException from
 * creating the factory or fault escapes before that throw.
 */
package pl.pelritec.soap;

import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import lombok.SneakyThrows;

public class SoapFaults {
	@SneakyThrows
	public static void throwSOAPFaultException(String messge, QName qname) throws javax.xml.soap.SOAPException {
            javax.xml.soap.SOAPFactory sf = SOAPFactory
                    .newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
            SOAPFault f = sf.createFault();
            f.setFaultCode(qname); 
            
            f.addFaultReasonText(messge, Locale.US);
            throw new SOAPFaultException(f);
    }
}
