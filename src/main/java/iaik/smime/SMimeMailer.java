package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Sends the body as one S/MIME part. The plain text body is wrapped in a text/plain entity, then
 * signed, encrypted, or signed and then encrypted. The result is base64 encoded and handed to the
 * SMTP mailer as its text. Recipients added through the overloads that take a certificate also get
 * a key-transport RecipientInfo, kept in call order.
 */
public class SMimeMailer extends SmtpMailer {

    /**
     * Debug flag; only set if the CMS debug mode is enabled as well.
     */
    private static boolean debug = false;

    static {
        debug = DebugCMS.getDebugMode() && debug;
    }

    private Vector additionalFields = new Vector();

    /**
     * The RecipientInfos of the following in the recipient list.
     */
    private Vector recipientInfos;

    /**
     * This enables the encryption of the mail and defines the encryption
     * algorithm.
     */
    private AlgorithmID contentAlgorithm;

    /**
     * If content encryption is enabled, this denotes the length of the
     * symmetric key.
     */
    private int keyLength;

    /**
     * This determines which type of S/MIME mail is created (encrypted, signed
     * or both).
     */
    private int mode = 0;

    /**
     * The SecureRandom set by the user or taken from the SecurityProvider.
     */
    private SecureRandom secureRandom;

    /**
     * SignerInfo object of the sender.
     */
    private SignerInfo signerInfo;

    /**
     * Certificates for signed data.
     */
    private X509Certificate[] certificates;

    /**
     * This flag is for only encrypting data.
     */
    public static final int ENCRYPTED = 1;

    /**
     * This flag is for only signing data.
     */
    public static final int SIGNED = 2;

    /**
     * This flag is for encrypting data AND signing data.
     */
    public static final int SIGNED_AND_ENCRYPTED = 3;

    /**
     * Create a new mailer with the given S/MIME type.
     *
     * @param server the name of the SMTP server
     * @param mode_ the S/MIME type (ENCRYPTED, SIGNED or SIGNED_AND_ENCRYPTED)
     */
    public SMimeMailer(String server, int mode_) {
        super(server);
        // The mode is not checked here. An unknown value only shows up as an SmtpException from
        // sendMail and as "undefined" in toString. Modes are compared by equality, so 3 is its own
        // mode and is never read as the bits 1 and 2.
        mode = mode_;
        recipientInfos = new Vector();
    }

    /**
     * Adds an additional header field.
     *
     * @param s the additional field
     */
    public void addAdditionalField(String s) {
        additionalFields.addElement(s);
        super.addAdditionalField(s);
    }

    /**
     * Adds a BCC recipient to the composed EMail together with the
     * certificate used to encrypt for this recipient.
     *
     * @param address the address of the entity to which the email will be sent
     * @param name the name of the entity to which the email will be sent
     * @param recipientCertificate the certificate of the recipient
     * @param algorithm the key encryption algorithm to use
     */
    public void addBcc(String address, String name,
                       X509Certificate recipientCertificate,
                       AlgorithmID algorithm) {
        addBcc(address, name);
        // One RecipientInfo is added per call, and duplicates of the same certificate are not
        // filtered. The address goes to the SMTP list and the certificate only to the encryption
        // list.
        recipientInfos.addElement(new KeyTransRecipientInfo(recipientCertificate,
                                                            algorithm));
    }

    /**
     * Adds a CC recipient to the composed EMail together with the
     * certificate used to encrypt for this recipient.
     *
     * @param address the address of the entity to which the email will be sent
     * @param name the name of the entity to which the email will be sent
     * @param recipientCertificate the certificate of the recipient
     * @param algorithm the key encryption algorithm to use
     */
    public void addCc(String address, String name,
                      X509Certificate recipientCertificate,
                      AlgorithmID algorithm) {
        addCc(address, name);
        recipientInfos.addElement(
                          new KeyTransRecipientInfo(recipientCertificate,
                                                    algorithm));
    }

    /**
     * Add the Date header (the current date and time) to the message.
     */
    public void addDate() {
        addDate(new Date());
    }

