package pl.pelritec.procertum.encryption;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.keys.KeyPairUtils;
import pl.pelritec.procertum.util.SignableDataSource;

/**
 * Klasa odpowiedzialna za szyfrowanie XML 
 * 
 */
class EncryptionProcessor
{
    private final Logger log = LoggerFactory.getLogger(EncryptionProcessor.class);
    /**
     * Every encrypt and decrypt method works on this one document in place.
     */
    private Document document;

    /**
     * Metoda porządkująca sposób podawania nazw obsługiwanych algorytmów - 
     *   uznaje się, że zwykle podawana jest nazwa klucza lub algorytmu szyfrowania zrozumiała w kontekście Java
     * @return adres URI klucza zgodny ze specyfikacją XML Encryption
     */
    private String getAlgorithmUri(Key key) throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Matching is on the upper-cased name, so "aes", "Aes" and "AES" are equal. The full URIs
        // below are compared upper-cased for the same reason. A plain "AES" key gets its size from
        // its encoding. The other AES names fix the size in the name and are not checked against
        // the key length. Any RSA key, whatever its size, maps to rsa-1_5. An unknown name throws
        // NoSuchAlgorithmException quoting the name as given.
        String alg = key.getAlgorithm().toUpperCase();
        String format = key.getFormat();
        if (alg.equals("AES"))
        {
            // The encoded length equals the key length only for RAW encoding, so any other format
            // is refused before measuring.
            if (! format.equals("RAW"))
                throw new InvalidKeyException("Key must be RAW!");
            // Example: a 32-byte key gives 32 * 8 = 256 bits and aes256-cbc, 24 bytes give 192 and
            // 16 give 128. Any other length, such as 20 bytes (160 bits), is an
            // InvalidKeyException.
            int bitLength = key.getEncoded().length * 8;
            switch (bitLength)
            {
                case 128: return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
                case 192: return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
                case 256: return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
                default: throw new InvalidKeyException("Bad key size: " + bitLength + ". Expected: 128, 192 or 256");
            }
        }
        else if (alg.equals("AES128-CBC")) return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
        else if (alg.equals("AES128_CBC")) return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
        else if (alg.equals("AES192-CBC")) return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
        else if (alg.equals("AES192_CBC")) return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
        else if (alg.equals("AES256-CBC")) return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
        else if (alg.equals("AES256_CBC")) return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
        else if (alg.equals("DESEDE")) return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
        else if (alg.equals("RSA")) return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
        else if (alg.equals("RSA-1-5")) return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
        else if (alg.equals("RSA-1_5")) return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
        else if (alg.equals("RSA_1-5")) return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
        else if (alg.equals("RSA_1_5")) return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
        else if (alg.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5".toUpperCase())) return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
        else if (alg.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc".toUpperCase())) return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
        else if (alg.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc".toUpperCase())) return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
        else if (alg.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc".toUpperCase())) return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
        else if (alg.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc".toUpperCase())) return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
        else throw new NoSuchAlgorithmException("XMLEnc does not support algorithm: " + key.getAlgorithm());
    }

    /**
     * Metoda generująca klucz symetryczny wykorzystywany do szyfrowania - obsługiwany jest tu AES256
     * @return klucz symetryczny
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.NoSuchProviderException
     */
    private Key generateAesKey() throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // The "IAIK" provider must be registered with the JCA, otherwise getInstance throws
        // NoSuchProviderException.
        javax.crypto.KeyGenerator kgen = javax.crypto.KeyGenerator.getInstance("AES", "IAIK");
        // 256 bits yield a 32-byte raw key, which getAlgorithmUri maps to aes256-cbc.
        kgen.init(256);
        return kgen.generateKey();        
    }

    /**
     * Metoda ustalająca jaki klucz zostanie wykorzystany w operacji szyfrowania.
     *  Jeśli podany klucz szyfrujący będzie certyfikatem lub kluczem publicznym, zostanie wygenerowany
     *  nowy klucz AES256, który zostanie zaszyfrowany kluczem publicznym. Jeśli podany klucz jest
     *  kluczem symetrycznym, zostanie on wykorzystany do operacji szyfrowania (np. klucz AES lub
     *  TripleDES.
     * @param keyObj Certyfikat X509, klucz publiczny lub klucz symetryczny
     * @return klucz do wykorzystania w operacji szyfrowania
     */
    private Key selectEncryptionKey(Object keyObj) throws NoSuchAlgorithmException, NoSuchProviderException
    {
        log.debug("Określanie klucza szyfrującego");
        // Jeżeli podany klucz jest certyfikatem lub kluczem publicznym, 
        // do szyfrowania potrzebujemy klucza symetrycznego. 
        // W takim przypadku generujemy losowy klucz AES
        Key encryptionKey = null;

        // A certificate or public key never encrypts data directly. Instead a fresh AES-256 key is
        // made on every call and later wrapped in EncryptedKey elements. Any other object is taken
        // as the data key as it is: an object that is not a Key fails the cast with
        // ClassCastException, and null passes through as null.
        if ((keyObj instanceof X509Certificate) || (keyObj instanceof PublicKey))
        {
            // wygeneruj szyfrujący klucz symetryczny do szyfrowania danych XML
            log.debug("Przekazanym elementem jest certyfikat lub klucz publiczny.");
            log.debug("Generowanie szyfrującego symetrycznego klucza tajnego");
            encryptionKey = generateAesKey();
        }
        else
        {
            // jeżeli podany element nie jest certyfikatem ani kluczem publicznym, przypisujemy go do
            // klucza szyfrującego - potrawimy go do zaszyfrowania danych XML
            log.debug("Przekazanym elementem jest klucz symetryczny.");
            log.debug("Kluczem szyfrującym jest podany element");
            encryptionKey = (Key) keyObj;
        }

        return encryptionKey;
    }

    /**
     * Metoda określająca czy dany klucz pasuje lub nie do zakodowanego w elemencie 
     *    EncryptedType KeyInfo. 
     *    Element KeyInfo powinien zawierać certyfikat lub przynajmniej klucz publiczny 
     *    w formacie RSAKeyValue (zgodnie ze specyfikacją XML Encryption).
     * @return zwraca true, jeśli podany klucz pasuje (nie musi być tym samym) do klucza podanego w KeyInfo
     * @throws java.security.KeyException
     */
    private boolean keyMatchesKeyInfo(Key alt, EncryptedType encType) throws KeyException
    {
        // Only KeyValue and X509Data entries are considered. The first KeyValue or certificate met
        // in content order decides the result, and later entries are not examined. A missing
        // KeyInfo, or one with neither form, gives false.
        KeyInfo keyInfo = encType.getKeyInfo();
        if (null != keyInfo)
            for (Object elem : keyInfo.getContent())
            {
                if (elem instanceof KeyValue) // czy KeyInfo zawiera klucz w formacie KeyValue
                {
                    KeyValue kv = (KeyValue) elem;
                    // Whether the keys match is decided by KeyUtils.KeyPairUtils.isKeyPair against
                    // the public key carried in the document.
                    if (KeyPairUtils.isKeyPair(alt, kv.getPublicKey(), false))
                        return true;
                    else
                        return false;
                }
                else if (elem instanceof X509Data) // czy KeyInfo zawiera certyfikat w elemencie X509Data
                    for (Object cert : ((X509Data) elem).getContent())
                        if (cert instanceof X509Certificate)
                            if (KeyPairUtils.isKeyPair(alt, ((X509Certificate) cert).getPublicKey(), false))
                                return true;
                            else
                                return false;
            }
        // KeyInfo nie zawiera klucza w obsługiwanym formacie
        return false;
    }

    /**
     * Metoda szuka w KeyInfo elementu EncryptedKey, który jest dedykowany dla naszego posiadanego klucza.
     * Jeżeli taki element zostanie znaleziony, zwracany jest jego fragment zawierający klucz szyfrujący
     * @param key: klucz dostępny dla tej strony
     * @param keyInfos: zawartość elementu KeyInfo, w której szukamy odpowiedniego bloku EncryptedKey
     * @param firstTime: true - bez drugiego przejścia, w którym klucz nie musi pasować do KeyInfo bloku EncryptedKey
     * @return klucz szyfrujący (o ile zostanie znaleziony) lub w przeciwnym wypadku zwracane jest null
     * @throws KeyException
     * @throws NoSuchAlgorithmException
     * @throws XMLEncryptionException
     */
    private byte[] extractKeyBytes(Key key, List<XMLStructure> keyInfos, boolean firstTime) 
            throws InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException, XMLEncryptionException, CodedException
    {
        // Searches the EncryptedKey entries of a KeyInfo, in list order, for the first one the
        // supplied key can unwrap. It returns the unwrapped data key bytes. Entries of other types
        // are skipped.
        for (Object elem : keyInfos)
        {
            if (elem instanceof EncryptedKey)
            {
                InputStream eis = null;
                try { // nie każdy blok EncryptedKey zawiera nasz klucz
                    // An EncryptedKey is decrypted by recursion through decryptToStream and
                    // resolveDecryptionKey, with the supplied key as the unwrapping key. With
                    // failwhenCantFind set to true, resolveDecryptionKey yields null when this
                    // EncryptedKey is not addressed to the key. decryptToStream turns that null
                    // into the not-recipient error caught below.
                    eis = decryptToStream((EncryptedKey) elem, key, null, ".", true);
                } catch (XmlEncryptionException ex) { // spróbuj następny EncryptedKey
                    // Only the not-recipient error means "try the next EncryptedKey". Any other
                    // error, such as an algorithm mismatch, ends the whole search.
                    if ( ErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA != ex.getErrorCode() )
                        throw ex;
                }
                if (null != eis)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        IOUtils.copy(eis, baos);
                    } catch (IOException ex) {
                        throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
                    }
                    // An empty unwrapped result counts as no result, so the search moves on to the
                    // next EncryptedKey.
                    if (baos.toByteArray().length > 0)
                        return baos.toByteArray();
                }
            }
        }
        // The second pass runs only when firstTime is false. It repeats the same loop with
        // failwhenCantFind set to false, so the supplied key is used to unwrap an EncryptedKey
        // even when that block's KeyInfo does not name it.
        if ( ! firstTime )
        {
            // Jeśli powyższy kod nie znalazł odpowiedniego klucza szyfrującego, 
            // ponawiamy próbę bez wymogu dopasowania klucza do KeyInfo bloku EncryptedKey.
            for (Object elem : keyInfos)
            {
                if (elem instanceof EncryptedKey)
                {
                    InputStream eis = null;
                    try { // nie każdy blok EncryptedKey zawiera nasz klucz
                        // With false, the nested resolveDecryptionKey returns the supplied key
                        // unchanged when nothing in this EncryptedKey's KeyInfo matches it.
                        eis = decryptToStream((EncryptedKey) elem, key, null, ".", false);
    System.out.println(eis.getClass().getName());
                    } catch (XmlEncryptionException ex) { // spróbuj następny EncryptedKey
                        if ( ErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA != ex.getErrorCode() )
                            throw ex;
                    }
                    if (null != eis) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            IOUtils.copy(eis, baos);
                        } catch (IOException ex) {
                            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
                        }
                        if (baos.toByteArray().length > 0)
                            return baos.toByteArray();
                    }
                }
            }
        }
        
