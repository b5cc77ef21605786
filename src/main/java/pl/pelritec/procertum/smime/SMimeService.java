/*
 * Builds and reads S/MIME mail with the IAIK S/MIME classes on top of JavaMail. One route starts
 * from a MailMessage parameter object: buildMessage checks its fields, then createSignedMessage
 * wraps the body and attachments built by createSignedContent in a new MimeMessage. The other
 * route, generateSMimeFromMime, parses an existing MIME message and signs its body in place
 * through signContent. Both routes sign with SHA-256 and RSA and attach the signer's certification
 * path from CertificateStoreFactory. When recipient certificates are given, both wrap the signed
 * object in triple-DES EncryptedContent, then write the result to the caller's stream and close
 * it. On the reading side, getSMimeInfo collects headers and signer certificates, and verifySMime
 * checks one signature and its certification path.
 */
package pl.pelritec.procertum.smime;

import iaik.apps.util.passphrase.Util;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeBodyPart;
import iaik.smime.SMimeMultipart;
import iaik.smime.SMimeParameters;
import iaik.smime.SharedFileInputStream;
import iaik.smime.SignedContent;
import iaik.smime.ess.utils.ESSUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.verification.CertPathVerifierFactory;
import pl.pelritec.procertum.verification.RevocationCheckMode;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.x500.X500Utils;

/**
 * Klasa implementujaca interfejs SMimeOperations
 *
 */
class SMimeService implements SMimeSigner
{
    /**
     * Shared by every instance; the debug calls in the reading and signing methods also log full
     * message content and addresses.
     */
    private static final Logger log = LoggerFactory.getLogger(SMimeService.class);
    
    /**
     * Runs once when the class is loaded, before any method here can run, so its command map setup
     * is in place before the DataHandler objects below are written or parsed.
     */
    static
    {
        CommandMapInitializer.initDefaultCommandMap();
    }
    
    /**
     * Passes a null encryption list, so the message is signed but never encrypted.
     */
    @Override
	public void generateSMime(MailMessage msgParam, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
        buildMessage(msgParam, cert, privateKey, null, os, true);
    }

