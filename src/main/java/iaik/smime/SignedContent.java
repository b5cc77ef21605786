package iaik.smime;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * This class represents signed content.
 */

public class SignedContent extends MimeMultipart implements CryptoContent, EOFListener {

  /**
   * The local flag starts false and is ANDed with the global debug mode, so debug output stays off
   * unless this initializer is changed to true.
   */
  private static boolean debug = false;
  static {
    debug = (DebugCMS.getDebugMode()) && debug;
  }

  /** smime-type for signed message */
  public static final String SIGNED_DATA = "signed-data";
  /** smime-type for certs-only message */
  public static final String CERTS_ONLY = "certs-only"; 

  /**
   * Shared by every instance. It only affects line streams created after it is set, when a
   * multipart/signed message is parsed.
   */
  private static int lineBufferSize = 8192;

  /**
   * In the opaque form this holds the whole encoded SignedData. In the multipart/signed form it
   * holds the detached signature, and the content is streamed through it for digesting.
   */
  private SMimeSigned signedData;
  
  /**
   * True means the application/pkcs7-mime (opaque) form and false means multipart/signed, not
   * whether a signature exists. Almost every branch below depends on this split.
   */
  private boolean signed = true;
  private String smimeType;
  private SecurityLabelHandler securityLabelHandler;

  private DataHandler contentHandler;
  private MimeMessage mimeMessage;
  private CryptoContent cryptoContent;

  private boolean smimePartCheck;
  /**
   * Any change sets this, so writeTo re-encodes instead of copying the bytes of the original data
   * source.
   */
  private boolean modified;
  /**
   * Kept as a field because notifyEOF keeps reading from it after the content stream ends, to pick
   * up the signature part.
   */
  private LineInputStream lineInput;

  private Canonicalizer canonicalizer;

  private ContentHeaders extraHeaders;

  private int blockSize = 2048;
  
  /**
   * Creates a SignedContent object from a given CryptoContent and the information
   * if the content shall be signed or not. 
   */
  public SignedContent(CryptoContent content, boolean signedContent) throws MessagingException {
    // A true flag selects the opaque form with smime-type signed-data. False leaves the type null,
    // which gives multipart/signed.
    this(signedContent, (signedContent ? SIGNED_DATA : null));
    // The content must not be null; its own content type becomes the MIME type of the wrapped
    // data.
    setContent(content, content.getContentType());
  }

  /**
   * Creates a SignedContent object from an input stream.
   * The stream is expected to contain the MIME representation of the SignedContent object. 
   * 
   * @param inStream the input stream from which this object is to be initialized with data.
   * @throws IOException
   */
  public SignedContent(InputStream inStream) throws IOException {
    this(inStream, null);
  }

  /**
   * Creates a SignedContent object from an input stream and allows to set a Canonicalizer.
   * Be sure to set a canonicalizer appropriate to the expecting side. 
   * The stream is expected to contain the MIME representation of the SignedContent object. 
   * 
   * @param inStream the input stream from which this object is to be initialized with data.
   * @param canonicalizer the canonicalizer to use. If <CODE>null</CODE>, a default canonicalizer is used.
   * @throws IOException
   */
  public SignedContent(InputStream inStream, Canonicalizer canonicalizer) throws IOException {
    // The whole MIME part is read before parsing, so its Content-Type header is available to the
    // data source constructor.
    this(new MimePartDataSource(SMimeUtil.readMimePart(inStream)), canonicalizer);
  }

  /**
   * Creates a SignedContent object from a data source.
   * 
   * @param dataSource
   * @throws IOException
   */
  public SignedContent(DataSource dataSource) throws IOException {
    this(dataSource, null);
  }

  /**
   * Creates a SignedContent object from a data source and allows to set a Canonicalizer.
   * Be sure to set a canonicalizer appropriate to the expecting side. 
   * 
   * @param dataSource
   * @param canonicalizer the canonicalizer to use. If <CODE>null</CODE>, a default canonicalizer is used.
   * @throws IOException
   */
  public SignedContent(DataSource dataSource, Canonicalizer canonicalizer) throws IOException {
    super();
    this.canonicalizer = canonicalizer;
    smimePartCheck = SMimeParameters.getCheckForSMimeParts();
    try {
      // Retained so that writeTo can copy the received bytes unchanged while nothing has been
      // modified.
      ds = dataSource;            
      ContentType type = new ContentType(dataSource.getContentType());
      contentType = type.toString();      
      if (type.match("multipart/signed")) {
        // multipart/signed
        signed = false;
        
        String boundary = type.getParameter("boundary");
        String micAlg = type.getParameter("micalg");
        // The micalg parameter must map to at least one known digest algorithm; otherwise parsing
        // stops with an IOException.
        AlgorithmID[] micAlgIDs = SecurityProvider.getSecurityProvider().getMicAlgs(micAlg);
        if ((micAlgIDs == null) || (micAlgIDs.length == 0)) {
          throw new IOException("Unknown MIC algorithm: " + micAlg);
        }

        lineInput = new BufferedLineInputStream(dataSource.getInputStream(), lineBufferSize);
        
        // Skips the preamble, so the stream is positioned at the first body part, the signed
        // content.
        SMimeUtil.skipToBoundary(lineInput, boundary);
                
        if (this.canonicalizer == null) {
          this.canonicalizer = SMimeParameters.getCanonicalizer();
        }

        // The content is canonicalized while it is read, so the digest matches what the sender
        // hashed. The canonicalizing stream ends at the boundary, and that EOF triggers notifyEOF.
        NotifyEOFInputStream transferStream = new NotifyEOFInputStream(this.canonicalizer.canonicalizeInputStream(lineInput, boundary));
        transferStream.addEOFListener(this);

        // At this point only the content stream is known. The signature part is decoded later by
        // notifyEOF, once the content has been read to its end.
        signedData = new SMimeSigned(transferStream, micAlgIDs);
      }
      else if (type.match("application/x-pkcs7-mime") || type.match("application/pkcs7-mime")) {
        // application/(x-)pkcs7-mime
        smimeType = type.getParameter("smime-type");
        if (smimeType == null) {
          // A pkcs7-mime part without an smime-type parameter is treated as signed-data.
          smimeType = SIGNED_DATA;
        }
        signedData = new SMimeSigned(dataSource.getInputStream());
      }
      else {
        throw new IOException("Unknown mime type: " + contentType);
      }
    } catch (MessagingException e) {
      // ContentType parse failures surface as IOException, the only checked exception these
      // constructors declare.
      throw new IOException("Error reading message content: " + e.toString());
    }
  }

