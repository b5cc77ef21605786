/*
 * Carries what was read from a signed message: the From and recipient addresses, the subject and
 * the signer certificates. The signer list starts as an empty ArrayList, and getSigners returns
 * that same list, so callers can add to it directly. setSigners replaces the list, which can make
 * it null.
 */
package pl.pelritec.procertum.smime;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;

public class SignedMailInfo
{    
    private List<X509Certificate> signers = new ArrayList<X509Certificate>();

    private Address[] from;
    private Address[] recipients;
    private String subject;

    public String getSubject()
    {
        return subject;
    }
    
    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    public Address[] getRecipients()
    {
        return recipients;
    }
    
    public void setRecipients(Address[] recipients)
    {
        this.recipients = recipients;
    }
    
    public Address[] getFrom()
    {
        return from;
    }
    
    public void setFrom(Address[] from)
    {
        this.from = from;
    }
    
    public List<X509Certificate> getSigners()
    {
        return signers;
    }

    public void setSigners(List<X509Certificate> signers)
    {
        this.signers = signers;
    }
}
