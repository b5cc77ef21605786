/*
 * Declares the operations for building and reading S/MIME mail. It can generate output from a
 * MailMessage or from existing MIME data read from a stream or file, sign a MimeMessage, verify
 * input and extract SignedMailInfo. Each generating method writes its result to the given
 * OutputStream. The overloads differ only in whether a list of recipient certificates is supplied
 * and whether the input is a stream or a File.
 */
package pl.pelritec.procertum.smime;

import iaik.smime.SignedContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * 
 * <h1>S/MIME Signer</h1>
 *
 */
public interface SMimeSigner
{
    public void generateSMime(MailMessage mail, X509Certificate signerCertificate, PrivateKey privateKey, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;        

    public void generateSMime(MailMessage mail, X509Certificate signerCertificate, PrivateKey privateKey, List<X509Certificate> recipientCertificates, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;

    public void generate(MailMessage mail, X509Certificate signerCertificate, PrivateKey privateKey, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;

    /**
     * Takes no certificate or key: it only builds the MIME form of the message.
     */
    public void generateMime(MailMessage mail, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;

    public void generateSMimeFromMime(InputStream inputStream, X509Certificate signerCertificate, PrivateKey privateKey, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;

    public void generateSMimeFromMime(InputStream inputStream, X509Certificate signerCertificate, PrivateKey  privateKey, List<X509Certificate> recipientCertificates, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;

    public void generateSMimeFromMime(File mime, X509Certificate signerCertificate, PrivateKey  privateKey, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;

    public void generateSMimeFromMime(File mime, X509Certificate signerCertificate, PrivateKey  privateKey, List<X509Certificate> recipientCertificates, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;

    /**
     * Returns the message headers and signer certificates gathered into a SignedMailInfo.
     */
    public SignedMailInfo getSMimeInfo(InputStream inputStream) throws MessagingException, IOException;

    public SignedMailInfo getSMimeInfo(File smimeFile) throws IOException, MessagingException;

    /**
     * Reports problems only through its declared exceptions, since it returns nothing.
     */
    public void verifySMime(InputStream inputStream) throws MessagingException, IOException;

    /**
     * Works on a JavaMail MimeMessage and returns the IAIK SignedContent rather than writing to a
     * stream.
     */
    public SignedContent signContent(MimeMessage mimeMessage, PrivateKey signerKey, X509Certificate signerCert) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException;

}