  /**
   * Creates an empty signed content object, either to be used for signing
   * or for encryption only.
   * 
   * @param signedContent if <CODE>true</CODE>, the content will be signed. Otherwise it is not signed.
   */
  public SignedContent(boolean signedContent) {
    this(signedContent, (String)null);
  }
  
  /**
   * Creates an empty signed content object, either to be used for signing
   * or for encryption only and allows to set a canonicalizer.
   * Be sure to set a canonicalizer appropriate to the expecting side. 
   * 
   * @param signedContent if <CODE>true</CODE>, the content will be signed. Otherwise it is not signed.
   * @param canonicalizer the canonicalizer to use. If <CODE>null</CODE>, a default canonicalizer is used (only relevant for signed content).
   */
  public SignedContent(boolean signedContent, Canonicalizer canonicalizer) {
    this(signedContent, (String)null);
    this.canonicalizer = canonicalizer;
  }

  /**
   * Creates an empty signed content object, either to be used for signing
   * or for sending certificate and/or CRLs only.
   * 
   * @param signedContent if <CODE>true</CODE>, the content will be signed. Otherwise it is not signed.
   * @param smimeType specify the content type. either <CODE>SIGNED_DATA</CODE> or <CODE>CERTS_ONLY</CODE>.
   */
  public SignedContent(boolean signedContent, String smimeType) {
    // Starts out as multipart/signed; the opaque branch below replaces the content type entirely.
    super("signed");
    signed = signedContent;
    modified = true;
    
    smimePartCheck = SMimeParameters.getCheckForSMimeParts();

    if (smimeType != null) {
      this.smimeType = smimeType.trim();
      // A certs-only type always selects the opaque form, whatever the flag says. The branch below
      // tests the field, so it follows that choice.
      if ((this.smimeType.length() > 0) && this.smimeType.equals(CERTS_ONLY)) {
        signed = true;
      }
    }
    
    if (signed) {
      signedData = new SMimeSigned(null, 1);
      ContentType type = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
      type.setParameter("name", "smime.p7m");
      
      if (this.smimeType != null && this.smimeType.length() > 0) {
        type.setParameter("smime-type", this.smimeType);
        if (this.smimeType.equals(CERTS_ONLY)) {
          // Certs-only messages use the .p7c file name; all other opaque ones keep .p7m.
          type.setParameter("name", "smime.p7c");
        }
      }
      contentType = type.toString();
    }
    else {
      // setDataHandlerInternal casts signedData to JMailSMimeSigned in the multipart/signed
      // branch, so this form must be created here.
      signedData = new JMailSMimeSigned(null, 2);
      try {
        ContentType type = new ContentType(contentType);
        type.setParameter("protocol", SMimeParameters.signatureType);
        // The default micalg; updateMicAlgParameter rewrites it only when the digest set is
        // anything other than exactly SHA-1.
        type.setParameter("micalg", "sha1");
        contentType = type.toString();
      } catch (ParseException e) {
        // The type string was produced by the superclass, so a parse failure is treated as an
        // internal error.
        throw new InternalErrorException(e);
      }
    }
  }

  /**
   * Don't use! Not implemented!
   */
  public void addBodyPart(BodyPart part) {
  }

  /**
   * Don't use! Not implemented!
   */
  public void addBodyPart(BodyPart part, int index) {
  }

  /**
   * Adds a signer to this message. Passed <code>SignerInfo</code> object must
   * already be fully initialized. Be aware that the message has to contain the relevant 
   * content data prior setting the signer and after setting the signer, the message
   * must not be changed.
   * 
   * @param signerInfo the <code>SignerInfo</code> object to add.
   */
  public void addSigner(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    // Each addSigner recomputes micalg, because a new signer may bring a new digest algorithm.
    // Each one also marks the object modified, so writeTo signs again instead of copying.
    signedData.addSignerInfo(signerInfo);
    updateMicAlgParameter();
    modified = true;    
  }

