/*
 * Builds one combined message from the exceptions held in the inherited exceptions list.
 * getMessage returns null when the list is empty; otherwise it returns each exception's FaultUtils
 * fault string on its own line. The main method is a manual check that registers four exceptions
 * and prints the combined message wrapped inside an outer exception.
 */
package pl.pelritec.procertum.exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pelritec.desktop.error.FaultUtils;
import pl.pelritec.procertum.util.TextHelper;

public class CumulativeExceptionRegister<E extends Exception> extends ExceptionCollector<E> {

	// ========= Methods ==========================================

	@Override
	public String getMessage() {
        // Null, not an empty string, signals that nothing was registered.
        if (exceptions.isEmpty()) {
        	return null;
        }
        
        List<String> messages = new ArrayList<String>(exceptions.size());
        
        for (Exception exception : exceptions) {
        	messages.add(FaultUtils.getFaultString(exception));
        }
        
        // For example, four registered exceptions give four fault strings separated by three
        // newlines.
        return TextHelper.join(messages, "\n");
    }
    
    // ***** test ***********************************************************************

	public static void main(String[] args) {
    	ExceptionRegister<Exception> exceptionRegister = new CumulativeExceptionRegister<Exception>();
		
		try {
    		System.out.println("\n===============\n" + exceptionRegister.getClass() + "\n-------------");

    		exceptionRegister.register(new IOException("server timed out: http://crl.example"));
    		exceptionRegister.register(new Exception("Niewłaściwy wystawca CRL (issuer: XXX; thisUpdate: ...)"));
    		exceptionRegister.register(new Exception("Nieodpowiednia data ważności CRL"));
    		exceptionRegister.register(new Exception("Nieodpowiedni status certyfikatu wystawcy CRL", new Exception("certyfikat unieważniony na listach CRL")));

    		// The combined text goes only into the message; the new exception is given no cause,
    		// so the getCause line below prints null.
    		throw new Exception("Status certyfikatu na listach CRL jest nieokreślony (UDETERMINED). Przyczyna: " + exceptionRegister.getMessage());

		} catch(Exception e) {
			System.out.println(e.getMessage());
			System.out.println(e.getCause());
		}
    }
}