        // Null means no EncryptedKey gave non-empty bytes in either pass. Callers read it as "this
        // key is not a recipient".
        return null;
    }

    /**
     * Metoda zwraca klucz dostępny dla tej strony, który może służyć do odszyfrowania 
     * dokumentu XML. 
     * 1. Jeżeli podany klucz jest certyfikatem lub kluczem publicznym - nie musi być tym 
     *    samym kluczem, który był wykorzystany do szyfrowania - musi tylko pasować 
     *    (być tym samym co w sekcji KeyInfo).
     * 2. Jeżeli podany klucz jest kluczem symetrycznym (np. jakimś z uzgodnionych kluczy), 
     *    jest on zwracany
     * 3. Jeżeli zaszyfrowany element nie posiada w KeyInfo elementu EncryptedKey, a jego
     *    treśc nie pasuje do podanego klucza, jesteśmy w sytuacji 2 - przypisujemy mu 
     *    podany klucz jako klucz symetryczny 
     * @param encType - zaszyfrowany element posiadający atrybut KeyInfo
     * @param key - klucz (certyfikat, klucz publiczny lub symetryczny) będący w posiadaniu tej strony
     * @return zwraca klucz szyfrujący, który został przypisany elementowi 
     */
    private Key resolveDecryptionKey(EncryptedType encType, Key key, boolean failwhenCantFind) throws InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException, XMLEncryptionException, CodedException
    {
        // sprawdzamy czy zaszyfrowany element zawiera atrybut KeyInfo
        // jeżeli taki nie istnieje zakładamy, że zaszyfrowano kluczem będącym w naszej sekcji
        try {
            // The steps run in a fixed order. First comes an EncryptedKey strictly addressed to
            // this key. Then the key itself, if it matches KeyInfo directly. Then any EncryptedKey
            // the key can unwrap. Only last does the supplied key stand in as the data key.
            // Because strict matching comes before the loose retry, an EncryptedKey addressed to
            // this key wins over one that merely decrypts with it. With no KeyInfo at all,
            // failwhenCantFind true gives null and false gives the supplied key.
            KeyInfo keyInfo = encType.getKeyInfo();
            if (null != keyInfo) {
                List<XMLStructure> keyInfos = keyInfo.getContent();
                if ((null != keyInfos) && (keyInfos.size() > 0)) // element ma atrybut KeyInfo, trzeba odszyfrować
                {
                    byte[] decryptionKey = extractKeyBytes(key, keyInfos, true);
                    if (null != decryptionKey) {
                        return new SecretKeySpec(decryptionKey, encType.getEncryptionMethod().getAlgorithm());
                    }
                }
                // Reached when KeyInfo exists but no EncryptedKey produced a key, or when KeyInfo
                // has no content. On a direct match the supplied key is returned unchanged and
                // used on the data itself.
                if (keyMatchesKeyInfo(key, encType)) {
                    return key;
                } else {
                    // With content present, the loose pass alone decides the result and
                    // failwhenCantFind is not consulted. With no content, the flag picks between
                    // null and the supplied key.
                    if ((null != keyInfos) && (keyInfos.size() > 0)) {
                        byte[] decryptionKey = extractKeyBytes(key, keyInfos, false);
                        if (null == decryptionKey)
                            return null;
                        else
                            return new SecretKeySpec(decryptionKey, encType.getEncryptionMethod().getAlgorithm());
                    } else {
                        // element KeyInfo nie zawiera odpowiedniego elementu EncryptedKey,
                        // załóż, że podany klucz jest kluczem symetrycznym
                        return failwhenCantFind ? null : key;
                    }
                }
            }
        } catch (be.brarivex.nativecall.cryptoapi.CryptoApiRuntimeException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        // element KeyInfo nie istnieje (nie wiemy nic o ewentualnym szyfrującym certyfikacie,
        // załóż, że podany klucz jest kluczem symetrycznym
        return failwhenCantFind ? null : key;
    }

    /**
     * Metoda tworząca element EncryptedKey zawierający klucz szyfrujący zaszyfrowany podanym kluczem publicznym
     * @param publicKey klucz publiczny, którym szyfrowany jest klucz szyfrujący
     * @param encryptionKey szyfrujący klucz symetryczny - klucz umieszczany w obiekcie EncryptedKey
     * @param cert certyfikat odbiorcy lub null (wtedy w KeyInfo umieszczany jest klucz publiczny)
     * @param id identyfikator szyfrowania
     * @return obiekt typu EncryptedKey
     * @throws KeyException
     */
    private EncryptedKey createEncryptedKey(PublicKey publicKey, Key encryptionKey, X509Certificate cert, String id) throws KeyException, NoSuchAlgorithmException, MarshalException, XMLEncryptionException
    {
        log.debug("Tworzenie elementu EncryptedKey");
        XMLEncryptionFactory xmlenc = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
        KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM", new XSecProvider());

        EncryptedKey ek = null;
        KeyInfo keyInfoObj = null;
        // When a certificate is given, it goes into KeyInfo instead of the bare key.
        // keyMatchesKeyInfo reads either form on decryption, so both can be matched against the
        // recipient's key.
        if (null != cert) 
        {
            // utwórz element X509Data z certyfikatem
            log.debug("Podano certyfikat, element encrypted key zawierał będzie element X509Data zawierający podany certyfikat");
            X509Data x509data = kif.newX509Data( Collections.nCopies(1, cert) );
            log.debug("Tworzenie elementu KeyInfo");
            keyInfoObj = kif.newKeyInfo(Collections.nCopies(1, x509data));
        } else {
            // utwórz element KeyValue z kluczem publicznym
            log.debug("Nie podano certyfikatu, element encrypted key zawierał będzie element KeyValue zawierający podany klucz publiczny");
            log.debug("Tworzenie elementu KeyInfo");
            keyInfoObj = kif.newKeyInfo(Collections.nCopies(1, kif.newKeyValue(publicKey)));
        }

        log.debug("Tworzenie elementu EncryptionMethod");
        // The wrapping algorithm follows the public key. An RSA key gives rsa-1_5, and a key of
        // any other algorithm fails in getAlgorithmUri with NoSuchAlgorithmException.
        EncryptionMethod encMethod = xmlenc.newEncryptionMethod(getAlgorithmUri(publicKey), null, null);
        ek = xmlenc.newEncryptedKey(new ToBeEncryptedKey(encryptionKey), encMethod, keyInfoObj, null, null, "EncryptedKey" + id + "-" + UUID.randomUUID().toString(), null, "");
        log.debug("Szyfrowanie elementu EncryptedKey");
        // The selector supplies publicKey for the wrapping step, regardless of the KeyInfo just
        // built.
        ek.encrypt(new DOMEncryptContext(new SingleKeySelector(publicKey)));

        log.debug("Tworzenie elementu EncryptedKey zakończone");
        return ek;
    }

    /**
     * Metoda utworzenia obiektu KeyInfo
     * @param encryptionKey klucz do zaszyfrowania
     * @param id sufiks identyfikatora tworzonego obiektu KeyInfo
     * @param uidList lista klucz publicznych lub/i certytfikatów, którymi należy zaszyfrować encryptionKey
     * @return new KeyInfo lub null, jeśli nie utworzono żadnego elementu EncryptedKey
     */
    private KeyInfo createKeyInfo(Key encryptionKey, String id, List<? extends Object> uidList) throws InvalidAlgorithmParameterException, java.security.cert.CertificateException, KeyException, NoSuchAlgorithmException, MarshalException, XMLEncryptionException
    {
        // One EncryptedKey is built per certificate or public key in uidList, in list order; other
        // entries are logged and skipped. Null is returned when no entry qualifies. The
        // EncryptedData then has no KeyInfo, and the decrypting side must supply the data key
        // itself.
        log.debug("Tworzenie elementu KeyInfo");

        List<XMLStructure> eks = new ArrayList<XMLStructure>();
        log.debug("Przetwarzanie listy identyfikatorów {} elementów", uidList.size());
        for (Object idObj : uidList)
        {
            log.debug("Przetwarzanie elementu typu: {}", idObj.getClass().getName());
            if (idObj instanceof X509Certificate)
            {
                log.debug("Element nie jest certyfikatem, będzie umieszczony w elemencie EncryptedKey");
                X509Certificate cert = (X509Certificate) idObj;
                EncryptedKey ek = null;
                ek = createEncryptedKey(cert.getPublicKey(), encryptionKey, cert, id);
                eks.add(ek);
            }
            else if (idObj instanceof PublicKey)
            {
                log.debug("Element nie jest kluczem publicznym, będzie umieszczony w elemencie EncryptedKey");
                PublicKey publicKey = (PublicKey) idObj;
                EncryptedKey ek = null;
                ek = createEncryptedKey(publicKey, encryptionKey, null, id);
                eks.add(ek);
            }
            else {
                log.debug("Element nie jest kluczem publicznym ani certyfikatem, nie będzie umieszczony w elemencie EncryptedKey");
            }
        }
        
        // Dla każdego certyfikatu lub klucza publicznego utworzono
        // oddzielny obiekt EncryptedKey - umieszczamy je w jednym KeyInfo.
        KeyInfo keyInfo = null;
        if (eks.size() > 0)
        {
            log.debug("Utworzono {} elementów EncryptedKey, tworzymy element KeyInfo", eks.size());
            // The id suffix starts with a hyphen, so the result reads "KeyInfo-" followed by the
            // UUID text.
            keyInfo = KeyInfoFactory.getInstance("DOM", new XSecProvider()).newKeyInfo(eks, "KeyInfo" + id);
        }
        else
            log.debug("Nie utworzono elementów EncryptedKey, nie tworzymy elementu KeyInfo");

        return keyInfo;
    }

    /**
     * Metoda odpowiedzialna za utworzenie elementu EncryptedData
     * @param toBeEncrypted obiekt typu ToBeEncrypted, który ma zostać zaszyfrowany - zawiera oryginalne dane (do zaszyfrowania)
     * @param encryptionKey klucz szyfrujący
     * @param dataSource źródło danych szyfrowania - miejsce zapisu/odczytu danych
     *    Jeśli null, dane będą dostępne poprzez metody obiektu EncryptedData
     * @param id sufiks identyfikatora tworzonego elementu EncryptedData
     * @param keyInfo obiekt zawierający informacje o używanym szyfrującym kluczu symetrycznym
     * @exception InvalidKeyException dzieje się, gdy podany klucz ma nieobsługiwany format lub rozmiar
     * @exception NoSuchAlgorithmException dzieje się przy wykryciu nieobsługiwanego algorytmu
     */
    private EncryptedData createEncryptedData(ToBeEncrypted toBeEncrypted, Key encryptionKey, SignableDataSource dataSource, String id, KeyInfo keyInfo) throws InvalidKeyException, NoSuchAlgorithmException
    {
        log.debug("Tworzenie elementu EncryptedData");
        EncryptedData encryptedData = null;

        XMLEncryptionFactory xmlEnc = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
        log.debug("Tworzenie elementu EncryptionMethod");
        // The data algorithm follows the data key. A generated AES-256 key gives aes256-cbc, and a
        // DESede key gives tripledes-cbc.
        EncryptionMethod encMethod = xmlEnc.newEncryptionMethod(getAlgorithmUri(encryptionKey), null, null);
        // With a data source, the EncryptedData only points at the ciphertext through
        // CipherReference, and encryptBinaryStream copies the ciphertext out afterwards. Without
        // one, the ciphertext stays inside the element.
        if (null != dataSource)
        {
            log.debug("Podana została lokalizacja zaszyfrowanych danych, tworzenie elementu CipherReference");
            CipherReference cipherReference = xmlEnc.newCipherReference(dataSource.getReferenceURI(), null);
            encryptedData = xmlEnc.newEncryptedData(toBeEncrypted, encMethod, keyInfo, null, "EncryptedData" + id, cipherReference);
        }
        else
        {
            log.debug("Nie została podana lokalizacja zaszyfrowanych danych, EncryptedData nie zawiera elementu CipherReference");
            encryptedData = xmlEnc.newEncryptedData(toBeEncrypted, encMethod, keyInfo, null, "EncryptedData" + id);
        }
        log.debug("Tworzenie elementu EncryptedData zakończone");
        return encryptedData;
    }

    /**
     * Metoda odpowiedzialna za zaszyfrowanie listy elementów XML 
     *    (czyli wszystkich pod-elementów elementu głównego) jako jednego elementu EncryptedData - 
     *    używana przy szyfrowaniu całego dokumentu XML.
     * @param elements zestaw elementów XML dokumentu, które mają zostać zaszyfrowane
     * @param uidList lista id (certyfikatów, kluczy publicznych lub klucz symetryczny)
     */
    private void encryptNodeList(NodeList elements, List<? extends Object> uidList) throws InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException, NoSuchProviderException, MarshalException, XMLEncryptionException, java.security.cert.CertificateException 
    {
        // uidList must not be empty, because its first entry decides the data key. A certificate
        // or public key first means a new AES key; anything else first means that object is the
        // data key. The remaining entries only decide who receives an EncryptedKey, and a
        // symmetric key after the first entry is ignored.
        String id = "-" + UUID.randomUUID().toString();
        // określ klucz szyfrujący
        Key encryptionKey = selectEncryptionKey(uidList.get(0));
        // dodaj wymagane metody kanonizacji do listy dostępnych algorytmów 
        XMLEncryptionFactory xmlEnc = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
        // Canonicalization with comments keeps comments inside the encrypted nodes as part of the
        // plaintext.
        CanonicalizationMethod cMethod = xmlEnc.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, null);
        // utwórz ToBeEncrypted na podstawie przekazanych elementów XML
        ToBeEncrypted toBeEncrypted = new DOMToBeEncryptedXML(elements, cMethod);
        // utwórz EncryptedData
        EncryptedData encryptedData = createEncryptedData(toBeEncrypted, encryptionKey, null, id, createKeyInfo(encryptionKey, id, uidList));
        // The selector hands back encryptionKey for any request, so the library encrypts with
        // exactly this data key.
        encryptedData.encrypt(new DOMEncryptContext(new SingleKeySelector(encryptionKey)));
    }

    /**
     * Metoda odpowiedzialna za zaszyfrowanie każdego elementu XML z listy 
     *    jako oddzielnego elementu EncryptedData - 
     *    używana przy szyfrowaniu elementów wybranych wyrażeniem XPath.
     * @param elements zestaw węzłów XML dokumentu, których elementy mają zostać zaszyfrowane
     * @param uidList lista id (certyfikatów, kluczy publicznych lub klucz symetryczny)
     */
    private void encryptElementNodes(NodeList elements, List<? extends Object> uidList) throws InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException, NoSuchProviderException, MarshalException, XMLEncryptionException, java.security.cert.CertificateException 
    {
        // Unlike encryptNodeList, each element node becomes its own EncryptedData. Attribute, text
        // and other node types in the list are skipped without error. All EncryptedData made by
        // one call share the same data key, each with its own id suffix. An empty list leaves the
        // document unchanged, although selectEncryptionKey still runs.
        String id = "-" + UUID.randomUUID().toString();
        // określ klucz szyfrujący
        Key encryptionKey = selectEncryptionKey(uidList.get(0));
        // dodaj wymagane metody kanonizacji do listy dostępnych algorytmów 
        XMLEncryptionFactory xmlEnc = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
        CanonicalizationMethod cMethod = xmlEnc.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, null);
        EncryptedData encryptedData;
        for (int i = 0; i < elements.getLength(); ++i) {
            Node node = elements.item(i);
            if (Node.ELEMENT_NODE == node.getNodeType())
            {
                // utwórz ToBeEncrypted na podstawie elementu XML
                ToBeEncrypted toBeEncrypted = new DOMToBeEncryptedXML((Element) node, cMethod);
                // utwórz EncryptedData
                id = "-" + UUID.randomUUID().toString();
                encryptedData = createEncryptedData(toBeEncrypted, encryptionKey, null, id, createKeyInfo(encryptionKey, id, uidList));
                // createKeyInfo runs once per element, so each EncryptedData carries its own
                // EncryptedKey elements, all wrapping the same data key.
                encryptedData.encrypt(new DOMEncryptContext(new SingleKeySelector(encryptionKey)));
            }
        }
    }

    /**
     * Metoda odpowiedzialna za rozszyfrowanie elementu EncryptedType i zwrócenie odszyfrowanych danych jako strumienia
     * @param decData - zaszyfrowany element XML
     * @param key - klucz do rozszyfrowania
     */
    private InputStream decryptToStream(EncryptedType decData, Key key, InputStream binaryDataInputStream, String baseURI, boolean failwhenCantFind) 
            throws InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException, XMLEncryptionException, CodedException
    {
        // Serves both EncryptedData and EncryptedKey, since both are EncryptedType. decData must
        // come from DOM unmarshalling, because its node is read through DOMStructure below.
        log.debug("Pobieranie klucza szyfrującego");
        // wydobądź z podanego klucza klucz odpowiedni do rozszyfrowania elementu
        Key decryptionKey = resolveDecryptionKey(decData, key, failwhenCantFind);
        // Null comes from resolveDecryptionKey when failwhenCantFind is true, or when the loose
        // EncryptedKey pass finds nothing. extractKeyBytes relies on this exact error code to move
        // on to the next EncryptedKey.
        if (null == decryptionKey) {
            throw new XmlEncryptionException(ErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA);
        } else {
            String decryptionKeyURI = getAlgorithmUri(decryptionKey);
            // The resolved key's URI must equal the EncryptionMethod algorithm exactly. For
            // example, a 16-byte raw AES key maps to aes128-cbc and is refused for data marked
            // aes256-cbc. An RSA key maps to rsa-1_5 and so fits an EncryptedKey that uses that
            // method.
            if ( ! decryptionKeyURI.equals(decData.getEncryptionMethod().getAlgorithm()) ) {
                throw new XmlEncryptionException(ErrorCode.UNI_XMLENC_KEY_TYPE_IS_NOT_COMPATIBLE_WITH_ENCRYPTION_ALGORITHM, decryptionKeyURI, decData.getEncryptionMethod().getAlgorithm());
            }
            // zaszyfrowane dane binarne przechowywane poza dokumentem są udostępniane przez URIDereferencer
            DOMDecryptContext decryptContext = new DOMDecryptContext(new SingleKeySelector(decryptionKey), (Element) ((DOMStructure) decData).getNode());
            // Relative CipherReference URIs are resolved against baseURI.
            decryptContext.setBaseURI(baseURI);
            // When a stream is given, CipherReference data is read through StreamUriDereferencer
            // over that stream instead of through the default dereferencing.
            if (null != binaryDataInputStream)
                decryptContext.setURIDereferencer(new StreamUriDereferencer(binaryDataInputStream));
            // The returned stream is neither read nor closed here; that is left to the caller.
            return decData.decrypt(decryptContext);
        }
    }
    
    /**
     * Metoda odpowiedzialna za rozszyfrowanie dokumentu EncriptedData i wstawienie w jego miejsce odszyfrowaną wartość
     * @param decData - zaszyfrowany element XML
     * @param key - klucz do rozszyfrowania
     */
    private void decryptInPlace(EncryptedData decData, Key key, String baseURI, boolean failwhenCantFind) 
            throws InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException, XMLEncryptionException, CodedException
    {
        // Uses the same key resolution and algorithm check as decryptToStream, but the plaintext
        // replaces the element in the document instead of being returned.
        log.debug("Pobieranie klucza szyfrującego");
        // wydobądź z podanego klucza klucz odpowiedni do rozszyfrowania elementu
        Key decryptionKey = resolveDecryptionKey(decData, key, failwhenCantFind);
        if (null == decryptionKey) {
            throw new XmlEncryptionException(ErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA);
        } else {
            String decryptionKeyURI = getAlgorithmUri(decryptionKey);
            if ( ! decryptionKeyURI.equals(decData.getEncryptionMethod().getAlgorithm()) ) {
                throw new XmlEncryptionException(ErrorCode.UNI_XMLENC_KEY_TYPE_IS_NOT_COMPATIBLE_WITH_ENCRYPTION_ALGORITHM, decryptionKeyURI, decData.getEncryptionMethod().getAlgorithm());
            }
            DOMDecryptContext decryptContext = new DOMDecryptContext(new SingleKeySelector(decryptionKey), (Element) ((DOMStructure) decData).getNode());
            decryptContext.setBaseURI(baseURI);
            // decryptAndReplace swaps the EncryptedData element for its plaintext in the document,
            // so the element can no longer be found by its Id afterwards.
            decData.decryptAndReplace(decryptContext);
        }
    }
    
    /**
     * Konstruktor dla obiektu operującego na podanych wejściowo danych
     * @param inputStream strumień z dokumentem XML
     */
    public EncryptionProcessor(InputStream inputStream) throws CodedException {
        try {
            document = iaik.xml.crypto.utils.DOMUtils.parse(inputStream);
        } catch(LSException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch(ParserConfigurationException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch(SAXException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Konstruktor dla obiektu operującego na nowym, pustym dokumencie
     */
    public EncryptionProcessor() throws CodedException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            document = dbf.newDocumentBuilder().newDocument();
        } catch(ParserConfigurationException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * Metoda odpowiedzialna za zaszyfrowanie danych binarnych
     * @param binaryDataIS InputStream do binarnych danych źródłowych
     * @param uidList lista id (certyfikatów lub/i kluczy publicznych), którymi należy zaszyfrować klucz szyfrowania
     * @param dataSource określa lokalizację zaszyfrowanych danych - dataSource.getReferenceURI() jest wstawiane w element CipherReference
     *    null: dane zostaną umieszczone w elemencie EncryptedData dokumentu
     */
    public void encryptBinaryStream(InputStream binaryDataIS, List<? extends Object> uidList, SignableDataSource dataSource) throws CodedException
    {
        try {
            log.debug("Szyfrowanie danych binarnych");
            // A fresh UUID per call keeps the Id values of the EncryptedData and KeyInfo made here
            // distinct from those of earlier calls on the same document.
            String id = "-" + UUID.randomUUID().toString();
            // określ klucz szyfrujący
            Key encryptionKey = selectEncryptionKey(uidList.get(0));
            // utwórz EncryptedData na podstawie danych wejściowych
            EncryptedData encryptedData = createEncryptedData(new ToBeEncryptedOctetStream(new BufferedInputStream(binaryDataIS)), encryptionKey, dataSource, id, createKeyInfo(encryptionKey, id, uidList));
            log.debug("Szyfrowanie elementu EncryptedData");
            // This object's document receives the new EncryptedData element. decryptBinaryDocument
            // expects that element as the root, which holds for the empty document of the
            // no-argument constructor.
            encryptedData.encrypt(new DOMEncryptContext(new SingleKeySelector(encryptionKey), document));
            if (null != dataSource) {
                log.debug("Podana została lokalizacja zaszyfrowanych danych, zapis zaszyfrowanych danych ");
                // The ciphertext is available only after encrypt, so this copy must follow it.
                // IOUtils.copy leaves both streams open.
                IOUtils.copy(encryptedData.getCipherText(), dataSource.getOutputStream());
            }
            log.debug("Szyfrowanie danych binarnych zakończone");
        } catch (NoSuchAlgorithmException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (MarshalException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (XMLEncryptionException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (KeyException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (IOException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (java.security.cert.CertificateEncodingException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (java.security.cert.CertificateException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchProviderException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Metoda odpowiedzialna za zaszyfrowanie całego dokumentu
     * @param uidList lista id (certyfikatów lub/i kluczy publicznych), którymi należy zaszyfrować klucz szyfrowania
     */
    public void encryptDocument(List<? extends Object> uidList) throws CodedException
    {
        try {
            log.debug("Szyfrowanie całego dokumentu XML");
            log.debug("Pobieranie listy tagów zawartych w tagu głównym szyfrowanego dokumentu XML");
            // getChildNodes includes whitespace text and comment nodes as well as elements, and
            // all of them go into one EncryptedData. The root element itself is not part of the
            // encrypted content.
            NodeList encryptedElements = document.getDocumentElement().getChildNodes(); // pobierz listę elementów do zaszyfrowania
            log.debug("Szyfrowanie pobranych tagów {}.", encryptedElements.getLength());
            encryptNodeList(encryptedElements, uidList);
            log.debug("Szyfrowanie całego dokumentu XML zakończona");
        } catch (NoSuchAlgorithmException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (MarshalException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (XMLEncryptionException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (KeyException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (java.security.cert.CertificateEncodingException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (java.security.cert.CertificateException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchProviderException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Metoda odpowiedzialna za zaszyfrowanie wybranych elementów XML (w oparciu o wyrażenie XPath)
     * @param xPathExpression wyrażenie XPath, które pozwoli zlokalizować miejsca dokumentu, które mają zostać zaszyfrowane
     *   zaleca się używanie absolutnych ścieżek XPathExpression
     *     np. do szyfrowania wszystkich tagów AddressEU nalezy podać //AddressEU lub //AddressEU[*]
     * @param uidList lista id (certyfikatów lub/i kluczy publicznych), którymi należy zaszyfrować klucz szyfrowania
     */
    public void encryptByXPath(String xPathExpression, List<? extends Object> uidList) throws CodedException
    {
        try {
            log.debug("Szyfrowanie wybranych tagów ({}) dokumentu XML", xPathExpression);
            log.debug("Pobieranie listy tagów na podstawie wyrażenia XPath: {}", xPathExpression);
            XPath xp = XPathFactory.newInstance().newXPath();
            // The expression is evaluated from the document node. Non-element matches are skipped
            // later, and an expression matching nothing encrypts nothing without error.
            NodeList encryptedElements = (NodeList) xp.evaluate(xPathExpression, document, XPathConstants.NODESET);
            log.debug("Szyfrowanie pobranych tagów {}.", encryptedElements.getLength());
            encryptElementNodes(encryptedElements, uidList);
            log.debug("Szyfrowanie wybranych tagów dokumentu XML zakończona");
        } catch (XPathExpressionException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (MarshalException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (XMLEncryptionException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (KeyException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (java.security.cert.CertificateEncodingException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (java.security.cert.CertificateException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchProviderException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Metoda rozszyfrowująca dokument (wszystkie elementy EncryptedData)
     * @param key - klucz do rozszyfrowania
     * @param baseURI - bazowy URI używany przy rozszyfrowaniu
     */
    public void decryptDocument(Key key, String baseURI) throws CodedException
    {
        log.debug("Deszyfrowanie dokumentu XML (wszystkie elementy EncryptedData)");
        log.debug("Szukanie elementów EncryptedData");
        // The list is fixed before any decryption, so EncryptedData that appears only inside
        // decrypted plaintext is not decrypted by this call.
        List<Element> encryptedElements = EncryptedDataLocator.findEncryptedDataElements(document);

        log.debug("Znaleziono " + encryptedElements.size() + " elementów EncryptedData");

        // KeySelectorImpl only serves unmarshalling; the key actually used is chosen in
        // decryptInPlace.
        try {
            // wydobądź wszystkie zaszyfrowane dane - do każdego użyjemy tego samego klucza
            XMLEncryptionFactory xmlEnc = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
            // The same key is used for every element. A failure stops the loop and leaves the
            // elements already handled decrypted in the document.
            for (Element encryptedDataElement : encryptedElements) {
                // utwórz obiekt udostępniający zaszyfrowane dane
                EncryptedData encData = (EncryptedData) xmlEnc.unmarshalEncryptedType(new DOMDecryptContext(new KeySelectorImpl(), encryptedDataElement));
                // odszyfruj dane
                decryptInPlace(encData, key, baseURI, false);
            }
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (MarshalException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (XMLEncryptionException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (KeyException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Metoda rozszyfrowująca element dokumentu
     * @param key - klucz do rozszyfrowania
     * @param id - identyfikator elementu
     * @param baseURI - bazowy URI używany przy rozszyfrowaniu
     */
    public void decryptElementById(Key key, String id, String baseURI) throws CodedException
    {
        log.debug("Deszyfrowanie dokumentu XML (element EncryptedData id: " + id + ")");
        log.debug("Szukanie elementu EncryptedData");
        Element encryptedDataElement = EncryptedDataLocator.findElementById(document, id);

        if (null == encryptedDataElement) {
            log.error("Nie znaleziono szukanego elementu");
            // This error is raised outside the try block, so it is not wrapped as
            // EXTERNAL_EXCEPTION.
            throw new XmlEncryptionException(ErrorCode.UNI_XMLENC_ENCRYPTED_DATA_ELEMENT_NOT_FOUND, id);
        } else {
            log.debug("Znaleziono szukany element");
            
            try {
                // utwórz obiekt udostępniający zaszyfrowane dane
                EncryptedData encData = (EncryptedData) XMLEncryptionFactory.getInstance("DOM", new XSecProvider()).unmarshalEncryptedType(new DOMDecryptContext(new KeySelectorImpl(), encryptedDataElement));
                // odszyfruj dane
                decryptInPlace(encData, key, baseURI, false);
            } catch (InvalidAlgorithmParameterException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (NoSuchAlgorithmException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (MarshalException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (XMLEncryptionException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (KeyException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            }
        }
    }

    /**
     * Metoda odpowiedzialna za odszyfrowanie danych binarnych w dokumencie
     * @param key - klucz do rozszyfrowania
     * @param binaryDataInputStream - strumień z zaszyfrowanymi danymi binarnymi przechowywanymi poza dokumentem lub null
     * @param baseURI - bazowy URI używany przy rozszyfrowaniu
     */
    public InputStream decryptBinaryDocument(Key key, InputStream binaryDataInputStream, String baseURI) throws CodedException
    {
        log.debug("Deszyfrowanie danych binarnych");
        // Only a document whose root element is EncryptedData is accepted, as produced by
        // encryptBinaryStream, and that root is unmarshalled directly.
        if ( ! EncryptedDataLocator.isEncryptedDocument(document)) {
            log.error("Dokument nie jest elementem EncryptedData");
            throw new XmlEncryptionException(ErrorCode.UNI_XMLENC_DOCUMENT_IS_NOT_ENCRYPTED_DATA);
        } else {
            try {
                log.debug("Deszyfrowanie danych binarnych zawartych w dokumencie");
                
                Element encrypteDataElement = document.getDocumentElement();
                XMLEncryptionFactory factory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
                EncryptedType encryptedType = factory.unmarshalEncryptedType(new DOMDecryptContext(new KeySelectorImpl(), encrypteDataElement));
                // binaryDataInputStream supplies the ciphertext when the EncryptedData holds a
                // CipherReference. Null means the ciphertext is inside the document.
                return decryptToStream(encryptedType, key, binaryDataInputStream, baseURI, false);
            } catch (MarshalException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (XMLEncryptionException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (InvalidAlgorithmParameterException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (NoSuchAlgorithmException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (InvalidKeyException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (KeyException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            }
        }
    }

    /**
     * Metoda odszyfrowująca wszystkie EncryptedData zawarte w dokumencie
     */
    public List<InputStream> decryptAllToStreams(Key key, String baseURI) throws CodedException
    {
        // Streams are returned in the locator's order, one per EncryptedData, and none of them has
        // been read. Any failure discards the whole list.
        List<InputStream> iss = new ArrayList<InputStream>();

        List<Element> encryptedElements = EncryptedDataLocator.findEncryptedDataElements(document);
        try {
            // wydobądź wszystkie zaszyfrowane dane - do każdego użyjemy tego samego klucza
            XMLEncryptionFactory xmlEnc = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
            for (Element encryptedDataElement : encryptedElements) {
                // utwórz obiekt udostępniający zaszyfrowane dane
                EncryptedType encData = xmlEnc.unmarshalEncryptedType(new DOMDecryptContext(new KeySelectorImpl(), encryptedDataElement));
                // odszyfruj dane
                iss.add(decryptToStream(encData, key, null, baseURI, false));
            }
        } catch (MarshalException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (XMLEncryptionException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidKeyException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (KeyException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }

        return iss;
    }

    /**
     * Metoda odpowiedzialna za odszyfrowanie wybranego elementu dokumentu
     * @param key - klucz odszyfrowania
     * @param id - identyfikator elementu
     */
    public InputStream decryptElementToStream(Key key, String id) throws CodedException
    {
        Element encryptedDataElement = EncryptedDataLocator.findElementById(document, id);

        if (null == encryptedDataElement)
        {
            log.error("Nie znaleziono szukanego elementu");
            throw new XmlEncryptionException(ErrorCode.UNI_XMLENC_ENCRYPTED_DATA_ELEMENT_NOT_FOUND, id);
        } else {
            try {
                // utwórz obiekt udostępniający zaszyfrowane dane
                EncryptedType encData = XMLEncryptionFactory.getInstance("DOM", new XSecProvider()).unmarshalEncryptedType(new DOMDecryptContext(new KeySelectorImpl(), encryptedDataElement));
                // odszyfruj dane
                return decryptToStream(encData, key, null, new File(".").toURI().toString(), false);
            } catch (MarshalException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (XMLEncryptionException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (InvalidAlgorithmParameterException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (NoSuchAlgorithmException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (InvalidKeyException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } catch (KeyException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            }
        }
    }

    /**
     * Metoda zwracająca listę (nieodszyfrowanych) obiektów EncryptedData zawartych w dokumencie
     */
    public List<EncryptedData> listEncryptedData() throws CodedException
    {
        List<EncryptedData> encryptedDatas = new ArrayList<EncryptedData>();

        XMLEncryptionFactory factory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
        List<Element> encryptedDataElements = EncryptedDataLocator.findEncryptedDataElements(document);
        for (Element elem : encryptedDataElements) {
            DOMDecryptContext context = new DOMDecryptContext(new KeySelectorImpl(), elem);
            EncryptedData encryptedData = null;
            try {
                // Elements are unmarshalled only and no key is involved. The cast expects every
                // found element to be an EncryptedData.
                encryptedData = (EncryptedData) factory.unmarshalEncryptedType(context);
            } catch (MarshalException ex) {
                throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            }
            encryptedDatas.add(encryptedData);
        }

        return encryptedDatas;
    }
    
    /**
     * Metoda zwracająca listę id wszystkich elementów EncryptedData wchodzących w obręb dokumentu
     * @return lista identyfikatorów (pusty napis dla elementu bez atrybutu Id)
     */
    public List<String> listElementIds()
    {
        List<String> identifiers = new ArrayList<String>();

        List<Element> encryptedDataElements = EncryptedDataLocator.findEncryptedDataElements(document);
        for (Element elem : encryptedDataElements) {
            String id = elem.getAttribute("Id");
            // An element without Id gives an empty string, so the list holds one entry per
            // EncryptedData, in the same order as listEncryptedData.
            identifiers.add(null == id ? "" : id);
        }

        return identifiers;
    }
    
    /**
     * Metoda zapisująca zawartość obiektu EncryptionProcessor do strumienia
     * @param outputStream strumień wyjściowy
     * @throws CodedException dzieje się gdy wystąpi błąd podczas serializacji
     */
    public void writeDocument(OutputStream outputStream) throws CodedException {
        try {
            // Serializes the current state, including any in-place encryption or decryption done
            // before.
            DOMUtils.serialize(document, outputStream);
        } catch (TransformerException | IOException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    // Selektor zwracający zawsze podany klucz
    private static class SingleKeySelector extends KeySelector implements KeySelectorResult
    {
        /**
         * The selector ignores KeyInfo, purpose and algorithm and always returns itself, carrying
         * the key given at construction. Key choice and the algorithm check happen before it is
         * built.
         */
        private Key key;

        public SingleKeySelector(Key key) {
            this.key = key;
        }

        @Override
        public KeySelectorResult select(KeyInfo ki, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
            return this;
        }
        
        @Override
        public Key getKey() {
            return key;
        }
    }

}
