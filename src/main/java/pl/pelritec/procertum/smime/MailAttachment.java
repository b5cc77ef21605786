package pl.pelritec.procertum.smime;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Raw bytes with a content type and an optional file name. getData and setData share the array
 * with the caller instead of copying it.
 */
public class MailAttachment implements Serializable {

    /**
     * the raw data
     */
    private byte[] data;

    /**
     * the content type
     */
    private transient ContentType contentType;
    
    /**
     * The attachment file name
     */
    private java.lang.String fileName;
    
    /**
     * Get file name
     * @return java.lang.String file name.
     */
    public java.lang.String getFileName() {
		return fileName;
	}
	
    /**
     * Sets file name.
     * @param fileName file name.
     */
	public void setFileName(java.lang.String fileName) {
		this.fileName = fileName;
	}

    /**
     * Default constructor
     * <ul>
     * <li>sets the data length to 0</li>
     * <li>sets the content type to <b>application/octet-stream</b></li>
     * </ul>
     */
    public MailAttachment() {
        // An attachment built this way has empty data and type application/octet-stream until the
        // setters change it.
        data = new byte[0];
        try {
            contentType = new ContentType("application/octet-stream");
        } catch (ParseException e) {
            // can't happen
        }
    }

    /**
     * Creates a new attachment of the given data and content type
     * 
     * @param data the given data
     * @param contentType the given content type
     * @throws ParseException if the content type is wrong
     */
    public MailAttachment(byte[] data, String contentType)
            throws ParseException {
        // The array is kept as passed, with no copy and no null check.
        this.data = data;
        setContentType(contentType);
    }

    /**
     * Gets the content type of this attachment
     * 
     * @return the content type
     */
    public String getContentType() {
        return contentType.toString();
    }

    /**
     * Sets the content type for this attachment
     * 
     * @param contentType the given content type
     * @throws ParseException if the content type is wrong
     */
    public void setContentType(String contentType) throws ParseException {
        try {
            // Any failure while parsing, whatever its type, is reported as ParseException naming
            // the rejected value. The previous content type is then kept.
            this.contentType = new ContentType(contentType);
        } catch (Exception e) {
            throw new ParseException("Wrong content type: " + contentType);
        }
    }

    /**
     * Returns the raw data of this attachment
     * 
     * @return the raw data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the raw data of this attachment
     * 
     * @param data the given data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(contentType == null ? null : contentType.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String type = (String) in.readObject();
        if (type != null) {
            try {
                contentType = new ContentType(type);
            } catch (ParseException e) {
                throw new InvalidObjectException("Wrong content type: " + type);
            }
        }
    }

}
