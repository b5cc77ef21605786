/*
 * Validates arguments and the list of encryption receivers, then hands each encryption or
 * decryption request to a new EncryptionProcessor that builds or parses the XML, does the
 * cryptographic work and produces the result. Every encryption method runs checkReceivers before
 * creating a processor. The binary encryption overloads differ only in the data source that
 * createDataSource builds from an optional URI and an optional cipher output stream. Decryption
 * methods pass a base directory URI, the working directory unless baseDir is given. No state is
 * kept between calls: each public method creates its own processor, so instances can be shared
 * freely.
 */
package pl.pelritec.procertum.encryption;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.enc.EncryptedData;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.SignableFileDataSource;
import pl.pelritec.procertum.util.OutputStreamDataSource;
import pl.pelritec.procertum.util.SignableDataSource;
import pl.pelritec.procertum.util.UrlDocumentReference;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.internet.UriUtils;

/**
 * Implementacja {@link XmlEncryptor}
 */
class DefaultEncryptionService implements XmlEncryptor {

    /**
     * Used only for debug tracing inside createDataSource; the public methods log nothing
     * themselves.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultEncryptionService.class);

    /**
     * Builds the source that receives or locates detached cipher data. With no stream, the URI
     * alone decides: a scheme-less URI or a "file" URI becomes a local file source, a protocol
     * supported by UrlDocumentReference becomes a URL source, and anything else yields null. With
     * a stream, the bytes go to that stream and the URI only sets the reference string. A null
     * result reaches encryptBinaryStream exactly as the null passed by the first encryptBinary
     * overload.
     */
    private SignableDataSource createDataSource(URI uri, OutputStream cipherDataStream) throws MalformedURLException {

        if (null != uri) {
            LOG.debug ("Rozpocz\u0119cie tworzenia \u017ar\u00f3d\u0142a danych dla URI: " + uri.toString() + " escaped: " + uri.toASCIIString());
        } else {
            LOG.debug ("Rozpocz\u0119cie tworzenia \u017ar\u00f3d\u0142a danych bez podanej lokalizacji");
        }

        if (null == cipherDataStream) {
            LOG.debug ("Nie podano strumienia na dane. Tworzymy \u017ar\u00f3d\u0142o danych z lokalizacji");
            if (null != uri)	{
                // A URI with no scheme, such as "out/cipher.bin", is read as a path on the local
                // file system through UriUtils.getFullPath.
                if (null == uri.getScheme()) {
                    LOG.debug ("URI lokalizuje plik w lokalnym systemie plik\u00f3w.");
                    return new SignableFileDataSource(new File(UriUtils.getFullPath(uri)), UriUtils.getRawFileName(uri));
                }
                if (UrlDocumentReference.supportsProtocol(uri)) {
                    LOG.debug ("\u017br\u00f3d\u0142o danych lokalizuje plik zdalny");
                    // toASCIIString percent-escapes non-ASCII characters, so the URL constructor
                    // sees only ASCII, and the same escaped text is kept as the reference. A
                    // malformed URL surfaces to the caller as MalformedURLException.
                    return new UrlDocumentReference(new URL(uri.toASCIIString()), uri.toASCIIString());
                } else {						
                    LOG.debug ("Protok\u00f3\u0142 podanego URI (" + uri.getScheme() + ") jest nie obs\u0142ugiwany przez URLReferenceDataSource.");
                    // The scheme is non-null here because the null case returned above, so equals
                    // cannot fail on null.
                    if (uri.getScheme().equals("file")) {
                        LOG.debug ("Protoku\u0142 URI to file (u\u017cywamy FileReferenceDataSource)");
                        return new SignableFileDataSource(new File(UriUtils.getFullPath(uri)), UriUtils.getRawFileName(uri));
                    }
                }
                // Reached for any scheme that is neither supported by UrlDocumentReference nor
                // "file"; callers receive null rather than an exception.
                LOG.debug ("Protoku\u0142 URI nie jest obs\u0142ugiwany");
                return null;
            } else {					
                LOG.debug ("Nie okre\u015blona lokalizacja");
                return null;
            }
        }
        
        LOG.debug ("Tworzymy \u017ar\u00f3d\u0142o danych ze strumienia");

        if (null == uri) {
        	LOG.debug ("Nie podana lokalizacja pliku");
        	// Without a URI, the stream source gets the fixed reference name "DetachedReference",
        	// which is what the two-stream encryptBinary overload always produces.
        	return new OutputStreamDataSource (cipherDataStream, "DetachedReference");
        }

        LOG.debug ("Podana lokalizacja pliku");
        String refUri = null;

        // For a protocol UrlDocumentReference supports, the whole escaped URI is the reference;
        // for any other URI only the raw file name from UriUtils is kept, so the reference holds
        // no directory part.
        if (UrlDocumentReference.supportsProtocol(uri)) {
            LOG.debug ("Pole ReferenceURI \u017ar\u00f3d\u0142a danych zawiera kompletne URI");
            refUri = uri.toASCIIString();

        }
        else 
        {
            LOG.debug ("Pole ReferenceURI \u017ar\u00f3d\u0142a danych zawiera nazw\u0119 pliku");
            refUri = UriUtils.getRawFileName(uri);
        }
        return new OutputStreamDataSource (cipherDataStream, refUri);
    }

