/*
 * Builds and opens CMS EnvelopedData envelopes through the IAIK CMS library, behind a lazily
 * created singleton. encrypt encrypts the data with triple-DES CBC and adds one RSA key-transport
 * recipient per certificate. It also copies those certificates into OriginatorInfo, and for
 * EXPLICIT envelopes it sends the ciphertext to a separate stream and writes the envelope without
 * content. Both decrypt methods parse the envelope and recover the content-encryption key for one
 * recipient. They then stream the plaintext into the caller's output, taking the ciphertext from
 * the envelope when it has content and from the extra stream otherwise. Library and certificate
 * failures reach callers wrapped in CmsException.
 */
package pl.pelritec.procertum.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.EnvelopedData;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.IaikProvider;
import iaik.cms.InputStreamCipherEngine;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.OriginatorInfo;
import iaik.cms.OriginatorPublicKey;
import iaik.cms.RecipientInfo;
import iaik.smime.ess.utils.ESSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;

/*! Singleton z metodami zwiazanymi z obsluga kopert CMS pod postacia EnvelopedData.
 * */
public class CmsEnvelopeCipher {

    //~---------------------------------------------------------------------
    //~	Fields
    //~---------------------------------------------------------------------

    private static CmsEnvelopeCipher instance = null;
    private static final Logger LOG = LoggerFactory.getLogger(CmsEnvelopeCipher.class);

    //~---------------------------------------------------------------------
    //~	Constructors
    //~---------------------------------------------------------------------