    /**
     * Signs, then encrypts for every certificate in encryptCerts when that list is non-empty; a
     * null or empty list gives a signed-only message.
     */
    @Override
	public void generateSMime(MailMessage msgParam, X509Certificate signatureCert, PrivateKey privateKey, List<X509Certificate> encryptCerts, OutputStream os) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
    	buildMessage(msgParam, signatureCert, privateKey, encryptCerts, os, true);
    }

    /**
     * Routes through the five-argument overload with a null recipient list, so the effect is the
     * same as the four-argument generateSMime.
     */
    @Override
	public void generate(MailMessage msgParam, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
    	generateSMime(msgParam, cert, privateKey, null, os);
    }    
    
    /**
     * Takes the unsigned branch of buildMessage, so the certificate and key checks are skipped
     * while the sender, recipient, subject, text and stream checks still apply.
     */
    @Override
	public void generateMime(MailMessage msgParam, OutputStream os) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
    	buildMessage(msgParam, null, null, null, os, false);
    }        
    
    /**
     * Checks run in a fixed order, and the first failure throws IllegalArgumentException:
     * certificate, then key (both only when signing), then sender, recipient, subject, text and
     * output stream. The sender fallback writes back into msgParam, so the caller sees the derived
     * address afterwards.
     */
    private void buildMessage(MailMessage msgParam, X509Certificate cert, PrivateKey privateKey, List<X509Certificate> encryptCerts, OutputStream os, boolean signMessage) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
    	if(null == cert && signMessage)
            throw new IllegalArgumentException("cert is null");
    	if(null == privateKey && signMessage)
            throw new IllegalArgumentException("privateKey is null");
        
        //jesli na obiekcie msgParam nie ustawiono obiektu Sender, to nalezy go odczytac z certyfikatu
        if(null == msgParam.getSender()) 
        {
            // Logs the full subject DN of the certificate at info level before the e-mail
            // attribute is searched.
            log.info(cert.getSubjectDN().getName());
            // Reads the emailAddress attribute of the certificate subject as the sender address.
            String addr = X500Utils.getElementsValues(cert.getSubjectX500Principal(), ObjectID.emailAddress);
            // trim() makes an address made only of spaces count as missing, the same as null or an
            // empty string.
            if(addr == null || addr.trim().length() <= 0)
                throw new IllegalArgumentException("sender param is null");
            msgParam.setSender(addr);
        }
        
        if(null == msgParam.getRecipient()) 
            throw new IllegalArgumentException("recipient param is null");
        if(null == msgParam.getSubject()) 
            throw new IllegalArgumentException("subject param is null");
        if(null == msgParam.getText()) 
            throw new IllegalArgumentException("text param is null");
        if(null == os) 
            throw new IllegalArgumentException("os is null");
        
        // Only the signing branch catches CodedException, raised by the certification path lookup,
        // and turns it into a MessagingException. The public methods therefore keep their declared
        // exception list.
        if(signMessage)
        	try
        	{
        		createSignedMessage(msgParam, cert, privateKey, encryptCerts, os);
        	}
        	catch (CodedException ce)
			{
        		throw new MessagingException("Błąd podczas generowania podpisanej wiadomości", ce);
			}
        else
        	generateMimeInternal(msgParam, os);
    }

    private void generateMimeInternal(MailMessage msgParam, OutputStream os)
    {
    	throw new RuntimeException("Metoda generateMimeInternal nie jest zaimplementowana");
    }
    
    private void createSignedMessage(MailMessage msgParam, X509Certificate cert, PrivateKey privateKey, List<X509Certificate> encryptCerts, OutputStream os) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException, CodedException 
    {
        // Re-encodes the JCA certificate and parses it into the IAIK certificate type, which
        // createSignedContent passes to addSigner.
        iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
        
        iaik.smime.SMimeType signedContentType = null;
		iaik.smime.SMimeType unsignedContentType = null;

        Object content;
        String contentType;
        // The signed object is built first, and encryption wraps that object. The signature
        // therefore ends up inside the envelope (sign, then encrypt).
        SignedContent signedContent = createSignedContent(msgParam, privateKey, iaikCert);
        content = signedContent;
        contentType = signedContent.getContentType();

        // kolejnym etapem jest zaszyfrowanie danych.
        // jesli chcemy zaszyfrowac dodajemy EnvelopedObject
        boolean encrypt = (encryptCerts != null && encryptCerts.size() > 0);
        // Each recipient certificate is converted to the IAIK type and added with RSA key
        // transport. Each call gets its own clone of the static AlgorithmID constant instead of
        // the shared instance.
        if(encrypt) {
            EncryptedContent encryptedContent = new iaik.smime.EncryptedContent(signedContent);
    
            for (X509Certificate certificate : encryptCerts) {
				encryptedContent.addRecipient(ESSUtil.convertCertificate(certificate), (AlgorithmID) AlgorithmID.rsaEncryption.clone());
			}
            // Sets triple-DES CBC with a 192-bit key. From here on, content and contentType refer
            // to the encrypted object, so the message header declares encrypted data, not the
            // signed multipart.
            encryptedContent.setEncryptionAlgorithm( (AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 192);
            //jesli dokument jest zaszyfrowany to przechowujemy jego ContentType
            //pozniej dla budowanego smtp message
            content = encryptedContent;
            contentType = encryptedContent.getContentType();
        }
        
        // Create a new Session object
        Session session = javax.mail.Session.getDefaultInstance(new Properties(), null);

        // Create a new MimeMessage
        MimeMessage newMessage = new MimeMessage(session);
    
        // Add (empty) headers to the new MimeMessage to make sure that this new message is
        // MIME compliant
        signedContent.setHeaders(newMessage);
        
        // And now build the new SignedData object as content of the new MimeMessage
        newMessage.setContent(content, contentType);
        
        //ustawiamy tez z kim wiadomosc
        newMessage.setFrom(new InternetAddress(msgParam.getSender()));
        
        //i do kogo ma byc wyslana
        newMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(msgParam.getRecipient()));

        //i temat
        newMessage.setSubject(msgParam.getSubject(), "UTF-8");

        // All done: write the new MimeMessage to the given OutputStream
        newMessage.saveChanges();
        // Headers are set from the signed content even when encrypted content becomes the body.
        // After writing, the caller's stream is flushed and closed here, so the caller cannot
        // append to it.
        newMessage.writeTo(os);
        os.flush();
        os.close();
    }

    /**
     * Tworzenie podpisanego obiektu SignedContent
     */
    protected SignedContent createSignedContent(MailMessage msgParam, PrivateKey privateKey, iaik.x509.X509Certificate iaikCert) throws UnsupportedEncodingException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException, CodedException 
    {
        // A missing body type defaults to text/plain. The value is used as the data source type
        // and, with "; charset=UTF-8" appended, as the Content-Type header.
        String contentType = msgParam.getContentType();
        if(contentType == null)
            contentType = "text/plain";
        // create the new SignedData object
        SignedContent signedContent = new SignedContent(false);
            
        // Use the new S/MIME content types
        SMimeParameters.useNewContentTypes(true);
                    
        // UTF-8 bytes, matching the charset declared for the body part below.
        byte [] bytes = msgParam.getText().getBytes("UTF-8");
        
        DataSource dataSource = new ByteArrayDataSource(bytes, contentType);
        DataHandler dataHandler = new DataHandler(dataSource);
        // The text is always sent as base64 and inline. Base64 keeps the signed bytes from being
        // rewritten by mail transports that change line endings or 8-bit text.
        MimeBodyPart bodyPart = new SMimeBodyPart();
        bodyPart.setDataHandler(dataHandler);
        bodyPart.setHeader("Content-Transfer-Encoding", "base64");
        bodyPart.setHeader("Content-Type", contentType + "; charset=UTF-8");
        bodyPart.setHeader("Content-Disposition", "inline;");
        
        // The body always sits in a multipart, even with no attachments, so a text-only message is
        // signed as a one-part multipart.
        Multipart mp = new SMimeMultipart();
        mp.addBodyPart(bodyPart);
        
        //przygotujmy tez zalaczniki
        List<MailAttachment> attachments = msgParam.getAttachments();
        // A null list means no attachments. Each attachment becomes a base64 part marked
        // "attachment", with its own content type, and gets a file name only when one is set.
        if(attachments != null)
            for(MailAttachment a : attachments) 
            {
                DataSource attachDataSource = new ByteArrayDataSource(a.getData(), a.getContentType());
                DataHandler attachDataHandler = new DataHandler(attachDataSource);
                MimeBodyPart attachBodyPart = new SMimeBodyPart();
                attachBodyPart.setDataHandler(attachDataHandler);
                attachBodyPart.setHeader("Content-Transfer-Encoding", "base64");
                attachBodyPart.setHeader("Content-Type", a.getContentType());
                attachBodyPart.setHeader("Content-Disposition", "attachment");
                if (a.getFileName() != null)
                    attachBodyPart.setFileName(a.getFileName());
                mp.addBodyPart(attachBodyPart);
            }
            
        // we must set a DataHandler containing our content
        signedContent.setDataHandler(new DataHandler(mp, mp.getContentType()));

        // the signature algorithm must be supported by the current security provider
        signedContent.addSigner(privateKey, iaikCert, AlgorithmID.sha256, AlgorithmID.rsaEncryption);
        
        // add the signer's certificate chain to the SignedData object
        signedContent.setCertificates(CertificateConverter.convert(CertificateStoreFactory.getInstance().getCertificationPath(iaikCert).toArray()));
        // Returned without being written; the signature bytes are produced when
        // createSignedMessage serializes the MimeMessage that contains it.
        return signedContent;
    }

    /**
     * File variant without encryption; delegates with a null recipient list.
     */
    @Override
	public void generateSMimeFromMime(File inputFile, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
    	generateSMimeFromMime(inputFile, cert, privateKey, null, os);
    }

    /**
     * The file is opened as SharedFileInputStream for JavaMail parsing and closed in finally even
     * when signing fails. The output stream is closed by the InputStream overload.
     */
    @Override
	public void generateSMimeFromMime(File inputFile, X509Certificate cert, PrivateKey privateKey, List<X509Certificate> encryptCerts, OutputStream os) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
    	SharedFileInputStream is = new SharedFileInputStream(inputFile);
    	try
    	{
    		generateSMimeFromMime(is, cert, privateKey, encryptCerts, os);
    	}
    	finally
    	{
    		is.close();
    	}
    }

    /**
     * Signs only; the null list skips the encryption step.
     */
    @Override
	public void generateSMimeFromMime(InputStream is, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
    	generateSMimeFromMime(is, cert, privateKey, null, os);
    }

    /**
     * Parses the whole input into one MimeMessage, replaces its body with the signed (and possibly
     * encrypted) content, and writes that same object out. Headers already in the input, such as
     * From, To and Subject, are carried over.
     */
    @Override
	public void generateSMimeFromMime(InputStream is, X509Certificate cert, PrivateKey privateKey, List<X509Certificate> encryptCerts, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
        log.debug("Generowanie S/MIME z MIME");
        
        iaik.smime.SMimeType signedContentType = null, unsignedContentType = null;
        String contentType = null;
        SignedContent signedContent = null;
        
        // The session only serves to parse the input; empty properties are enough because nothing
        // is sent.
        Session session = Session.getInstance(new Properties());
        MimeMessage originalMessage = new MimeMessage(session, is);
        contentType = originalMessage.getContentType();
        // Prefix match on the full header value. For example, "text/html; charset=UTF-8" is
        // accepted, while "application/pdf" or "multipart/alternative" reaches the
        // IllegalArgumentException.
        if(contentType.startsWith("text/plain") || 
            contentType.startsWith("text/html") || 
            contentType.startsWith("multipart/mixed") ||
            contentType.startsWith("multipart/related")
            )
            signedContent = signContent(originalMessage, privateKey, cert);
        else
        {
            throw new IllegalArgumentException("Obsługiwane są tylko wiadomości w formacie text/plain, text/html lub multipart/mixed. ContentType: " + originalMessage.getContentType());
            
        }
        
        // kolejnym etapem jest zaszyfrowanie danych.
        // jesli chcemy zaszyfrowac dodajemy EnvelopedObject
        Object content = signedContent;
        // From here contentType holds the signed content type, not the original header value read
        // above.
        contentType = signedContent.getContentType();
        boolean encrypt = (encryptCerts != null && encryptCerts.size() > 0);
        if(encrypt) 
        {
            // Same recipient and triple-DES setup as in createSignedMessage: one RSA key transport
            // entry per certificate.
            EncryptedContent encryptedContent = new EncryptedContent(signedContent);
            for (X509Certificate certificate : encryptCerts) {
				encryptedContent.addRecipient(ESSUtil.convertCertificate(certificate), (AlgorithmID) AlgorithmID.rsaEncryption.clone());
			}
            
            encryptedContent.setEncryptionAlgorithm( (AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 192);
            //jesli dokument jest zaszyfrowany to przechowujemy jego ContentType
            //pozniej dla budowanego smtp message
            content = encryptedContent;
            contentType = encryptedContent.getContentType();
        }
 
        // Add (empty) headers to the new MimeMessage to make sure that this new message is
        // MIME compliant
        signedContent.setHeaders(originalMessage);
        // setHeaders on the line before copies the S/MIME headers onto the parsed message; this
        // call then swaps its body for the signed or encrypted object.
        originalMessage.setContent(content, contentType);
        
        // saveChanges updates the derived headers before the message is serialized; the stream is
        // then flushed and closed here.
        originalMessage.saveChanges();
        originalMessage.writeTo(outputStream);
        outputStream.flush();
        outputStream.close();
        log.debug("Generowanie S/MIME z MIME zakończone");
    }
    
    /**
     * Podpisanie wiadomosci
     */
    @Override
	public SignedContent signContent(MimeMessage mimeMessage, PrivateKey privateKey, X509Certificate iaikCert) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, MessagingException
    {
        // Picks the data to sign in one of three ways. A String body is taken with the message's
        // own content type. A multipart holding one text part yields that part's DataHandler, so
        // the multipart wrapper is dropped. Any other multipart is re-read in full by
        // signMultipartContent. Then the chain and signer are added, signing is forced, and the
        // S/MIME headers are copied onto mimeMessage.
        log.debug("Signing MimeMessage...");

        if(mimeMessage == null) 
            throw new IllegalArgumentException("mimeMessage is null");
            
        // Use the new S/MIME content types
        SMimeParameters.useNewContentTypes(true);

        SignedContent signedContent = new SignedContent(false);
        
        log.debug("Getting MimeMessage content...");
        // JavaMail decodes the body here: text bodies usually come back as String, multipart
        // bodies as MimeMultipart, and any other class is rejected below.
        Object mimeMessageContent = mimeMessage.getContent();
        log.debug("MimeMessage content type: {}", mimeMessage.getContentType());
        log.debug("MimeMessage content value: {}", mimeMessageContent);
        log.debug("MimeMessage content class: {}", mimeMessageContent.getClass().toString());
        
        if(mimeMessageContent instanceof String)
        {//podpisywana wiadomosc jest czystym tekstem
        	log.debug("Podpisywana wiadomosc sklada sie tylko z tekstu");
        	signedContent.setDataHandler(new DataHandler(mimeMessageContent, mimeMessage.getContentType()));
        }
        else if(mimeMessageContent instanceof MimeMultipart)
        {
        	MimeMultipart mimeMultipart = (MimeMultipart) mimeMessageContent;
        	// Both checks must pass. A one-part multipart/mixed holding text/plain is signed as
        	// bare text. A text part plus an attachment has a count of two and goes to
        	// signMultipartContent.
        	if(hasSingleTextPart(mimeMultipart) && "text".equalsIgnoreCase(new ContentType(mimeMultipart.getBodyPart(0).getContentType()).getPrimaryType()))
        	{ //podpisywana wiadomosc to tylko tresc w postaci tekstu ukryta pod multipart, czyli nie ma zalacznikow itd
                log.debug("Podpisywana wiadomosc sklada sie tylko z tekstu zakodowanego jako multipart");
                BodyPart textBodyPart = mimeMultipart.getBodyPart(0);
        		signedContent.setDataHandler(textBodyPart.getDataHandler());
        	}
        	else
        	{ //wiadomosc tekstowa jest jako czesc z wielu skladajacych sie na niam
        		signMultipartContent(mimeMessage, signedContent);
        	}
        }
        else
        	throw new IllegalArgumentException("Not supported message content class type: " + mimeMessageContent.getClass().getSimpleName());
        
        // The chain lookup can throw CodedException, which is rewrapped with the same message
        // because this public method does not declare it. Here certificates are set before the
        // signer, the reverse of createSignedContent.
        try { signedContent.setCertificates(CertificateConverter.convert(CertificateStoreFactory.getInstance().getCertificationPath(iaikCert).toArray())); } catch (CodedException e) { throw new MessagingException(e.getMessage(), e); }
        // The parameter is a JCA certificate despite its name, so it is converted to the IAIK type
        // for addSigner.
        signedContent.addSigner(privateKey, ESSUtil.convertCertificate(iaikCert), AlgorithmID.sha256, AlgorithmID.rsaEncryption);
        
        log.debug("Signing...");
        // Writing to a stream that discards everything makes the signature get computed here. A
        // signing failure is then raised inside this method rather than when the caller writes the
        // message.
        signedContent.writeTo(new NullOutputStream());
        log.debug("Signing OK"); 
        
        //set the headers
        signedContent.setHeaders(mimeMessage);
        return signedContent;
    }
    
    /**
     * Podpisywanie wiadomosci zlozonej z wielu elementow. Przykladowo w skladzie multipart/mixed (multipart/alternative, zalaczniki)
     */
    private void signMultipartContent(MimeMessage mimeMessage, SignedContent signedContent) throws IOException, MessagingException
    {
        // Writes the message once to a discarding stream, then builds an SMimeMultipart from the
        // message's raw data source. The signed content is therefore the full body parsed again,
        // not the MimeMultipart already obtained in signContent.
        log.debug("Podpisywana wiadomosc sklada sie z wielu czesci multipart");
    	mimeMessage.writeTo(new NullOutputStream());
    	SMimeMultipart mimeMultipart = new SMimeMultipart(mimeMessage.getDataHandler().getDataSource());
        signedContent.setDataHandler(new DataHandler(mimeMultipart, mimeMultipart.getContentType()));
        
    }
    
    private boolean hasSingleTextPart(MimeMultipart multipart) throws MessagingException, IOException
    {
    	// True only for exactly one part whose decoded content is a String; zero parts or two or
    	// more parts give false.
    	return (multipart.getCount() == 1 &&  multipart.getBodyPart(0).getContent() instanceof String);
    }
    
	@Override
	public SignedMailInfo getSMimeInfo(File f) throws IOException, MessagingException
	{
		// The file variant opens a shared stream and always closes it, even when parsing or the
		// signer lookup throws.
		SharedFileInputStream is = new SharedFileInputStream(f);
		try
		{
			return getSMimeInfo(is);
		}
		finally
		{
			is.close();
		}
	}
    
	@Override
	public SignedMailInfo getSMimeInfo(InputStream is) throws MessagingException, IOException
	{
        // Copies From, recipients and subject into a new SignedMailInfo. The body must decode to
        // SignedContent; otherwise it throws. For each SignerInfo, the signer certificate is
        // looked up in the message's own certificate set. The signature itself is not checked
        // here; verifySMime does that.
        log.debug("Pobieranie informacji o wiadomości");
        SignedMailInfo sMimeInfo = new SignedMailInfo();
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage smimeMessage = new MimeMessage(session, is);

        log.debug("Typ wiadomości: {}",  smimeMessage.getContentType());
        
        sMimeInfo.setFrom(smimeMessage.getFrom());
        log.debug("Nadawca: {}", smimeMessage.getFrom());
        
        sMimeInfo.setRecipients(smimeMessage.getAllRecipients());
        log.debug("Odbiorca: {} ",  smimeMessage.getAllRecipients());
        
        sMimeInfo.setSubject(smimeMessage.getSubject());
        log.debug("Temat: {}", smimeMessage.getSubject());
        
        Object smimeMessageContent = smimeMessage.getContent();
        if(smimeMessageContent instanceof SignedContent)
        {
            SignedContent signedContent = (SignedContent)smimeMessageContent;
            log.debug("SMimeType: {}, ContentType: {}", signedContent.getSMimeType(), signedContent.getContentType());
            
            log.debug("Pobieranie informacji o podpisujących");
            
            for (SignerInfo signerInfo : signedContent.getSignerInfos())
            {
            	// The identifier string is only used in log lines and in the exception text below.
            	String id = Util.fixString(signerInfo.getSignerIdentifier().toString());
                log.debug("Znaleziono podpisującego: {}", id);
                iaik.x509.X509Certificate cert = null;
                try
                {
                	// A CMSException from the lookup is logged and leaves cert null, so it ends in
                	// the same MessagingException as a certificate that is not present.
                	cert = signedContent.getCertificate(signerInfo.getSignerIdentifier());
                }
                catch (CMSException ce)
                {
                	log.error("Błąd podczas pobierania certyfikatu z wiadomości", ce);
                }
                
                if(cert == null)
                {
                	throw new MessagingException("Nie znaleziono certyfikatu we wiadomości. Identyfikator podpisującego: " + id);
                }
                
                // Certificates are appended in SignerInfo order; this relies on getSigners
                // returning a modifiable list.
                sMimeInfo.getSigners().add(cert);
            }
            log.debug("Pobieranie informacji o wiadomości zakończone");
            return sMimeInfo;
        }
        else
        {
            throw new MessagingException("Przetwarzana wiadomość nie jest podpisana");
        }
	}
	
	@Override
	public void verifySMime(InputStream is) throws MessagingException, IOException
	{
		// Returns normally only when the body is SignedContent with exactly one signer, the
		// signature matches the content, and the signer's certification path passes. Every failure
		// surfaces as MessagingException.
		log.debug("Pobieranie informacji o wiadomości");
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage smimeMessage = new MimeMessage(session, is);

        log.debug("Typ wiadomości: {}", smimeMessage.getContentType());
        log.debug("Nadawca: {}", smimeMessage.getFrom());
        log.debug("Odbiorca: {} ",  smimeMessage.getAllRecipients());
        log.debug("Temat: {}", smimeMessage.getSubject());
        
        Object smimeMessageContent = smimeMessage.getContent();
        if(smimeMessageContent instanceof SignedContent)
        {
        	SignedContent scontent = (SignedContent) smimeMessageContent;
			// Any count other than one is rejected, including zero signer infos.
			if(scontent.getSignerInfos().length != 1)
				throw new MessagingException("Message signed by multiple signers is not supported");
        	
            iaik.x509.X509Certificate cert = null;
            
            try
        	{
            	log.debug("Weryfikacja integralności wiadomości...");
            	// verify() checks the signature over the content and returns the signer
            	// certificate, which the path check below then uses. A CMSSignatureException is
            	// reported as a changed message, and the cause is kept only in the log.
            	cert = scontent.verify();
            	log.debug("Wiadomość poprawnie zweryfikowana");
        	}
        	catch (CMSSignatureException ce)
        	{
            	log.error("Błąd podczas weryfikacji integralności wiadomości", ce);
        		throw new MessagingException("Błąd podczas weryfikacji integralności wiadomości. Wiadomość została zmieniona");
        	}
            
            try
            {
                // The catch takes any Exception, runtime ones included, so every path failure
                // reaches the caller as MessagingException with the cause attached.
                CertPathVerifierFactory.getInstance().verifyCertificationPath(
                		cert,
                		RevocationCheckMode.eitherCheck,
                        RevocationCheckMode.eitherCheck,
                        null,
                        null);
            }
            catch (Exception e)
            {
            	log.error("Błąd podczas weryfikacji ścieżki certyfikacji podpisującego wiadomość", e);
            	throw new MessagingException("Błąd podczas weryfikacji ścieżki certyfikacji podpisującego wiadomość", e);
            }
        }
        else
        {
            // Raised for any body that JavaMail does not decode to SignedContent, including
            // encrypted-only or plain messages.
            throw new MessagingException("Message is not signed");
        }
	}
    
}