    // Receivers are either certificates and public keys, or exactly one symmetric key.
    private void checkReceivers(List<? extends Object> encryptedDataReceiversIds) throws CodedException {
        // Records that a symmetric key has been seen, so the certificate and public-key branches
        // can reject anything after it.
        boolean symmetricKeyPresent = false;
        // An empty list is rejected here; a null list never reaches this method because every
        // caller checks for null first.
        if (0 == encryptedDataReceiversIds.size()) {
            throw new IllegalArgumentException("Encrypted data receiver identifier list is empty.");
        }
        Iterator<? extends Object> it = encryptedDataReceiversIds.iterator();
        while (it.hasNext()) {
            Object id = (Object) it.next();
            if (id instanceof X509Certificate) {
                // certificate
                if (symmetricKeyPresent) {
                    throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
                }
                try {
                    // A certificate is accepted only if CertificateValidator reports it usable for
                    // key encipherment; otherwise the error carries its subject and serial number.
                    // A CertificateException from the check is wrapped as EXTERNAL_EXCEPTION with
                    // its message.
                    if (!CertificateValidator.isForKeyEncipherment((X509Certificate) id)) {
                        throw new CodedException (ErrorCode.CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT,CertificateStrings.getSubjectAndSerialNumberString((X509Certificate) id));
                    }
                } catch (CertificateException ce) {
                    throw new CodedException (ce, ErrorCode.EXTERNAL_EXCEPTION, ce.getMessage());
                }
            } else if (id instanceof PublicKey) {
                // public key
                if (symmetricKeyPresent) {
                    throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
                }
            } else if (id instanceof PrivateKey) {
                // PrivateKey is tested before the generic Key branch because a private key is also
                // a Key and would otherwise be taken as a symmetric key.
                throw new IllegalArgumentException("Illegal type of encrypted data receiver identifier:" + id.getClass().getName());
            } else if (id instanceof Key) {
                // symmetric key
                if (symmetricKeyPresent) {
                    throw new IllegalArgumentException("Can not specify more than one symmetric key.");
                }
                // A symmetric key is valid only as the sole receiver. For example, [certificate,
                // secretKey] and [secretKey, publicKey] both have size 2 and fail here when the
                // key is reached, whatever its position.
                if (encryptedDataReceiversIds.size() > 1) {
                    throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
                }
                symmetricKeyPresent = true;
            } else {
                // Any other element type, for example a String, is rejected with its class name in
                // the message.
                throw new IllegalArgumentException("Illegal type of encrypted data receiver identifier:" + id.getClass().getName());
            }
        }        
    }

