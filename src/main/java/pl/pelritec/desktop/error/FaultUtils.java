/*
 * Turns an exception into a message for the user and can also show it in JErrorDialog. Every
 * public entry point ends in buildFaultMessage. That method takes the root cause and may prefix
 * the outer message. It picks text for the root cause by rethrowing it and catching by type, then
 * puts an optional title on top. When asked, it opens the dialog with the original throwable.
 * getFaultString only returns the text, while the showFault overloads display it and discard the
 * result.
 */
package pl.pelritec.desktop.error;

import iaik.cms.CMSSignatureException;
import iaik.cms.InvalidContentHashException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.security.UnrecoverableKeyException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.signing.SignatureVerificationException;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;

/**
 * Procertum Desktop Signer.
 * Logika odpowiedzialna za wydobycie jak najbardziej jednoznacznego komunikatu 
 * diagnostycznego z wyjatku.
 */
public class FaultUtils 
{
    private static final Logger logger             = LoggerFactory.getLogger(FaultUtils.class); 
    /**
     * Keys such as FaultUtils.fileNotFound and FaultUtils.incorrectPIN are looked up here for the
     * message texts.
     */
    private final static ResourceBundle bundle     = ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");    
    
    public static String getFaultString(Throwable throwable)
    {
        // The flag is false, so no dialog opens and only the text is returned.
        return describeFault(null, throwable, false);
    }
    
    public static void showFault(String title, Throwable throwable) 
    {
        // A null title or parent is allowed: a blank title adds no title line, and a null parent
        // goes straight to the dialog.
        buildFaultMessage(null, title, throwable, true);
    }

    public static void showFault(Component parent, String title, Throwable throwable)
    {
    	buildFaultMessage(parent, title, throwable, true);
    }

    public static void showFault(Throwable throwable)
    {
        buildFaultMessage(null, null, throwable, true);
    }

    public static void showFault(Component parent, Throwable throwable)
    {
    	buildFaultMessage(parent, null, throwable, true);
    }


    /**
     * Text-only variant used both by getFaultString and by the recursive description of a wrapped
     * CMS exception.
     */
    private static String describeFault(String title, Throwable throwable, boolean log)
    {
        return buildFaultMessage(null, title, throwable, log);
    }

    /**
     * W tej metodzie jest procesowany wyjątek tak aby go opisać w sposób jak
     * najbardziej czytelny dla użytkownika.
     */
    private static String buildFaultMessage(Component parent, String title, Throwable throwable, boolean log)
    {
        // ExceptionUtils.getRootCause returns the deepest cause, or null when throwable has no
        // cause, in which case throwable itself is described.
        Throwable t = ExceptionUtils.getRootCause(throwable);

        StringBuilder builder = new StringBuilder();

        if (t == null)
            t = throwable;
        else
        {
            // Keeps context from the outer exception: if it says "Signing failed: bad key" and the
            // root says "bad key", nothing is added, but if the root says "timeout", the outer
            // message goes on its own line above the root's text.
            if (StringUtils.isNotBlank(t.getMessage()) && !StringUtils.contains(throwable.getMessage(), t.getMessage()))
                builder.insert(0, throwable.getMessage() + SystemUtils.LINE_SEPARATOR);
        }

        try
        {
            // Rethrowing t lets the catch clauses choose the text by type; they are matched top to
            // bottom, the first one t fits wins, and the final Throwable clause takes everything
            // else.
            throw t;
        }
        catch (FileNotFoundException e) {
            // File and host failures show the exception message after the localized prefix.
            builder.append(bundle.getString("FaultUtils.fileNotFound") + ": " + e.getMessage());
        }
        catch (UnknownHostException e) {
            builder.append(bundle.getString("FaultUtils.unknownHostName") + ": " + e.getMessage());
        }
        catch (UnrecoverableKeyException e) {
            builder.append(bundle.getString("FaultUtils.unrecoverableKey"));
        }
        catch (InvalidContentHashException e) {
            builder.append(bundle.getString("FaultUtils.incorrectDataHashValue"));
        }
        catch (CMSSignatureException e) 
        {
            // The signer ID goes in parentheses. The wrapped exception is described recursively
            // with log false, so nested causes add text without opening a second dialog.
            builder.append(bundle.getString("FaultUtils.incorrectSign"));            

            builder.append(" (");
            builder.append(e.getSignerID());            
            builder.append(")");            
            
            Exception wrapped = e.getWrappedException();
            if (wrapped != null)
                builder.append(". " + describeFault(null, wrapped, false));         
        }
        catch (IAIKPkcs11AuthenticationException e) {
            // This clause comes before the general IAIKPkcs11Exception clause, so it is matched
            // first.
            builder.append(bundle.getString("FaultUtils.incorrectPIN"));
        }
        catch (IAIKPkcs11Exception e) {
        	appendIaikPkcs11Message(e, builder);
        }
        catch (PKCS11Exception e) {
        	appendPkcs11Message(e, builder);
        }
        catch (UniXAdESVerifyException e) {            
            builder.append(bundle.getString("FaultUtils.errorInXadesSign"));            
            // e and t are the same object here, so this appends the root exception's own message
            // below the heading.
            builder.append(SystemUtils.LINE_SEPARATOR).append(t.getMessage());
        }
        catch (SignatureVerificationException e)
        {        	
            builder.append(bundle.getString("FaultUtils.errorInEtsiSign"));            
            builder.append(SystemUtils.LINE_SEPARATOR).append(t.getMessage());
        }
        catch (CodedException e)
        {
            builder.append(t.getMessage());
        }
        catch (OutOfMemoryError e)
        {
        	builder.append(bundle.getString("FaultUtils.lowMemory"));
        }
        catch (Throwable e) {
            // Fallback when no clause above fits: the message, or toString() when the message is
            // null.
            builder.append(StringUtils.defaultString(t.getMessage(), t.toString()));
        }
        
        // The title is inserted last at position 0, so it sits above any outer-message line as
        // well.
        if (StringUtils.isNotBlank(title))
            builder.insert(0, title + SystemUtils.LINE_SEPARATOR);
        
        // Despite its name, the log flag controls whether the dialog opens; the dialog gets the
        // original throwable, not the root cause.
        if (log)
        	JErrorDialog.show(parent, bundle.getString("FaultUtils.error"), builder.toString(), throwable);
        
        return builder.toString();
    }

