/*
 * Defines a simple mail message as get/set pairs for the text, subject, sender, a single
 * recipient, the attachments and the content type; SMimeSigner methods take it as their input.
 */
package pl.pelritec.procertum.smime;

import java.util.List;

public interface MailMessage
{

    public void setText(String text);

    public String getText();

    public void setSubject(String subject);

    public String getSubject();

    public void setSender(String sender);

    public String getSender();

    public void setRecipient(String recipient);

    public String getRecipient();

    public void setAttachments(List<MailAttachment> attachments);

    public List<MailAttachment> getAttachments();

    public void setContentType( String mimeType);
    
    public String getContentType();
}