    @Override
    public void encryptBinary(InputStream dataToEncrypt,
            List<? extends Object> encryptedDataReceiversIds,
            OutputStream out) throws CodedException {
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException("Parameter dataToEncrypt is null");
        }
        if (null == encryptedDataReceiversIds) {
            throw new IllegalArgumentException("Parameter identifiers is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        // Receivers are checked before the processor is created, so an invalid list fails before
        // any input is read.
        checkReceivers(encryptedDataReceiversIds);
        EncryptionProcessor ep = new EncryptionProcessor();
        // A null data source leaves the placement of the cipher data to EncryptionProcessor.
        ep.encryptBinaryStream(dataToEncrypt, encryptedDataReceiversIds, null);
        ep.writeDocument(out);
    }

    @Override
    public void encryptBinary(InputStream dataToEncrypt,
            List<? extends Object> encryptedDataReceiversIds,
            OutputStream cipherDataOutputStream,
            OutputStream out) throws MalformedURLException, CodedException {
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException("Parameter dataToEncrypt is null");
        }
        if (null == encryptedDataReceiversIds) {
            throw new IllegalArgumentException("Parameter identifiers is null");
        }
        if (null == cipherDataOutputStream) {
            throw new IllegalArgumentException("Parameter cipherDestination is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        checkReceivers(encryptedDataReceiversIds);
        EncryptionProcessor ep = new EncryptionProcessor();
        // With a null URI and a non-null stream, createDataSource always returns an
        // OutputStreamDataSource named "DetachedReference", never null.
        ep.encryptBinaryStream(dataToEncrypt, encryptedDataReceiversIds, createDataSource(null, cipherDataOutputStream));
        ep.writeDocument(out);
    }

    @Override
    public void encryptBinary(InputStream dataToEncrypt,
            List<? extends Object> encryptedDataReceiversIds, URI cipherFileURI,
            OutputStream out) throws MalformedURLException, CodedException {
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException("Parameter dataToEncrypt is null");
        }
        if (null == encryptedDataReceiversIds) {
            throw new IllegalArgumentException("Parameter identifiers is null");
        }
        if (null == cipherFileURI) {
            throw new IllegalArgumentException("Parameter cipherFileURI is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        checkReceivers(encryptedDataReceiversIds);
        EncryptionProcessor ep = new EncryptionProcessor();
        // With only a URI, createDataSource may return null for an unsupported scheme such as
        // "ftp" when UrlDocumentReference does not support it. encryptBinaryStream then receives
        // null just as in the first overload, and no error is raised.
        ep.encryptBinaryStream(dataToEncrypt, encryptedDataReceiversIds, createDataSource(cipherFileURI, null));
        ep.writeDocument(out);
    }

    @Override
    public void encryptBinary(InputStream dataToEncrypt,
            List<? extends Object> encryptedDataReceiversIds, URI cipherFileURI,
            OutputStream cipherDataOutputStream, OutputStream out)
                    throws MalformedURLException, CodedException {
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException("Parameter dataToEncrypt is null");
        }
        if (null == encryptedDataReceiversIds) {
            throw new IllegalArgumentException("Parameter identifiers is null");
        }
        if (null == cipherFileURI) {
            throw new IllegalArgumentException("Parameter cipherFileURI is null");
        }
        if (null == cipherDataOutputStream) {
            throw new IllegalArgumentException("Parameter cipherDestination is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        checkReceivers(encryptedDataReceiversIds);
        EncryptionProcessor ep = new EncryptionProcessor();
        // The cipher bytes are written to cipherDataOutputStream, while the URI only supplies the
        // reference text stored in the XML.
        ep.encryptBinaryStream(dataToEncrypt, encryptedDataReceiversIds, createDataSource(cipherFileURI, cipherDataOutputStream));
        ep.writeDocument(out);
    }

    @Override
    public void encryptXML (InputStream dataToEncrypt,
            List<? extends Object> encryptedDataReceiversIds,
            OutputStream out) throws CodedException {
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException("Parameter dataToEncrypt is null");
        }
        if (null == encryptedDataReceiversIds) {
            throw new IllegalArgumentException("Parameter identifiers is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        checkReceivers(encryptedDataReceiversIds);
        // The stream constructor parses the input as an XML document; encryptDocument then
        // encrypts it for every receiver in the list.
        EncryptionProcessor ep = new EncryptionProcessor(dataToEncrypt);
        ep.encryptDocument(encryptedDataReceiversIds);
        ep.writeDocument(out);
    }

    @Override
    public void encryptXML (InputStream dataToEncrypt,
            String elementsToEncrypt,
            List<? extends Object> encryptedDataReceiversIds,
            OutputStream out) throws CodedException {
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException("Parameter dataToEncrypt is null");
        }
        if (null == elementsToEncrypt) {
            throw new IllegalArgumentException("Parameter elementsToEncrypt is null");
        }
        if (null == encryptedDataReceiversIds) {
            throw new IllegalArgumentException("Parameter identifiers is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        checkReceivers(encryptedDataReceiversIds);
        EncryptionProcessor ep = new EncryptionProcessor(dataToEncrypt);
        // elementsToEncrypt is passed unchanged to encryptByXPath to select which elements to
        // encrypt; it is only checked for null, not parsed here.
        ep.encryptByXPath(elementsToEncrypt, encryptedDataReceiversIds);
        ep.writeDocument(out);
    }

    @Override
    public void decryptXML (InputStream encryptedData,
            Key key,
            OutputStream out) throws CodedException {
        if (null == encryptedData) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        if (null == key) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedData);
        // File(".").toURI() gives the working directory as a URI string; for an existing directory
        // File appends a trailing slash, for example "file:/srv/app/./". It is passed as the base
        // location for decryption.
        ep.decryptDocument(key, new File(".").toURI().toString());
        ep.writeDocument(out);
    }

    @Override
    public void decryptXML (InputStream encryptedData,
            String elementId,
            Key key,
            OutputStream out) throws CodedException {
        if (null == encryptedData) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        if (null == elementId) {
            throw new IllegalArgumentException("Parameter id is null");
        }
        if (null == key) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedData);
        // Only the element with the given id is decrypted, using the same working-directory base
        // as whole-document decryption.
        ep.decryptElementById(key, elementId, new File(".").toURI().toString());
        ep.writeDocument(out);
    }

    @Override
    public void decryptBinary(InputStream encryptedDataXML,
            Key key,
            OutputStream out) throws CodedException {
        if (null == encryptedDataXML) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        if (null == key) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedDataXML);
        // The cast selects the overload taking an InputStream; null means no separate cipher
        // stream is supplied.
        InputStream decrypted = ep.decryptBinaryDocument(key, (InputStream)null, new File(".").toURI().toString());
        // The decrypted stream is copied to out and left open along with out; an IOException is
        // wrapped as EXTERNAL_EXCEPTION with the exception class name as its message.
        try { IOUtils.copy(decrypted, out); } catch (java.io.IOException ex) { throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName()); }
    }

    @Override
    public void decryptBinary(InputStream encryptedDataXML,
            String baseDir,
            Key key,
            OutputStream out) throws CodedException {
        if (null == encryptedDataXML) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        if (null == baseDir) {
            throw new IllegalArgumentException("Parameter baseDir is null");
        }
        if (null == key) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedDataXML);
        // A relative baseDir is resolved by File against the working directory, so "data" running
        // from "/srv/app" becomes a URI under "file:/srv/app/data".
        InputStream decrypted = ep.decryptBinaryDocument(key, (InputStream)null, new File(baseDir).toURI().toString());
        try { IOUtils.copy(decrypted, out); } catch (java.io.IOException ex) { throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName()); }
    }

