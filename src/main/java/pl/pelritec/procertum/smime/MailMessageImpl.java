/*
 * Holds a plain mail message. The constructors reject a null text or recipient and fall back to a
 * fixed Polish subject when none is given, but the setters accept any value without checks. The
 * content type starts as text/plain, and attachments stay null until they are set.
 */
package pl.pelritec.procertum.smime;

import java.util.List;
import java.util.Properties;

/**
 * MailMessageImpl is a simple e-mail message
 * <ul>
 * <li>The sender may not be present</li>
 * <li>The recipient must be present</li>
 * <li>The subject may not be present</li>
 * <li>The text must be present</li>
 * <li>The attachments may not be present</li>
 * 
 * </ul>
 * 
 */

public class MailMessageImpl implements MailMessage {
	
    /**
     * Used by both the two- and three-argument constructors, and whenever a null subject is given
     * to a constructor.
     */
    public static final String DEFAULT_SUBJECT = "Urzędowe poświadczenie odbioru";
    public static final String DEFAULT_CONTENT_TYPE = "text/plain";
    private String contentType = DEFAULT_CONTENT_TYPE;

	/*
	 * Content of MailMessage
	 */

	private String text;
	private String sender;
	private String subject;
	private String recipient;
	private List<MailAttachment> attachments;

	public MailMessageImpl(String text, String recipient) {
		this(text, recipient, null, DEFAULT_SUBJECT);
	}

	public MailMessageImpl(String text, String recipient, String sender) {
		this(text, recipient, sender, DEFAULT_SUBJECT);
	}

	public MailMessageImpl(String text, String recipient, String sender,
			String subject) {
		// Text is checked before the recipient, so if both are null the exception reports the
		// text.
		if (null == text)
			throw new IllegalArgumentException("text is null");
		this.text = text;

		if (null == recipient)
			throw new IllegalArgumentException("recipient is null");
		this.recipient = recipient;

		this.sender = sender;

		if (null == subject)
			this.subject = DEFAULT_SUBJECT;
		else
			this.subject = subject;

	}

	/**
	 * Reads only the keys text, sender, recipient and subject; the content type keeps its
	 * text/plain default and attachments stay null.
	 */
	public MailMessageImpl(Properties props) {
		this.text = props.getProperty("text");
		if (null == this.text)
			throw new IllegalArgumentException("text is not set");
		this.sender = props.getProperty("sender");
		this.recipient = props.getProperty("recipient");
		if (null == this.recipient)
			throw new IllegalArgumentException("recipient is not set");
		this.subject = props.getProperty("subject");
		if (null == this.subject)
			this.subject = DEFAULT_SUBJECT;
	}

	public String getSender() {
		return sender;
	}

	public String getSubject() {
		return subject;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through getAttachments.
	 */
	public void setAttachments(List<MailAttachment> participants) {
		this.attachments = participants;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
