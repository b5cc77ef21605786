/*
 * Installs the S/MIME handler for five MIME types in a mailcap-based activation command map and
 * hands the same map to the S/MIME library's parameters. The work happens once: a static flag,
 * guarded by the class lock, skips later calls. After that, the nested handler chooses from the
 * content type which object to build when reading, and from the object's runtime class how to
 * write it. The mapping only affects reads and writes made after initDefaultCommandMap has run.
 */
package pl.pelritec.procertum.smime;

import iaik.smime.CryptoContent;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeSigned;
import iaik.smime.SignedContent;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Registers the S/MIME content handlers in the default JavaBeans Activation command map, so that
 * javax.mail writes signed and encrypted contents and reads them back as {@link SignedContent}
 * (multipart/signed, pkcs7-mime signed-data) or {@link EncryptedContent} (pkcs7-mime enveloped-data).
 */
public final class CommandMapInitializer {

    /**
     * Set only after every step has finished. It is read and written under the class lock because
     * initDefaultCommandMap is static synchronized, so concurrent first calls register the types
     * once.
     */
    private static boolean initialized;

    private CommandMapInitializer() {
    }

    public static synchronized void initDefaultCommandMap() {
        if (initialized) {
            return;
        }
        CommandMap map = CommandMap.getDefaultCommandMap();
        // Reuses the current default map when it is a MailcapCommandMap, so its existing entries
        // are kept. Otherwise a fresh map replaces whatever default was set before.
        MailcapCommandMap mailcap = map instanceof MailcapCommandMap ? (MailcapCommandMap) map : new MailcapCommandMap();
        // Mailcap entry suffix. For example, the first type becomes "multipart/signed;;
        // x-java-content-handler=" followed by the nested class's binary name, which uses $
        // between the outer and inner class names.
        String handler = ";; x-java-content-handler=" + SMimeContentHandler.class.getName();
        for (String type : new String[] { "multipart/signed", "application/pkcs7-mime", "application/x-pkcs7-mime",
                "application/pkcs7-signature", "application/x-pkcs7-signature" }) {
            mailcap.addMailcap(type + handler);
        }
        CommandMap.setDefaultCommandMap(mailcap);
        // The S/MIME library gets the same map, so its own handler lookups find these entries too.
        SMimeParameters.setCommandMap(mailcap);
        initialized = true;
    }

    /** Writes S/MIME contents and signatures through their own writeTo; reads signed or enveloped contents by their type. */
    public static class SMimeContentHandler implements DataContentHandler {

        public DataFlavor[] getTransferDataFlavors() {
            // Offers a single flavor tied to CryptoContent; getTransferData ignores which flavor
            // is requested.
            return new DataFlavor[] { new ActivationDataFlavor(CryptoContent.class, "application/pkcs7-mime", "S/MIME content") };
        }

        public Object getTransferData(DataFlavor flavor, DataSource ds) throws IOException {
            return getContent(ds);
        }

        /**
         * Branch order matters. multipart/signed is checked first, then any subtype ending in
         * pkcs7-signature (both the plain and x- forms), then the smime-type parameter. For
         * example, "application/pkcs7-mime; smime-type=enveloped-data" yields EncryptedContent,
         * while signed-data or no parameter falls through to SignedContent.
         */
        public Object getContent(DataSource ds) throws IOException {
            ContentType type;
            try {
                type = new ContentType(ds.getContentType());
            } catch (ParseException e) {
                // An unparsable header is rethrown as IOException, the only checked exception this
                // method may throw.
                throw new IOException(e);
            }
            if (type.match("multipart/signed")) {
                return new SignedContent(ds);
            }
            if (type.getSubType().endsWith("pkcs7-signature")) {
                // A signature part is returned as raw bytes, read fully into memory.
                return ds.getInputStream().readAllBytes();
            }
            String smimeType = type.getParameter("smime-type");
            if (smimeType != null && smimeType.equalsIgnoreCase("enveloped-data")) {
                return new EncryptedContent(ds);
            }
            return new SignedContent(ds);
        }

        /**
         * Dispatches on the runtime class: CryptoContent first, then SMimeSigned, then byte[] (as
         * getContent returns for signature parts). mimeType is used only in the error message.
         */
        public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
            try {
                if (obj instanceof CryptoContent) {
                    ((CryptoContent) obj).writeTo(os);
                } else if (obj instanceof SMimeSigned) {
                    ((SMimeSigned) obj).writeTo(os);
                } else if (obj instanceof byte[]) {
                    os.write((byte[]) obj);
                } else {
                    // A null obj or any other type fails here; the message names the class, or
                    // null.
                    throw new IOException("Cannot write " + (obj == null ? null : obj.getClass().getName()) + " as " + mimeType);
                }
            } catch (MessagingException e) {
                // MessagingException from the content writers is wrapped because this method may
                // only throw IOException.
                throw new IOException(e);
            }
        }
    }
}