    @Override
    public void decryptBinary(InputStream encryptedDataXML,
            InputStream cipherDataInputStream,
            Key key,
            OutputStream out) throws CodedException {
        if (null == encryptedDataXML) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        if (null == cipherDataInputStream) {
            throw new IllegalArgumentException("Parameter cipherData is null");
        }
        if (null == key) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        if (null == out) {
            throw new IllegalArgumentException("Parameter destination is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedDataXML);
        // The detached cipher data is read from cipherDataInputStream rather than located through
        // the XML's references.
        InputStream decrypted = ep.decryptBinaryDocument(key, cipherDataInputStream, new File(".").toURI().toString());
        try { IOUtils.copy(decrypted, out); } catch (java.io.IOException ex) { throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName()); }
    }

    @Override
    public List<InputStream> getDecryptedData(InputStream encryptedData, Key key) throws CodedException {
        if (null == encryptedData) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        if (null == key) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedData);
        // The returned streams come straight from the processor, and this method neither closes
        // nor copies them, so closing them is left to the caller.
        return ep.decryptAllToStreams(key, new File(".").toURI().toString());
    }

    @Override
    public InputStream getDecryptedData(InputStream encryptedData,
            String elementId,
            Key key) throws CodedException {
        if (null == encryptedData) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        if (null == elementId) {
            throw new IllegalArgumentException("Parameter id is null");
        }
        if (null == key) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedData);
        // Unlike the other decrypt methods, no base directory is passed here, only the key and
        // element id.
        return ep.decryptElementToStream(key, elementId);
    }
    
    @Override
    public List<String> getEncryptedDataElementIds(InputStream encryptedData) throws CodedException {
        if (null == encryptedData) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedData);
        // Only reads the document to list the ids of its encrypted elements; no key is needed and
        // nothing is decrypted.
        return ep.listElementIds();
    }
    
    @Override
    public List<EncryptedDataInfo> getEncryptedDataElements(InputStream encryptedData) throws CloneNotSupportedException, CodedException {
        if (null == encryptedData) {
            throw new IllegalArgumentException("Parameter encryptedData is null");
        }
        EncryptionProcessor ep = new EncryptionProcessor(encryptedData);
        List<EncryptedDataInfo> l = new ArrayList<EncryptedDataInfo>();
        // Each EncryptedData is wrapped in an EncryptedDataImpl in the order listEncryptedData
        // returns; a document without encrypted elements gives an empty list.
        for (EncryptedData ed : ep.listEncryptedData()) {
            l.add(new EncryptedDataImpl(ed));
        }
        return l;
    }

}