    /**
     * Add the Date header to the message.
     *
     * @param date the date for the Date header
     */
    public void addDate(Date date) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Date: ");
        // Day and month names are English, and the time comes from the default time
        // zone.
        DateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        buffer.append(formatter.format(date));
        // print the time zone
        int offset = formatter.getTimeZone().getOffset(date.getTime()) / 60000;
        buffer.append(offset < 0 ? " -" : " +");
        offset = Math.abs(offset);
        // The offset in minutes, daylight saving included, is turned into hhmm digits: one
        // hour gives 100, which is padded to "0100".
        String timeZone = String.valueOf((offset / 60) * 100 + offset % 60);
        int length = timeZone.length();
        // Left-pads with zeros to four digits; a value that already has four digits gets none.
        while (length++ < 4) {
            buffer.append("0");
        }
        buffer.append(timeZone);
        addAdditionalField(buffer.toString());
    }

    /**
     * Adds a TO recipient to the composed EMail together with the
     * certificate used to encrypt for this recipient.
     *
     * @param address the address of the entity to which the email will be sent
     * @param name the name of the entity to which the email will be sent
     * @param recipientCertificate the certificate of the recipient
     * @param algorithm the key encryption algorithm to use
     */
    public void addTo(String address, String name,
                      X509Certificate recipientCertificate,
                      AlgorithmID algorithm) {
        addTo(address, name);
        recipientInfos.addElement(new KeyTransRecipientInfo(recipientCertificate,
                                                            algorithm));
    }

    /**
     * Returns the MIME content of this mailer.
     *
     * @return the MIME-body of the mailer
     */
    private byte[] getMimeContent() {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // Autoflush pushes each println into bOut, and the bytes use the platform default charset.
        PrintWriter writer = new PrintWriter(bOut, true);
        writer.println("Content-Type: text/plain;");
        writer.println("\tcharset=\"iso-8859-1\"");
        String ContentDisposition = "Content-Transfer-Encoding: 7bit";
        writer.println(ContentDisposition);
        // write the mail body
        writeBody(writer);
        return bOut.toByteArray();
    }

    /**
     * Sends the mail to its destination.
     *
     * @return the result of sending the mail with the SMTP mailer
     * @exception SmtpException if the mode is not supported, the S/MIME
     * parts can not be generated or the mailing process fails
     */
    public boolean sendMail() throws SmtpException {
        try {
            if (mode == ENCRYPTED) {
                // build the SMimeEncrypted object and encrypt mail body
                SMimeEncrypted encrypted =
                        new SMimeEncrypted(new ByteArrayInputStream(getMimeContent()),
                                           contentAlgorithm, keyLength);

                // Recipient infos are copied in the order they were added. The sender's own entry
                // is present only if a setFrom overload taking a certificate was called.
                RecipientInfo[] recipientInfo = new RecipientInfo[recipientInfos.size()];
                recipientInfos.copyInto(recipientInfo);
                encrypted.setRecipientInfos(recipientInfo);

                // get the SecureRandom from provider,
                // if no one is defined in the class
                if (secureRandom == null) {
                    // The generator is only used for the Message-ID below. A value set through
                    // setSecureRandom takes precedence, and a fetched one is kept for later calls.
                    secureRandom =
                            SecurityProvider.getSecurityProvider().getSecureRandom();
                }

                // get the encoded built SMIMEEncrypted object
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                encrypted.writeTo(outputStream);
                byte[] encrypt = outputStream.toByteArray();
                byte[] base64encrypt = Util.Base64Encode(encrypt);
                // The base64 of the whole DER-encoded object becomes the message text; the headers
                // added below describe it.
                setText(new String(base64encrypt));

                // compute the Message-ID
                byte[] rand_id = new byte[10];
                // Ten random bytes, rendered by Util.toString, form the Message-ID's content.
                secureRandom.nextBytes(rand_id);
                String msgID = Util.toString(rand_id);
                // add the S/MIME header fields
                StringBuffer stringBuffer = new StringBuffer("Message-ID: <");
                String msgID2 = stringBuffer.append(msgID).append(">").toString();
                // These fields are appended on every call, so sending twice from one mailer adds a
                // second set. Lines starting with a tab are folded continuations and must stay
                // directly after the field they continue.
                super.addAdditionalField(msgID2);
                super.addAdditionalField("MIME-Version: 1.0");
                super.addAdditionalField(
                        "Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
                super.addAdditionalField("\tname=\"smime.p7m\"");
                super.addAdditionalField("Content-Transfer-Encoding: base64");
                super.addAdditionalField("Content-Disposition: attachment;");
                super.addAdditionalField("\tfilename=\"smime.p7m\"");

                return super.sendMail();
            } else if (mode == SIGNED) {
                // IMPLICIT mode carries the content inside the SignedData.
                SMimeSigned signed =
                        new SMimeSigned(new ByteArrayInputStream(getMimeContent()),
                                        //the mode will be set by the constructor
                                        SignedDataStream.IMPLICIT);
                // add the certificates
                signed.setCertificates(certificates);
                // add the signerInfo object
                signed.addSignerInfo(signerInfo);
                // get the SecureRandom from provider,
                // if no one is defined in the class
                if (secureRandom == null) {
                    secureRandom =
                            SecurityProvider.getSecurityProvider().getSecureRandom();
                }

                // get the encoded built SMimeSigned object
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                signed.writeTo(outputStream);
                byte[] enc_sign = outputStream.toByteArray();
                byte[] base64EncSign = Util.Base64Encode(enc_sign);
                setText(new String(base64EncSign));

                // compute the Message-ID
                byte[] rand_id = new byte[10];
                secureRandom.nextBytes(rand_id);
                String msgID = Util.toString(rand_id);
                // add the S/MIME header fields
                StringBuffer stringBuffer = new StringBuffer("Message-ID: <");
                String msgID2 = stringBuffer.append(msgID).append(">").toString();
                super.addAdditionalField(msgID2);
                super.addAdditionalField("MIME-Version: 1.0");
                super.addAdditionalField(
                        "Content-Type: application/pkcs7-mime; smime-type=signed-data;");
                super.addAdditionalField("\tname=\"smime.p7m\"");
                super.addAdditionalField("Content-Transfer-Encoding: base64");
                super.addAdditionalField("Content-Disposition: attachment;");
                super.addAdditionalField("\tfilename=\"smime.p7m\"");

                return super.sendMail();
            } else if (mode == SIGNED_AND_ENCRYPTED) {
                // get the mime content, sign,
                // and then encrypt the body of the mail
                // sign the data
                // create the S/MIME stream
                SMimeSigned signed =
                        new SMimeSigned(new ByteArrayInputStream(getMimeContent()),
                                        //the mode will be set by the constructor
                                        SignedDataStream.IMPLICIT);
                // add the certificates
                signed.setCertificates(certificates);

                // add the signerInfo object
                signed.addSignerInfo(signerInfo);

                // get the SecureRandom from provider,
                // if no one is defined in the class
                if (secureRandom == null) {
                    secureRandom =
                            SecurityProvider.getSecurityProvider().getSecureRandom();
                }

                // get the encoded built SMimeSigned object
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                // The signed object is built first. Its base64 goes into an inner MIME entity, so
                // the encryption below covers the signature together with the content.
                signed.writeTo(outputStream);
                byte[] enc_sign = outputStream.toByteArray();
                byte[] base64EncSign = Util.Base64Encode(enc_sign);
                // wrap the signed data into a MIME entity
                outputStream.reset();
                PrintWriter writer = new PrintWriter(outputStream, true);
                writer.println("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
                writer.println("\tname=\"smime.p7m\"");
                writer.println("Content-Transfer-Encoding: base64");
                writer.println("Content-Disposition: attachment;");
                writer.println("\tfilename=\"smime.p7m\"");
                // The empty line ends the inner entity's headers; the base64 body follows it.
                writer.println();
                writer.println(new String(base64EncSign) + "\n");

                // now encrypt the MIME entity
                // build the SMimeEncrypted object and
                // encrypt mail body
                SMimeEncrypted encrypted =
                        new SMimeEncrypted(new ByteArrayInputStream(outputStream.toByteArray()),
                                           contentAlgorithm,
                                           keyLength);
                RecipientInfo[] recipientInfo = new RecipientInfo[recipientInfos.size()];
                recipientInfos.copyInto(recipientInfo);
                encrypted.setRecipientInfos(recipientInfo);

                if (secureRandom == null) {
                    secureRandom =
                            SecurityProvider.getSecurityProvider().getSecureRandom();
                }

                // get the encoded built SMIMEEncrypted object
                outputStream.reset();
                // The buffer was reset after the inner entity had been copied into the
                // SMimeEncrypted input.
                encrypted.writeTo(outputStream);
                byte[] encrypt = outputStream.toByteArray();
                byte[] base64encrypt = Util.Base64Encode(encrypt);

                setText(new String(base64encrypt));

                // compute the Message-ID
                byte[] rand_id = new byte[10];
                secureRandom.nextBytes(rand_id);
                String msgID = Util.toString(rand_id);
                // add the S/MIME header fields
                StringBuffer stringBuffer = new StringBuffer("Message-ID: <");
                String msgID2 = stringBuffer.append(msgID).append(">").toString();
                super.addAdditionalField(msgID2);
                super.addAdditionalField("MIME-Version: 1.0");
                // The outer type is enveloped-data; the signed-data part only becomes visible
                // after decryption.
                super.addAdditionalField(
                        "Content-Type: application/pkcs7-mime; smime-type=enveloped-data;");
                super.addAdditionalField("\tname=\"smime.p7m\"");
                super.addAdditionalField("Content-Transfer-Encoding: base64");
                super.addAdditionalField("Content-Disposition: attachment;");
                super.addAdditionalField("\tfilename=\"smime.p7m\"");
                return super.sendMail();
            } else {
                // The catch below also receives this exception, so callers see it prefixed with
                // "Encryption Error: ".
                throw new SmtpException("Unsupported mode: " + mode);
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new SmtpException("Encryption Error: " + ex.getMessage());
        } catch (Exception ex) {
            // Every failure, including SMTP errors from the superclass, is rewrapped with only its
            // message text; the original exception is not attached.
            throw new SmtpException("Encryption Error: " + ex.getMessage());
        }
    }

    /**
     * Define the algorithm to encrypt the data; per default the mail
     * is not encrypted.
     *
     * @param content_algorithm the content encryption algorithm to use
     * @param keyLength_ the key length to use
     */
    public void setEncryption(AlgorithmID content_algorithm, int keyLength_) {
        // Neither value is validated. Both encrypting modes pass them straight to SMimeEncrypted,
        // and toString reads the algorithm's name.
        contentAlgorithm = content_algorithm;
        keyLength = keyLength_;
    }

    /**
     * Determine the sender of the message.
     *
     * @param address the address of the sender
     * @param name the name of the sender
     * @param senderCertificate the certificate of the sender
     * @param algorithm the key encryption algorithm to use
     */
    public void setFrom(String address, String name,
                        X509Certificate senderCertificate,
                        AlgorithmID algorithm) {
        // set sender
        setFrom(address, name);
        // add recipient info for sender
        recipientInfos.addElement(new KeyTransRecipientInfo(senderCertificate,
                                                            algorithm));
    }

    /**
     * Sets the informations for sending signed
     * (or signed and encrypted) messages.
     *
     * @param address the address of the sender
     * @param name the name of the sender
     * @param certificates the certificates to include in the signed data
     * @param signingCertificate the certificate of this entity for signing
     * @param encryptionkey the encryption certificate of this entity
     * (may be <code>null</code>)
     * @param algorithm the key encryption algorithm
     * @param signingKey the signing key
     * @param digestAlgorithm the digest algorithm to use for signing
     * @param signatureAlgorithm the signature algorithm to use for signing
     * @exception SMimeException if the standard attributes can not be created
     * @exception IllegalArgumentException thrown if this mailer is not
     * in SIGNED or SIGNED_AND_ENCRYPTED mode
     */
    public void setFrom(String address, String name,
                        X509Certificate certificates[],
                        X509Certificate signingCertificate,
                        X509Certificate encryptionkey, AlgorithmID algorithm,
                        PrivateKey signingKey, AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm)
            throws SMimeException {
        // Checked before anything is stored, so a wrong mode leaves the mailer unchanged.
        if ((mode != SIGNED) && (mode != SIGNED_AND_ENCRYPTED)) {
            throw new IllegalArgumentException(
                    "Mode has to be SMimeMailer.SIGNED or SMimeMailer.SIGNED_AND_ENCRYPTED!");
        }

        // Kept by reference and attached to the SignedData at send time.
        this.certificates = certificates;
        // set sender
        setFrom(address, name);
        // add signer info

        Attribute[] attribute =
                SMimeUtil.createStandardAttributes(encryptionkey == null ? null
                                                   : new IssuerAndSerialNumber(
                        encryptionkey), true);

        // Built before the attributes are attached; setSignedAttributes then replaces whatever the
        // SignerInfo held.
        signerInfo =
                new SignerInfo(new IssuerAndSerialNumber(signingCertificate),
                               digestAlgorithm, signatureAlgorithm,
                               signingKey);

        signerInfo.setSignedAttributes(attribute);

        // add the sender's RecipientInfo
        if (mode == SIGNED_AND_ENCRYPTED) {
            // The sender's encryption certificate becomes a recipient only in the combined mode,
            // and only when both it and the algorithm are given.
            if (encryptionkey != null && algorithm != null) {
                recipientInfos.addElement(
                        new KeyTransRecipientInfo(encryptionkey,
                                                  algorithm));
            }
        }
    }

    /**
     * Set the user provided SecureRandom pointer.
     *
     * @param sr the SecureRandom number generator for ID creation
     */
    public void setSecureRandom(SecureRandom sr) {
        // Setting null makes the next send fetch a generator from the SecurityProvider again.
        secureRandom = sr;
    }

    /**
     * Returns a human-readable string representation of this mailer.
     *
     * @return a human-readable string representing this object
     */
    public String toString() {
        StringBuffer text = new StringBuffer();
        text.append("S/MIME EMail type: ");
        switch (mode) {
        case ENCRYPTED:
            text.append("ENCRYPTED\n");
            break;
        case SIGNED:
            text.append("SIGNED\n");
            break;
        case SIGNED_AND_ENCRYPTED:
            text.append("SIGNED_AND_ENCRYPTED\n");
            break;
        default:
            text.append("undefined\n");
            break;
        }
        text.append("Content encryption algorithm: ");
        // "none" until setEncryption has been called, as in SIGNED mode.
        text.append((contentAlgorithm == null ? "none" : contentAlgorithm.getName()) + "\n");
        text.append("Key length [bits]: ").append(keyLength).append(
                "\n\n");
        text.append(super.toString());
        return text.toString();
    }

} //SMimeMailer