  /**
   * Adds a signer to this message. Passed certificate and private key must match.
   * Be aware that the message has to contain the relevant content data prior setting the signer
   * and after setting the signer, the message must not be changed.
   * 
   * @param signerKey the signer key.
   * @param signerCertificate the signer certificate.
   * @throws NoSuchAlgorithmException
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate)
      throws NoSuchAlgorithmException {
    signedData.addSigner(signerKey, signerCertificate, null, false);
    updateMicAlgParameter();
    modified = true;    
  }
  
  /**
   * Adds a signer to this message using the given digest and signature algorithms.
   * Be aware that the message has to contain the relevant 
   * content data prior setting the signer and after setting the signer, the message
   * must not be changed.
   * 
   * @param signerKey the signer key.
   * @param signerCertificate the signer certificate.
   * @param digestAlgorithm the digest algorithm.
   * @param signatureAlgorithm the signature algorithm.
   * @throws NoSuchAlgorithmException
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm)
  throws NoSuchAlgorithmException {
    signedData.addSigner(signerKey, signerCertificate, digestAlgorithm, signatureAlgorithm,
        (X509Certificate)null, false);
    updateMicAlgParameter();
    modified = true;
  }

  /**
   * Adds a signer to this message. Passed certificate and private key must match.
   * Be aware that the message has to contain the relevant content data prior setting the signer
   * and after setting the signer, the message must not be changed.
   * 
   * @param signerKey the signer key.
   * @param signerCertificate the signer certificate.
   * @param digestAlgorithm the digest algorithm.
   * @param signatureAlgorithm the signature algorithm.
   * @param signingCertificate the identifier of the signing certificate.
   * @param doesIssuerAndSerialNumberSupports flag passed on to the signed data
   * @throws NoSuchAlgorithmException
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, 
      CertificateIdentifier signingCertificate, boolean doesIssuerAndSerialNumberSupports)
      throws NoSuchAlgorithmException {
    signedData.addSigner(signerKey, signerCertificate, digestAlgorithm,
        signatureAlgorithm, signingCertificate, doesIssuerAndSerialNumberSupports);
    updateMicAlgParameter();
    modified = true;
  }

  /**
   * Adds a signer to this message. Passed certificate and private key must match.
   * Be aware that the message has to contain the relevant content data prior setting the signer
   * and after setting the signer, the message must not be changed.
   * 
   * @param signerKey the signer key.
   * @param signerCertificate the signer certificate.
   * @param digestAlgorithm the digest algorithm.
   * @param signatureAlgorithm the signature algorithm.
   * @param signingCertificate the signing certificate.
   * @param useXPkcs5KeyEncryption flag passed on to the signed data
   * @throws NoSuchAlgorithmException
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, 
      X509Certificate signingCertificate, boolean useXPkcs5KeyEncryption)
      throws NoSuchAlgorithmException {
    signedData.addSigner(signerKey, signerCertificate, digestAlgorithm,
        signatureAlgorithm, signingCertificate, useXPkcs5KeyEncryption);
    updateMicAlgParameter();
    modified = true;
  }

  /**
   * Adds a signer to this message with the given digest and signature algorithms.
   * You can also add extraSignedAttributes which are to be stored
   * in the SignedAttributes field.       
   * Be aware that the message has to contain the relevant content data prior setting the signer
   * and after setting the signer, the message must not be changed.
   * 
   * @param signerKey the signer key.
   * @param signerCertificate the signer certificate.  
   * @param digestAlgorithm the digest algorithm.
   * @param signatureAlgorithm the signature algorithm.
   * @param extraSignedAttributes additional attributes for the SignedAttributes field.
   * @throws NoSuchAlgorithmException
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, 
      Attribute[] extraSignedAttributes)
      throws NoSuchAlgorithmException {
    signedData.addSigner(signerKey, signerCertificate, digestAlgorithm,
        signatureAlgorithm, extraSignedAttributes);
    updateMicAlgParameter();
    modified = true;
  }
  
  /**
   * Adds a signer to this message with a signing certificate.
   * Be aware that the message has to contain the relevant content data prior setting the signer
   * and after setting the signer, the message must not be changed.
   *
   * @param signerKey the signer key.
   * @param signerCertificate the signer certificate.
   * @param signingCertificate the signing certificate, may be null.
   * @param useXPkcs5KeyEncryption flag passed on to the signed data; only used if a signing certificate is given
   * @throws NoSuchAlgorithmException
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      X509Certificate signingCertificate, boolean useXPkcs5KeyEncryption)
  throws NoSuchAlgorithmException {
    // The flag is passed on as false whenever no signing certificate is given.
    signedData.addSigner(signerKey, signerCertificate, signingCertificate, signingCertificate != null && useXPkcs5KeyEncryption);
    updateMicAlgParameter();
    modified = true;
  }
  /**
   * Processes the ESSSecurityLabel attributes of the SignerInfos of the SMimeSigned
   * and passes them to the SecurityLabelHandler which has been assigned to this message.
   */
  private void processSecurityLabel() {
    // Without a handler, security labels are not checked at all.
    if (securityLabelHandler != null) {
      // This may parse the content as a side effect, so signer infos from a multipart/signed
      // signature part become visible.
      SignerInfo[] signerInfos = getSignerInfos();
      if (signerInfos.length > 0) {
        ESSSecurityLabel securityLabel;
        try {
          // Every signer info must carry the same label; a mismatch or a decoding error becomes an
          // unchecked SecurityLabelException.
          securityLabel = ESSUtil.getESSSecurityLabel(signerInfos);
        } 
        catch (CodingException ce) {
          throw new SecurityLabelException("Error parsing ESSSecurityLabel attribute: " + ce.toString());
        } 
        catch (ESSException ee) {
          throw new SecurityLabelException("Not all SignerInfos contain the same ESSSecurityLabel attribute as required.");
        }
        securityLabelHandler.processESSSecurityLabel(securityLabel, signerInfos);
      }
    }
  }
  
  /**
   * Specify whether MimeMultiparts being contained in the content of this message will be searched 
   * for S/MIME parts.
   *  
   * @param check true for checking, false otherwise
   */
  public void checkForSMimeParts(boolean check) {
    // Read by setDataHandlerInternal. It only affects content set after this call.
    smimePartCheck = check;
  }

  /**
   * Clears all signer. 
   */
  public void clearAllSigners() {
    try {
      signedData.setSignerInfos(new SignerInfo[0]);
      modified = true;
    }catch (Exception e) {
      throw new SMimeRuntimeException("Error clearing signers: " + e.toString());
    }
  }  

  /**
   * Gets the CRLs of the SignedData. In the case, that the SignedData contains no CRLs,
   * there will be an attempt to parse the contained content in order to get possible contained
   * CRLs. This method never returns null.
   */
  public X509CRL[] getCRLs() {
    X509CRL[] crls = null;
    if (signedData != null) {
      crls = signedData.getCRLs();
    
      // Parsing happens at most once, while contentHandler is still null. In multipart/signed,
      // certificates, CRLs and signer infos sit in the signature part after the content, so they
      // appear only after the content has been consumed.
      if ((crls.length == 0) && (contentHandler == null)) {
        try {
          prepareDataHandler(false); // parse content of SignedData
        } catch (Exception e) {
          if (debug) {
            e.printStackTrace();
          }
        }
        crls = signedData.getCRLs();
      }
    }
    if(crls == null){
      crls = new X509CRL[0];
    }
    return crls;
  }
  