	private static void appendPkcs11Message(PKCS11Exception e, StringBuilder builder) {
		// Compares the error code as a long. 0xA0L and 0xA2L both map to the incorrectPIN text,
		// and each other listed code has its own text. An unlisted code falls back to the
		// exception message.
		if (e.getErrorCode() == 0xA0L || e.getErrorCode() == 0xA2L) {
            builder.append(bundle.getString("FaultUtils.incorrectPIN"));            
        } 
        else if (e.getErrorCode() == 0xA4L) {
            builder.append(bundle.getString("FaultUtils.PINBlocked"));            
        }
        else if (e.getErrorCode() == 0x7L) {
        	builder.append(bundle.getString("FaultUtils.incorrectArgument"));            
        }
        else if (e.getErrorCode() == 0xE0L) {
        	// This text and the one below are hard-coded rather than read from the bundle.
        	builder.append("Brak karty w czytniku");            
        }
        else if (e.getErrorCode() == 0xE2L) {
        	builder.append("Brak karty SAM w czytniku");            
        }
        else {
            builder.append(e.getMessage());
        }
	}

	private static void appendIaikPkcs11Message(IAIKPkcs11Exception e,
			StringBuilder builder) {
		// Matches by substring of the message, testing the branches in order, so the first token
		// found decides the text.
		if (e.getMessage().contains("CKR_PIN_LOCKED")) {
            builder.append(bundle.getString("FaultUtils.PINBlocked"));            
        }
        else if (e.getMessage().contains("CKR_ARGUMENTS_BAD")) {
        	builder.append(bundle.getString("FaultUtils.incorrectArgument"));            
        }
        else if (e.getMessage().contains("CKR_PIN_INCORRECT") || e.getMessage().contains("CKR_PIN_LEN_RANGE")) {
            builder.append(bundle.getString("FaultUtils.incorrectPIN"));            
        }
        else if (e.getMessage().contains("CKR_TOKEN_NOT_PRESENT")) {
        	builder.append("Brak karty w czytniku");            
        }
        else if (e.getMessage().contains("CKR_TOKEN_WRITE_PROTECTED")) {
        	builder.append("Brak karty SAM w czytniku");            
        }
        else {
            builder.append(e.getMessage());
        }
	}
}