    public static synchronized CmsEnvelopeCipher getInstance() {
        // Lazy creation is guarded by the synchronized method, so concurrent first calls still get
        // a single instance.
        if (instance == null) {
            instance = new CmsEnvelopeCipher();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to get an object; the class has no instance
     * fields, so one shared instance can serve every caller.
     */
    private CmsEnvelopeCipher() {
        super();
    }

    //~---------------------------------------------------------------------
    //~	Methods
    //~---------------------------------------------------------------------

    /*! Metoda odszyfrowuje */
    public void decrypt(InputStream envelopedData, InputStream encryptedData, Key privateKey, OutputStream os) throws IOException, CmsException {

        /* parsowanie strumienia w celu utworzenia reprezentacji struktur EnvelopeData i EncryptedContentInfo */
        iaik.cms.IaikProvider provider = null;

        LOG.info("Rozpocz\u0119cie deszyfrowania z u\u017cyciem klucza prywatnego");

        try {
            LOG.debug("Parsowanie przekazanego strumienia w celu utworzenia reprezentacji struktur EnvelopedData i EncryptedContentInfo");
            // The envelope is parsed from the caller's stream, which is not closed here.
            iaik.cms.EnvelopedDataStream envelopedDataStream = new iaik.cms.EnvelopedData(envelopedData);
            iaik.cms.EncryptedContentInfoStream encryptedContentInfo = envelopedDataStream.getEncryptedContentInfo();

            LOG.debug("Wydobycie ze struktury EnvelopedData odszyfrowanego tajnego klucza dla odbiorcy identyfikowanego podanym kluczem prywatnym");
            // Returns null when no recipient matches the key. A decryption failure on a recipient
            // whose certificate did match propagates as an exception instead.
            Key secretKey = findDecryptionKey(privateKey, envelopedDataStream);

            // A missing recipient is thrown as CMSException so the catch blocks below turn it into
            // the same CmsException as the library's own failures.
            if (null == secretKey) {
                LOG.debug("Nie znaleziono odbiorcy identyfikowanego przekazanym kluczem");
                throw new CMSException("W kopercie nie znaleziono odbiorcy");
            } //if
            else {
                LOG.debug("Znaleziono odbiorc\u0119 identyfikowanego podanym kluczem");
            }//else


            /* znaleziono wlasciwy klucz odszyfruj dane */
            InputStream cipherStream;
            // With embedded content (IMPLICIT) the encryptedData argument is never read and may be
            // null. Otherwise it must supply the detached ciphertext that encrypt writes to its
            // separate stream.
            if (encryptedContentInfo.hasContent()) {
                LOG.debug("EncryptedContentInfo zawiera zaszyfrowane dane");
                LOG.debug("Dane zaszyfrowane pobieramy z elementu EncryptedContentInfo");
                cipherStream = encryptedContentInfo.getInputStream();
            } //if
            else {
                /* niezawiera danych zaszyfrowanych - dane sa pobierane ze strumienia wejsciowego*/
                LOG.debug("EncryptedContentInfo niezawiera zaszyfrowanych danych");
                LOG.debug("Dane zaszyfrowane pobieramy z przekazanego strumienia");
                cipherStream = encryptedData;
            } //else

            /* deszyfruj dane */
            LOG.debug("Deszyfrowanie danych");
            provider = new iaik.cms.IaikProvider();
            // Algorithm and parameters are read from the envelope, so decryption follows whatever
            // content algorithm the sender chose, not only the triple-DES that encrypt uses.
            AlgorithmID algorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
            AlgorithmParameters parameters = provider.getAlgorithmParameters(algorithm);
            InputStreamCipherEngine engine = provider.getInputStreamCipherEngine(algorithm, Cipher.DECRYPT_MODE, secretKey, parameters);
            // The copy below reads the whole stream. IOExceptions from it pass to the caller
            // unwrapped, because only the listed checked exceptions are caught.
            InputStream decryptedData = engine.cipher(cipherStream, 2048);


            /*write decrypted data to output stream*/
            LOG.debug("Zapisz odszyfrowanych danych w podanym strumieniu");
            org.apache.commons.io.IOUtils.copy(decryptedData, os);
        } catch (CMSParsingException e) {
            throw new CmsException(e);
        } catch (CertificateEncodingException e) {
            throw new CmsException(e);
        } catch (CertificateException e) {
            throw new CmsException(e);
        } catch (InvalidKeyException e) {
            throw new CmsException(e);
        } catch (CMSException e) {
            throw new CmsException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CmsException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CmsException(e);
        }

        LOG.info("Deszyfrowanie z u\u017cyciem klucza prywatnego zako\u0144czone pomy\u015blnie");
    }

    /* Metoda do odszyfrowywania z uzyciem certyfikatu odbiorcy */
    /* Metoda odszyfrowuje z uzyciem java.security.cert.X509Certificate */
    public void decrypt(InputStream envelopedData, InputStream encryptedData, X509Certificate cert, Key key, OutputStream os) throws CmsException {

        // encryptedData is not checked because IMPLICIT envelopes never read it; the other
        // arguments are rejected before any parsing.
        if (envelopedData == null) {
            throw new IllegalArgumentException("envelopedData is null");
        }
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (os == null) {
            throw new IllegalArgumentException("os is null");
        }

        InputStream decryptionStream = null;
        iaik.x509.X509Certificate iaikCert = null;

        // konwersja certyfikatu java'owego do iaikowego
        try {
            // The IAIK form of the certificate is needed both for setupCipher and for finding the
            // matching RecipientInfo.
            iaikCert = pl.pelritec.procertum.util.cert.CertificateConverter.convert(cert);
        } catch (CertificateException e) {
            throw new CmsException(e);
        }

        try {
            EnvelopedDataStream envData = new EnvelopedData(envelopedData);
            EncryptedContentInfoStream contentInfo = envData.getEncryptedContentInfo();

            // For IMPLICIT, setupCipher is given the caller's key and certificate, and the content
            // stream obtained afterwards is copied out as plaintext.
            if (getEnvelopeType(contentInfo) == EnvelopeType.IMPLICIT) {
                // typ koperty : IMPLICIT
                envData.setupCipher(key, iaikCert);
                decryptionStream = contentInfo.getInputStream();

            } //if IMPLICIT
            else {
                // typ koperty : EXPLICIT
                IaikProvider provider = new IaikProvider();
                // A null result, meaning the certificate is not among the recipients, becomes
                // CMSException, which the catch-all below wraps like every other failure.
                RecipientInfo recipient = envData.getRecipientInfo(iaikCert); // pobranie odbiorcy
                if (recipient == null) {
                    LOG.error("W kopercie nie znaleziono podanego odbiorcy");
                    throw new CMSException("W kopercie nie znaleziono podanego odbiorcy");
                }

                AlgorithmID encAlgorithm = contentInfo.getContentEncryptionAlgorithm();
                AlgorithmParameters parameters = provider.getAlgorithmParameters(encAlgorithm);
                // The content-encryption key is unwrapped with the caller's key for the identifier
                // matching iaikCert. The engine then deciphers the detached encryptedData stream.
                InputStreamCipherEngine engine = provider.getInputStreamCipherEngine(encAlgorithm, Cipher.DECRYPT_MODE, recipient.decryptKey(key, recipient.isRecipientInfoFor(iaikCert), encAlgorithm.getRawImplementationName()), parameters);
                decryptionStream = engine.cipher(encryptedData, 2048);
            } //else EXPLICIT

            // The RuntimeException thrown here is caught by the catch-all below and reaches the
            // caller as CmsException.
            if (decryptionStream == null) {
                LOG.error("decryptionStream is null");
                throw new RuntimeException("B\u0142\u0105d podczas deszyfrowania: decryptionStream is null");
            }
            org.apache.commons.io.IOUtils.copy(decryptionStream, os);

        } catch (Exception e) {
            throw new CmsException(e);
        }
    }


    // ~
    // ---METODY-DO-SZUKANIA-CERTYFIKATOW--------
    private iaik.x509.X509Certificate findOriginatorCertificate(EnvelopedDataStream envelopedData, CertificateIdentifier recinfoid) throws CertificateEncodingException {

        // szukanie postrod certyfikatow w originatorInfo koperty
        Certificate certs[] = new Certificate[0];
        // With no OriginatorInfo, or one without certificates, certs stays empty and the search
        // falls through to the certificate store.
        if (null != envelopedData.getOriginatorInfo() && envelopedData.getOriginatorInfo().containsCertificates()) {
            certs = envelopedData.getOriginatorInfo().getCertificates();
        }
        // encrypt puts every recipient certificate into OriginatorInfo, so envelopes it produced
        // can be resolved from this list.
        iaik.x509.X509Certificate certChain[] = ESSUtil.convertCertificateChain(certs);
        // The first certificate the identifier matches is returned; a null chain skips straight to
        // the store.
        if (null != certChain) {
            for (int i = 0; i < certChain.length; i++) {
                if (recinfoid.identifiesCert(certChain[i])) {
                    return certChain[i];
                }
            }
        } //if

        // szukanie certyfikatu w certificatestore
        pl.pelritec.procertum.certificatestore.CertificateStore cs = pl.pelritec.procertum.certificatestore.CertificateStoreFactory.getInstance();
        X509Certificate jCert;
        try {
            jCert = cs.getCertificate(recinfoid);
            if (null == jCert) {
                return null;
            }
            return pl.pelritec.procertum.util.cert.CertificateConverter.convert(jCert);
        } catch (Exception e) {
            LOG.warn("", e);
        }  //catch
        return null;
    } //findOriginatorCertificate

    /*
     * *************************************************** interfejs CmsEnc ***************************************************
     */

    public List<EncryptedDataInfo> getEncryptedDataElements(InputStream envelopedData) throws CmsException {
        // The whole stream is parsed into one EnvelopedData, so the list always holds exactly one
        // element; any failure is wrapped in CmsException.
        try {
            List<EncryptedDataInfo> l = new ArrayList<EncryptedDataInfo>();
            l.add(new EnvelopedDataInfo(new EnvelopedData(envelopedData)));
            return l;
        } catch (Exception e) {
            throw new CmsException(e);
        }
    }

    /* Pobiera typ koperty IMPLICIT lub EXPLICIT */
    private EnvelopeType getEnvelopeType(EncryptedContentInfoStream contentInfo) {
        // The only test is whether EncryptedContentInfo carries content. encrypt removes the
        // content for EXPLICIT envelopes, which is what lets the two types be told apart after
        // parsing.
        if (contentInfo.hasContent()) {
            return EnvelopeType.IMPLICIT;
        } else {
            // brak danych w kopercie - EXPLICIT
            return EnvelopeType.EXPLICIT;
        }
    } //getEnvelopeType

    /* Wydobycie ze struktury EnvelopedData koperty odszyfrowanego tajnego klucza dla odbiorcy identyfikowanego podanym kluczem prywatnym */
    private Key findDecryptionKey(Key privateKey, EnvelopedDataStream envelopedData) throws CMSException, InvalidKeyException, CertificateEncodingException {
        // Never assigned, so the method returns null exactly when no recipient yields a key.
        SecretKey decryptedKey = null;

        /* znajdz wlasciwa podstruktur RecipientInfo */
        for (RecipientInfo rcpInfo : envelopedData.getRecipientInfos()) {
            KeyIdentifier recInfoId[] = rcpInfo.getRecipientIdentifiers();
            // sprawdzany jest tylko pierwszy identyfikator kazdego odbiorcy
            for (KeyIdentifier identifier : recInfoId) {

                iaik.x509.X509Certificate recipientCert = null;
                // Example: if a certificate identifier resolves to a certificate of another key
                // pair, no decryption is tried, and the break below moves on to the next
                // recipient.
                if (identifier instanceof CertificateIdentifier) {

                    // 1. tries to find recipientCert
                    recipientCert = findOriginatorCertificate(envelopedData, (CertificateIdentifier) identifier);

                    if (null != recipientCert) {
                        // 1.1 compares certificate and privateKey
                        if (pl.pelritec.procertum.util.keys.KeyPairUtils.isKeyPair(privateKey, recipientCert.getPublicKey())) {
                            // A failure here is not caught because the certificate already matched
                            // the key; it ends the search and reaches decrypt.
                            return rcpInfo.decryptKey(privateKey);
                        }
                    } else {
                        // 1.2 uses anyhow, potentially one of the certificates in userStore, but unknown should match
                        try {
                            // Without a certificate there is nothing to compare, so the decryption
                            // attempt itself is the test. A failure means the recipient is not for
                            // this key, and the break moves on.
                            return rcpInfo.decryptKey(privateKey);
                        } catch (CMSException e) {
                            break;
                        } catch (InvalidKeyException e) {
                            break;
                        }
                    } //else
                } //if
                else if (identifier instanceof OriginatorPublicKey) {
                    // The identifier carries the public key itself, so the pair check needs no
                    // certificate lookup.
                    if (pl.pelritec.procertum.util.keys.KeyPairUtils.isKeyPair(privateKey, ((OriginatorPublicKey) identifier).getPublicKey())) {
                        return rcpInfo.decryptKey(privateKey);
                    }
                } //else if
                else {
                    // Any other identifier kind is tested by attempting decryption, as in the case
                    // without a certificate.
                    try {
                        return rcpInfo.decryptKey(privateKey);
                    } catch (CMSException e) {
                        break;
                    } catch (InvalidKeyException e) {
                        break;
                    }
                } //else

                break;
            } //for
        } //for
        return decryptedKey;
    } //findDecryptionKey

    /**
     * Parses the stream only to read whether content is embedded. Only parsing errors are wrapped,
     * with the exception class name as the detail.
     */
    public EnvelopeType getSignatureType(InputStream in) throws IOException, CmsException {
        try {
            EnvelopedDataStream e1 = new EnvelopedData(in);
            return getEnvelopeType(e1.getEncryptedContentInfo());
        } catch (CMSParsingException e) {
            throw new CmsException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * An empty certs array passes these checks and produces an envelope with no RecipientInfo
     * entries.
     */
    public void encrypt(InputStream dataToEncrypt, EnvelopeType type, OutputStream env, OutputStream encrypted, X509Certificate... certs) throws IOException, CmsException {
        LOG.info("Szyfrowanie CMSEnc...");
        if (null == dataToEncrypt) {
            throw new IllegalArgumentException("Parameter dataToEncrypt is null");
        }
        if (null == certs) {
            throw new IllegalArgumentException("Parameter certs is null");
        }
        if (null == env) {
            throw new IllegalArgumentException("Parameter envelope is null");
        }
        if (type.equals(EnvelopeType.EXPLICIT) && encrypted == null) {
            throw new IllegalArgumentException("If envelope type is EXPLICIT encrypted parameter can not be null");
        }
        EnvelopedDataStream env1 = null;
        try {
            // No content key is passed in; only the content algorithm is fixed here.
            AlgorithmID algid = AlgorithmID.des_EDE3_CBC;
            env1 = new EnvelopedDataStream(dataToEncrypt, algid);

            List<KeyTransRecipientInfo> recs = new ArrayList<KeyTransRecipientInfo>();
            List<X509Certificate> certList = new ArrayList<X509Certificate>();
            for (X509Certificate cert : certs) {
                // Each certificate becomes an RSA key-transport recipient with its own copy of the
                // algorithm ID.
                recs.add(new KeyTransRecipientInfo(CertificateConverter.convert(cert), (AlgorithmID) AlgorithmID.rsaEncryption.clone()));

                // The setting is read again for every certificate. Only a value that BooleanUtils
                // reads as true, such as "true", "yes" or "on", skips the check.
                if (!BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.cmsenc.disableCertUsageCheck", "false"))) {
                    // W przypadku domyślnym (brak parametru lub jego wartość ustawiona na "false")
                    // sprawdzane jest, czy certyfikat odbiorcy jest przeznaczony do szyfrowania kluczy
                    try {
                        boolean forKeyEncipherment = CertificateValidator.isForKeyEncipherment(cert);
                        if (!forKeyEncipherment) {
                            throw new CmsException(ErrorCode.CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT, CertificateStrings.getSubjectAndSerialNumberString(cert));
                        }
                    } catch (CertificateException e) {
                        throw new CmsException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
                    }
                }

                certList.add(CertificateConverter.convert(cert));
            }
            // Recipients are set only after every certificate passed the usage check, so one
            // unsuitable certificate stops the whole envelope.
            env1.setRecipientInfos(recs.toArray(new RecipientInfo[]{}));

            // add recipient certs to OriginatorInfo
            OriginatorInfo oi = new OriginatorInfo();
            // Storing the recipient certificates here lets findOriginatorCertificate resolve
            // recipients during decryption without the certificate store.
            oi.setCertificates(certList.toArray(new iaik.x509.X509Certificate[]{}));
            env1.setOriginatorInfo(oi);

        } catch (CmsException e) {
            // Rethrown as is, so codes such as CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT are not
            // rewrapped as EXTERNAL_EXCEPTION by the catch below.
            throw e;
        } catch (Exception e) {
            LOG.error("Błąd podczas tworzenia koperty", e);
            throw new CmsException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
        }

        // The ciphertext is copied out before writeTo, and clearing the input stream leaves the
        // written envelope without content, which getEnvelopeType later reports as EXPLICIT.
        if (EnvelopeType.EXPLICIT.equals(type)) {
            InputStream in = env1.getEncryptedContentInfo().getInputStream();
            org.apache.commons.io.IOUtils.copy(in, encrypted);
            env1.getEncryptedContentInfo().setInputStream(null);
        }

        // Only CMSException from writing is wrapped; IOExceptions from env pass through.
        ContentInfoStream entry = new ContentInfoStream(env1);
        try {
            entry.writeTo(env);
        } catch (CMSException e) {
            LOG.error("Błąd podczas szyfrowania", e);
            throw new CmsException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
        }

        LOG.info("Szyfrowanie CMSEnc zako\u0144czone");


    }

    /**
     * Single recipient with embedded ciphertext; no separate stream is needed because IMPLICIT
     * never writes to it.
     */
    public void encrypt(InputStream dataToEncrypt, X509Certificate cert, OutputStream env) throws IOException, CmsException {
        encrypt(dataToEncrypt, EnvelopeType.IMPLICIT, env, null, cert);
    }
}