  /**
   * Returns the certificate, which belongs  to the passed CertificateIdentifier.
   */
  public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier) throws CMSException {
    X509Certificate certificate = null;
    if (signedData != null) {
      // Unlike the array getters, this returns null when no matching certificate is found or no
      // signed data exists.
      if ((contentHandler == null) && (signedData.getCertificates().length == 0)) {
        try {
          prepareDataHandler(false); // parse content of SignedData
        } catch (Exception e) {
          if (debug) {
            e.printStackTrace();
          }
        }
      }
      certificate = signedData.getCertificate(certificateIdentifier);
    }
    return certificate;
  }

  /**
   * Gets the certificates of the SignedData. In the case, that the SignedData contains no certificates,
   * there will be an attempt to parse the contained content in order to get possible contained
   * certificates. This method never returns null.
   */
  public Certificate[] getCertificates() {
    Certificate[] certificates = null;
    if (signedData != null) {
      certificates = signedData.getCertificates();
    
      if ((certificates.length == 0) && (contentHandler == null)) {
        try {
          prepareDataHandler(false); // parse content of SignedData
        } catch (Exception e) {
          if (debug) {
            e.printStackTrace();
          }
        }
        certificates = signedData.getCertificates();
      }
    }
    if(certificates == null){
      certificates = new Certificate[0];
    }
    return certificates;
  }
  
  /**
   * Gets the content as object.
   * 
   * @return the content as object or null. 
   */
  public Object getContent() throws IOException, MessagingException {
    Object content = null;

    DataHandler dataHandler = prepareDataHandler(true);
    if (dataHandler != null) {
      content = dataHandler.getContent();
    }
    
    return content;
  }

  /**
   * Gets the content as input stream.
   * 
   * @throws IOException
   * @return the content input stream. 
   */
  public InputStream getContentInputStream() throws IOException {
    InputStream inStream = null;

    // Runs before any content is handed out, so a handler can reject the message by throwing.
    processSecurityLabel();
    
    // has the message contain something to read?
    if (contentHandler == null) {
      // The raw signed-data stream is returned without parsing. For multipart/signed, reading it
      // to its end is what triggers decoding of the signature.
      inStream = signedData.getInputStream();
    }
    else {
      if (mimeMessage == null) {
        // mimeMessage is only assigned by prepareDataHandler and by the opaque branch of
        // setDataHandlerInternal.
        throw new NullPointerException("No content to read!");
      }
      ContentWriterThread thread = null;
      try {
        // Piped streams need a writer on another thread; writing and reading both on the calling
        // thread could block forever once the pipe buffer fills.
        PipedOutputStream pos = new PipedOutputStream();
        inStream = new PipedInputStream(pos);
        thread = new ContentWriterThread(mimeMessage, pos);
        thread.start();
      } finally {
        if (thread != null) {
          // The thread has only just started, so this check sees only failures that have already
          // happened; later write errors are not reported here.
          Throwable t = thread.getException();
          if (t != null) {
            throw new IOException("Error reading content: " + t.toString());
          }
        }
      }
    }
    return inStream;
  }
  
  /**
   * Gets the content as data handler.
   * 
   * @return the data handler holding the content data. 
   */
  public DataHandler getDataHandler() throws MessagingException {
    return prepareDataHandler(true);
  }

  /**
   * Prepares the data handler of the signed data.
   * 
   * @param processSecurityLabel whether the security label shall be processed first
   * @return the content as data handler.
   */
  private DataHandler prepareDataHandler(boolean processSecurityLabel) throws MessagingException {
    if(processSecurityLabel) {
      processSecurityLabel();
    }
    // Parses the content only once; later calls return the cached handler.
    if ((contentHandler == null) && (signedData != null)) {
      InputStream inStream = new BufferedInputStream(signedData.getInputStream());
      // With a temp directory configured, the content is buffered through it before MimeMessage
      // parses it.
      if (SMimeParameters.hasTempDirectory()) {
        try {
          inStream = SMimeUtil.bufferInputStream(inStream);
        } catch (IOException e) {
          throw new MessagingException(e.toString());
        }
      }
      // Parsing the stream consumes the content, which in multipart/signed drives the digest and
      // the signature decode in notifyEOF.
      mimeMessage = new MimeMessage(null, inStream);
      contentHandler = mimeMessage.getDataHandler();
      // The same command map is installed on every data handler this class creates, so content
      // objects are resolved the same way.
      SMimeParameters.setDataHandlerCommandMap(contentHandler);
    }
    return contentHandler;
  }
  
  
  /**
   * Gets the content as input stream.
   * 
   * @return the inputstream containing the signed data
   */
  public InputStream getInputStream() throws IOException, MessagingException {
    InputStream inStream = null;
    
    DataHandler dh = getDataHandler();
    if(dh != null) {
      inStream = dh.getInputStream();
    }
    
    return inStream;
  }

  /**
   * Gets the S/MIME type, either <code>SignedContent.SIGNED_DATA</code> or
   * <code>SignedContent.CERTS_ONLY</code>.
   */
  public String getSMimeType() {
    // Stores the default, so later calls and the certs-only checks all see the same value.
    if (smimeType == null) {
      smimeType = SIGNED_DATA;
    }
    return smimeType;
  }

  /**
   * Gets the SecurityLabelHandler which was set for this object.
   * 
   * @return the SecurityLabelHandler
   */
  public SecurityLabelHandler getSecurityLabelHandler() {
    return securityLabelHandler;
  }

  /**
   * Gets the SignerInfos of the SignedData. In the case, that the SignedData contains no signer infos,
   * there will be an attempt to parse the contained content in order to get possible contained
   * signed data and signers.  This method never returns null. 
   */
  public SignerInfo[] getSignerInfos() {
    SignerInfo[] signerInfos = null;
    if (signedData != null) {
      signerInfos = signedData.getSignerInfos();
    
      // has the message contain something to read?
      if ((signerInfos.length == 0) && (contentHandler == null)) {
        try {
          prepareDataHandler(false); // parse content of SignedData
        } catch (Exception e) {
          if (debug) {
            e.printStackTrace();
          }
        }
        signerInfos = signedData.getSignerInfos();
      }
    }
    if(signerInfos == null) {
      signerInfos = new SignerInfo[0];
    }
    return signerInfos;
  }

  
  /**
   * Part of the EOFListener interface. This is used to read the MIME headers of the
   * next part.
   * 
   * @throws IOException
   */
  public void notifyEOF() throws IOException {
    // when reaching EOF we have to separate here the next MIME body part

    String line = lineInput.readLine();
    // Reads the header lines of the signature part up to the blank line that ends them. Only
    // Content-Transfer-Encoding matters, and 7bit is used when it is absent. The match is a
    // substring search on the lowercased line; for example, "Content-Transfer-Encoding: Base64"
    // selects base64. binary is tested first, so a line containing both words counts as binary.
    String contentTransferEncoding = "7bit";

    while (line.length() > 0) {
      String lowerCase = line.toLowerCase();

      if (lowerCase.indexOf("content-transfer-encoding") != -1) {
        if (lowerCase.indexOf("binary") != -1) {
          contentTransferEncoding = "binary";
        } else if (lowerCase.indexOf("base64") != -1) {
          contentTransferEncoding = "base64";
        } else if (lowerCase.indexOf("8bit") != -1) {
          contentTransferEncoding = "8bit";
        } else if (lowerCase.indexOf("quoted-printable") != -1) {
          contentTransferEncoding = "quoted-printable";
        }
      }
      if (debug) {
        System.out.println(line);
      }
      line = lineInput.readLine();
    }

    try {
      // Everything after the header block, up to the reader's end, is decoded as the signature and
      // merged into the signed data.
      signedData.decode(MimeUtility.decode(lineInput, contentTransferEncoding));
    } catch (CMSException e) {
      throw new IOException("SignedData decoding error: " + e.toString());
    } catch (MessagingException me) {
      throw new IOException("Error in content transfer encoding: " + me.toString());
    }
  }

  /**
   * Sets the blocksize used when writing signed data. 
   */
  public void setBlockSize(int blockSize) {
    // Stored as well as forwarded, because writeTo passes it to the signed data again on every
    // write.
    this.blockSize = blockSize;
    if (signedData != null) {
      signedData.setBlockSize(this.blockSize);
    }
  }

  /**
   * Sets one or more <code>X509CRL</code> objects to this object.
   * Be aware that the message has to
   * contain the relevant content data prior setting the CRLs and after
   * setting the CRLs, the message must not be changed.
   * 
   * @param crlsV an array of <code>X509CRL</code> objects.
   */
  public void setCRLs(X509CRL[] crlsV) {
    // This and setCertificates assume signedData exists, which every constructor ensures.
    signedData.setCRLs(crlsV);
    modified = true;
  }

  /**
   * Sets one or more certificates to this object.
   * Be aware that the message has to
   * contain the relevant content data prior setting the certificates and after
   * setting the certificates, the message must not be changed.
   * 
   * @param certificates an array of certificates.
   */
  public void setCertificates(Certificate[] certificates) {
    signedData.setCertificates(certificates);
    modified = true;
  }

  /**
   * Sets the content of this message. The given content may be any object which can be transformed
   * into data by a corresponding DataContentHandler. Alternatively, the passed object
   * may be an instance of <code>Part</code>, in which case the data handler of the part
   * is reused to transform the content data.
   * 
   * @param object The content object to set.
   * @param mimeType the MIME type of this content. 
   */
  public void setContent(Object object, String mimeType)
      throws MessagingException {
    boolean done = false;
    // A Part is taken over through its own data handler and headers. If that fails for any reason,
    // the code falls back to wrapping the object itself.
    if (object instanceof Part) {
      try {
        Part part = (Part) object;
        DataHandler dH = part.getDataHandler();
        if (dH != null) {
          // The Content-Type is filled in first, so the header enumeration below includes it.
          if (part.getContentType() == null) {
            part.setHeader("Content-Type", mimeType);
          }
          setDataHandlerInternal(dH, true, true, true, ((Part)object).getAllHeaders());
          done = true;
        }
      } catch (Exception e) {
        if (debug) {
          System.out.println("Error setting content data handler: ");
          e.printStackTrace();
        }
      }
    }
    if (!done) {
      if (object instanceof CryptoContent) {
        cryptoContent = (CryptoContent) object;
      }
      else {
        // Cleared so that headers from a previously set CryptoContent are not applied to new
        // content.
        cryptoContent = null;
      }
      setDataHandlerInternal(new DataHandler(object, mimeType), false, true, true, null);
    }
  }    

  /**
   * Sets the content of this message. The given content is set as data handler without
   * any transformation. 
   * 
   * @param multipart The <code>Multipart</code> object to set.
   */
  public void setContent(Multipart multipart) throws MessagingException {
    if (multipart instanceof SignedContent) {
      cryptoContent = (SignedContent) multipart;
    }
    else {
      cryptoContent = null;
    }
    // extractCryptoContent is false because cryptoContent was already decided just above.
    setDataHandlerInternal(new DataHandler(multipart, multipart.getContentType()), false, true, true, null);
  }

  /**
   * Sets the additional content-headers of this message. The headers are added to the
   * stored ones and applied to the content part.
   * 
   * @param contentHeaders
   */
  public void setContentContentHeaders(Header[] contentHeaders) {
    if (extraHeaders == null) {
      extraHeaders = new ContentHeaders();
    }
    // Nothing happens unless the stored header set actually changed. The headers are also kept, so
    // setDataHandlerInternal applies them again to later content.
    if (extraHeaders.addHeaders(contentHeaders)) {
      modified = true;
      InternetHeaders headers = extraHeaders.getHeaders(); 
      if (headers != null) {
        MimePart part = mimeMessage;
        if (!signed) {
          try {
            // Two parts exist only after content has been set; index 0 is the content and index 1
            // the signature.
            if (super.getCount() == 2) {
              part = (MimePart) super.getBodyPart(0);
            }
          } catch (Exception e) {
            if (debug) {
              System.out.println("Cannot set content content headers: ");
              e.printStackTrace();
            }
          }
        }
        try {
          SMimeUtil.applyHeaders(part, headers, true);
        } catch (MessagingException e) {
          throw new SMimeRuntimeException("Error setting header: " + e.toString(), e);
        }
      }
    }
  }
  
  /**
   * Sets the content-transfer-encoding header of the content of this message to the given value.
   */
  public void setContentContentTransferEncoding(String contentTransferEncoding) {
    if (extraHeaders == null) {
      extraHeaders = new ContentHeaders();
    }
    // As with the content headers, only a real change marks the object modified.
    if (extraHeaders.setContentTransferEncoding(contentTransferEncoding)) {
      modified = true;
      MimePart part = mimeMessage;
      if (!signed) {
        try {
          if (super.getCount() == 2) {
            part = (MimePart) super.getBodyPart(0);
          }
        } catch (Exception e) {
          if (debug) {
            System.out.println("Cannot set content content transfer encoding: ");
            e.printStackTrace();
          }
        }
      }
      if (part != null) {
        try {
          part.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
          // Only a MimeMessage needs saveChanges to bring its derived headers up to date; a body
          // part is left as is.
          if (part instanceof MimeMessage) {
            mimeMessage.saveChanges();
          }
        } catch (MessagingException e) {
          throw new SMimeRuntimeException("Error setting header: " + e.toString(), e);
        }
      }
    }
  }

  /**
   * Sets the content data of this message using the given <code>DataHandler</code> object.
   * The <code>DataHandler</code> object is used to access the actual content data.
   *
   * @param dataHandler the data handler holding the content data.
   */
  public void setDataHandler(DataHandler dataHandler) throws MessagingException {
    setDataHandlerInternal(dataHandler, true, true, true, null);
  }

  /**
   * Sets the content data of this message using the given <code>DataHandler</code> object.
   * The <code>DataHandler</code> object is used to access the actual content data.
   *
   * @param dataHandler the data handler holding the content data.
   * @param extractCryptoContent if true, the passed object is searched for a CryptoContent object
   * @param saveChanges saving changes after setting a content.
   * @param applyExtraHeaders apply the stored extra headers
   * @param contentHeaders if != null, these headers are added to the part representing the content
   */
  private void setDataHandlerInternal(DataHandler dataHandler, boolean extractCryptoContent, boolean saveChanges, boolean applyExtraHeaders, Enumeration contentHeaders) throws MessagingException {
    if (dataHandler == null) {
      throw new NullPointerException("Cannot set null content!");
    }

    // Checks and the content type below use the adapted handler, not the one passed in.
    DataHandler dH = SMimeContent.adaptDataHandler(dataHandler);
    SMimeParameters.setDataHandlerCommandMap(dH);
    
    if (smimePartCheck) {
      String contentType = dH.getContentType();

      // multipart/signed is exempt, because a nested signed part is written as it is.
      if (contentType.startsWith("multipart") && !contentType.startsWith("multipart/signed")) {
        // contained multiparts must be SMimeMultipart instances
        Object object = null;
        try {
          object = dH.getContent();
          // Any other nested multipart must be an SMimeMultipart; a plain MimeMultipart is
          // rejected with an unchecked exception.
          if (!(object instanceof SMimeMultipart)) {
            throw new SMimeRuntimeException(
                "Please use SMimeMultipart instead of MimeMultipart!");
          }
        } catch (IOException ie) {
          throw new SMimeRuntimeException("Error accessing content: " + ie.toString());
        } finally {
          // getContent may return a stream that was opened just for this check, so it is closed
          // again.
          if (object != null && object instanceof InputStream) {
            try {
              ((InputStream) object).close();
            } catch (IOException e) {
              ;
            }
          }
        }
      }
    }

    contentHandler = dH;
    if (extractCryptoContent) {
      cryptoContent = SMimeParameters.getCryptoContent(dH);
    }
    modified = true;
    
    if (signed) {
      // The smime-type parameter is added to the content type only once, when no type was set
      // before.
      if (smimeType == null) {
        smimeType = SIGNED_DATA;
        ContentType type = new ContentType(contentType);
        type.setParameter("smime-type", smimeType);
        contentType = type.toString();
      }

      boolean isMessage = false;
      if (contentHandler.getContentType().startsWith("message")) {
        Object object = null;
        try {
          object = contentHandler.getContent();
          if (object instanceof MimeMessage) {
            mimeMessage = (MimeMessage) object;
            isMessage = true;
          }
        } catch (IOException e) {
          throw new MessagingException(e.getMessage());
        } finally {
          if (object != null && object instanceof InputStream) {
            try {
              ((InputStream) object).close();
            } catch (IOException e) {
              ;
            }
          }
        }
      }
      if (!isMessage) {
        mimeMessage = new MimeMessage((Session) null);
        mimeMessage.setDataHandler(contentHandler);
      }

      // Header order matters: passed headers first, then stored extra headers, then the
      // CryptoContent headers. setHeader replaces values, so the later source wins for the same
      // name.
      if (contentHeaders != null) {
        while (contentHeaders.hasMoreElements()) {
          Header header = (Header) contentHeaders.nextElement();
          mimeMessage.setHeader(header.getName(), header.getValue());
        }
      }

      if (extraHeaders != null && applyExtraHeaders) {
        SMimeUtil.applyHeaders(mimeMessage, extraHeaders.getHeaders(), false);
      }

      if (cryptoContent != null) {
        cryptoContent.setHeaders(mimeMessage);
      }
      
      // saveChanges recomputes the derived headers, but in JavaMail it also adds Message-ID and
      // MIME-Version.
      if (saveChanges) {
        mimeMessage.saveChanges();
      }
      
      // A wrapper is body content, not a real message, so the two message-level headers added by
      // saveChanges are removed again.
      if (!isMessage) {
        mimeMessage.removeHeader("Message-ID");
        mimeMessage.removeHeader("Mime-Version");
      }
    }
    else {
      // signature part
      MimeBodyPart mp = new MimeBodyPart();
      // The signature part carries signedData as its data object, so the signature is encoded when
      // the part itself is written.
      ContentType type = new ContentType(SMimeParameters.signatureType);
      type.setParameter("name", "smime.p7s");
      DataHandler dataHandler2 = new DataHandler(signedData, type.toString());
      SMimeParameters.setDataHandlerCommandMap(dataHandler2);
      mp.setDataHandler(dataHandler2);
      mp.setDisposition("attachment");
      mp.setFileName("smime.p7s");

      // setting the transfer encoding
      mp.setHeader("Content-Transfer-Encoding", "base64");

      // Requires signedData to be a JMailSMimeSigned. The content part uses the canonicalizer set
      // for this object, which may be null.
      SMimeBodyPart smp = new SMimeBodyPart(contentHandler, (JMailSMimeSigned) signedData);
      smp.setCanonicalizer(canonicalizer);

      // apply the passed content headers
      if (contentHeaders != null) {
        while (contentHeaders.hasMoreElements()) {
          Header header = (Header) contentHeaders.nextElement();
          smp.setHeader(header.getName(), header.getValue());
        }
      }

      if (extraHeaders != null && applyExtraHeaders) {
        SMimeUtil.applyHeaders(smp, extraHeaders.getHeaders(), false);
      }

      if (cryptoContent != null) {
        cryptoContent.setHeaders(smp);
      }

      ((JMailSMimeSigned) signedData).setBodyPart(smp);

      // add parts to multipart
      super.addBodyPart(smp, 0);
      // The content goes in at index 0 and the signature at index 1; setContentContentHeaders
      // relies on this order.
      super.addBodyPart(mp, 1);

      // Calls the superclass directly, because this class's own updateHeaders does nothing.
      super.updateHeaders();
    }
  }

  /**
   * Sets the Content-Disposition and Content-Transfer-Encoding
   * headers of the given part appropriately.
   *
   * @param part the Part object.
   */
  public void setHeaders(Part part) {
    try {
      // Only the opaque form sets disposition, file name and base64 encoding on the enclosing
      // part; multipart/signed leaves it unchanged.
      if (signed) {
        part.setDisposition("attachment");
        if (CERTS_ONLY.equals(smimeType)) {
          part.setFileName("smime.p7c");
        }
        else {
          part.setFileName("smime.p7m");
        }
        part.setHeader("Content-Transfer-Encoding", "base64");
      }
    } catch (MessagingException e) {
      throw new InternalErrorException(e);
    }
  }

  /**
   * Sets the line buffer size used for input streams that will be created subsequently
   * when reading multipart/signed messages. Values not greater than 0 reset it to 8192.
   */
  public static void setLineBufferSize(int lineBufferSize) {
    // For example, 0 or -5 restores 8192, while 4096 is kept.
    SignedContent.lineBufferSize = (lineBufferSize > 0 ?
      lineBufferSize : 8192);
  }

  /**
   * Sets the SecurityLabelHandler to be called on {@link #getContent getContent()} or
   * {@link #getContentInputStream getContentInputStream()} to process the ESSSecurityLabel data 
   * contained in the SignerInfo objects of this message.
   * 
   * @param handler the SecurityLabelHandler.
   */
  public void setSecurityLabelHandler(SecurityLabelHandler handler) {
    securityLabelHandler = handler;
  }

  /**
   * Sets the content of this object to the given text string.
   * 
   * @param text the content data.
   */
  public void setText(String text) throws MessagingException {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Update the MIC algorithm parameter of the content type header field for 
   * multipart/signed messages.
   */
  private void updateMicAlgParameter() {
    // micalg exists only on multipart/signed; the opaque form has no such parameter.
    if (!signed) {
      try {
        AlgorithmID[] digestAlgorithms = signedData.getDigestAlgorithms();
        // Exactly one SHA-1 digest already matches the default "sha1", so the header is left
        // alone. Otherwise the names are joined lowercase with commas; for example, names "SHA256"
        // and "SHA1" give "sha256,sha1".
        if ((digestAlgorithms != null) && !((digestAlgorithms.length == 1) && digestAlgorithms[0].equals(AlgorithmID.sha1))) {
          StringBuffer s = new StringBuffer();
          String name;
          for (int i = 0; i < digestAlgorithms.length; i++) {
            if (i > 0) {
              s.append(",");
            }
            name = null;
            try {
              name = digestAlgorithms[i].getImplementationName();
            }catch(NoSuchAlgorithmException nsae) {
              // Falls back to the OID name when no implementation is registered, so the list keeps
              // one entry per algorithm.
              name = digestAlgorithms[i].getAlgorithm().getName();
            }
            if (name != null) {
              s.append(name.toLowerCase());
            }
          }
          ContentType type = new ContentType(contentType);
          type.setParameter("micalg", s.toString());
          contentType = type.toString();
        }
      } catch (ParseException e) {
        throw new InternalErrorException(e);
      }
    }
  }
  
  /**
   * Does nothing; the headers of this object are not updated automatically.
   */
  protected void updateHeaders() {
    // not implemented
  }

  /**
   * Verifies the signature of the first signer.
   * 
   * @throws CMSSignatureException if the signature could not be verified correctly.
   */
  public X509Certificate verify() throws CMSSignatureException {
    return verify(0);
  }

  /**
   * Verifies the signature with the specified signer index. The index refers to array returned by
   * the <code>getSignerInfos</code> method.
   * 
   * @param signerIndex the signer's index.
   * @throws CMSSignatureException if the signature could not be verified correctly.
   */
  public X509Certificate verify(int signerIndex) throws CMSSignatureException {
    // Certs-only messages carry no signer to check.
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }

    // The content is parsed first, because signer infos and, for multipart/signed, the content
    // digest exist only after the content has been read. A parse error is fatal only when no
    // signer info is known.
    if ((contentHandler == null)) {
      try {
        prepareDataHandler(false); // parse content of SignedData
      } catch (Exception e) {
        if (debug) {
          e.printStackTrace();
        }
        if(signedData.getSignerInfos().length == 0) {
          throw new CMSSignatureException(e);
        }
      }
    }
    
    return signedData.verify(signerIndex);
  }
  
  /**
   * Verifies the signature of the signer belonging to the given certificate.
   * 
   * @param certificate the certificate of the signer to verify.
   * @return the <code>SignerInfo</code> object which belongs to the given certificate.
   */
  public SignerInfo verify(X509Certificate certificate) throws CMSSignatureException {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData parsed!");
    }

    // Here a parse failure is only printed in debug mode; the outcome is left to
    // signedData.verify.
    if ((contentHandler == null)) {
      try {
        prepareDataHandler(false); // parse content of SignedData
      } catch (Exception e) {
        if (debug) {
          e.printStackTrace();
        }
      }
    }
    
    return signedData.verify(certificate);
  }
  
  /**
   * Verifies the signature of the first signer with the given verification key. 
   * 
   * @param verificationKey the verification key.
   * 
   * @throws CMSSignatureException if the signature could not be verified correctly.
   */
  public void verify(PublicKey verificationKey) throws CMSSignatureException {
    verify(verificationKey, 0);
  }
  
  /**
   * Verifies the signature with the given index and the given verification key. 
   * The index refers to array returned by the <code>getSignerInfos</code> method.
   * 
   * @param verificationKey the verification key.
   * @param signerIndex the index of the signer to verify.
   * @throws CMSSignatureException if the signature could not be verified correctly.
   */
  public void verify(PublicKey verificationKey, int signerIndex)
      throws CMSSignatureException {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }

    if ((contentHandler == null)) {
      try {
        prepareDataHandler(false); // parse content of SignedData
      } catch (Exception e) {
        if (debug) {
          e.printStackTrace();
        }
        if(signedData.getSignerInfos().length == 0) {
          throw new CMSSignatureException(e);
        }        
      }
    }
    signedData.verify(verificationKey, signerIndex);
  }
  

  /**
   * Writes the body of this object to the specified output stream.
   * 
   * @param out the output stream to write to.
   * @throws IOException if the object could not be written to the stream correctly.
   */
  public void writeTo(OutputStream out) throws IOException, MessagingException {
    
    if (modified) {
      // Once modified, the original source is dropped for good, and every later write re-encodes.
      ds = null;
    }
    
    // An unchanged parsed message is copied byte for byte, so the received signature and encoding
    // stay exactly as they were.
    if (ds != null) {
      InputStream in = ds.getInputStream();
      if (in != null) {
        try {
          byte[] buffer = new byte[8192];
          Utils.copyStream(in, out, buffer);
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (IOException e) {
              ;
            }
          }
        }
        return;
      }
    }

    if (signed) {

      InputStream inStream = null;
      ContentWriterThread thread = null;
      
      if (CERTS_ONLY.equals(smimeType)) {
        // A certs-only message needs at least one certificate or CRL to be worth writing.
        if (((signedData.getCertificates() == null) || (signedData.getCertificates().length == 0)) 
            && ((signedData.getCRLs() == null) || (signedData.getCRLs().length == 0))) {
          throw new IOException("Cannot create certs-only message. No certificates or crls are set!");
        }
      }
      else {
        if ((contentHandler == null) || (mimeMessage == null)) {
          throw new NullPointerException("Cannot send message! No content data available!");
        }
        
        //signer set?
        if(signedData == null) {
          throw new NullPointerException("Cannot sign message! Missing signer information!");
        }
        
        // add the content data to the smimeObject
        PipedOutputStream pos = new PipedOutputStream();
        // The content is produced on a second thread, because signedData reads the pipe on this
        // thread while writing.
        inStream = new PipedInputStream(pos);
        thread = new ContentWriterThread(mimeMessage, pos);
        thread.start();

        // clear signature to trigger re-signing
        signedData.clearSignatures(false, true);        
        
        // The signed data digests the content as it streams it out; the pipe is read exactly once
        // per write.
        signedData.setInputStream(inStream);
      }
      
      // Cleared before writing, so a failed write still counts as unmodified.
      modified = false;
      try {
        signedData.writeTo(out, blockSize);
      } catch (Exception e) {
        throw new MessagingException(e.toString());
      }
      finally {
        if (inStream != null) {
          // Closing the reading end stops the writer thread if the signing side quit early.
          inStream.close();
        }
  
        if (thread!= null) {
          Throwable t = thread.getException();
          // An exception thrown here in the finally block replaces any exception from the write
          // itself.
          if (t != null) {
            throw new MessagingException(t.toString());
          }
        }
      }
    }
    else {
    	if (signedData != null) {
    		// The block size is applied again before each write, because the signature part
    		// encodes signedData while the parts are written.
    		signedData.setBlockSize(blockSize);	
    	}
      modified = false;
      super.writeTo(out);
    }
  }
  
}
