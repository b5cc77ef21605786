/*
 * Round trips through XmlEncryptorFactory's encryptor, using Apache XML Security and IAIK, for
 * whole documents, XPath-chosen elements, public-key and secret-key receivers, and binary data.
 * Two tests build encrypted XML directly with XMLCipher, as another tool would, and check that the
 * encryptor decrypts it. One uses a triple DES key wrapped for a certificate; the other encrypts
 * content whose namespace prefix is declared on an ancestor. Decryption with the wrong private
 * key, and a private key offered as a receiver, must both fail.
 */
package pl.pelritec.procertum.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.encryption.XMLCipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.CodedException;
import servers.TestCa;

/** XML Encryption round trips through the first commit's XmlEncryptorFactory / DefaultEncryptionService. */
class XmlEncryptorTest {
  /**
   * A namespaced document whose two texts serve as markers: both must be gone from the ciphertext
   * and back after decryption.
   */
  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order xmlns=\"urn:test\">"
      + "<customer>Jan Kowalski</customer><card number=\"4111\">secret card</card></order>";
  /**
   * Shared by all tests. stranger is the second key pair, whose private key must not open what was
   * encrypted only for recipient.
   */
  private static KeyPair recipient;
  private static KeyPair stranger;

  @BeforeAll
  static void setUp() throws Exception {
    // The IAIK provider is registered only if absent, since the JVM-wide provider list outlives a
    // single test class.
    if (Security.getProvider("IAIK") == null) Security.addProvider(new iaik.security.provider.IAIK());
    recipient = TestCa.newKeyPair();
    stranger = TestCa.newKeyPair();
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  void wholeDocumentForAPublicKeyDecryptsWithItsPrivateKeyOnly() throws Exception {
    XmlEncryptor enc = XmlEncryptorFactory.getInstance();
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    enc.encryptXML(new ByteArrayInputStream(bytes(XML)), Collections.singletonList(recipient.getPublic()), encrypted);
    String e = encrypted.toString("UTF-8");
    // One EncryptedData with an EncryptedKey inside, the data encrypted with AES-256 in CBC mode.
    assertTrue(e.contains("EncryptedData") && e.contains("EncryptedKey") && e.contains("xmlenc#aes256-cbc"), e);
    assertFalse(e.contains("secret card") || e.contains("Kowalski"), e);

    List<EncryptedDataInfo> infos = enc.getEncryptedDataElements(new ByteArrayInputStream(encrypted.toByteArray()));
    assertEquals(1, infos.size());
    assertEquals("http://www.w3.org/2001/04/xmlenc#rsa-1_5", infos.get(0).getRecipientInfos().get(0).getAlgorithm());
    // A key wrapped with RSA PKCS#1 v1.5 is as long as the key's modulus, so 256 bytes fits a
    // 2048-bit recipient key.
    assertEquals(256, infos.get(0).getRecipientInfos().get(0).getEncryptedKey().length);

    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    enc.decryptXML(new ByteArrayInputStream(encrypted.toByteArray()), recipient.getPrivate(), decrypted);
    String d = decrypted.toString("UTF-8");
    // The decrypted text must hold the original markup with no EncryptedData left.
    assertTrue(d.contains(">Jan Kowalski</customer><card number=\"4111\"") && d.contains(">secret card</card></order>")
        && !d.contains("EncryptedData"), d);

    // The stranger's private key cannot unwrap the data key, and the encryptor reports this as a
    // CodedException.
    assertThrows(CodedException.class, () -> enc.decryptXML(new ByteArrayInputStream(encrypted.toByteArray()),
        stranger.getPrivate(), new ByteArrayOutputStream()));
  }

  @Test
  void elementsChosenByXPathWithASymmetricKey() throws Exception {
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128);
    SecretKey key = kg.generateKey();
    XmlEncryptor enc = XmlEncryptorFactory.getInstance();
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    // Only elements named card, in any namespace, are encrypted, so the customer text stays
    // readable. The 128-bit key shows up as aes128-cbc.
    enc.encryptXML(new ByteArrayInputStream(bytes(XML)), "//*[local-name()='card']", Collections.singletonList(key), encrypted);
    String e = encrypted.toString("UTF-8");
    assertTrue(e.contains("Jan Kowalski") && !e.contains("secret card") && e.contains("xmlenc#aes128-cbc"), e);

    List<String> ids = enc.getEncryptedDataElementIds(new ByteArrayInputStream(encrypted.toByteArray()));
    assertEquals(1, ids.size());
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    // Decrypts by the EncryptedData id with the same secret key; no key wrapping is involved.
    enc.decryptXML(new ByteArrayInputStream(encrypted.toByteArray()), ids.get(0), key, decrypted);
    String d = decrypted.toString("UTF-8");
    assertTrue(d.contains("<customer>Jan Kowalski</customer><card number=\"4111\"") && d.contains(">secret card</card></order>"), d);
  }

  @Test
  void eachElementChosenByXPathGetsItsOwnIdAndDecryptsById() throws Exception {
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order xmlns=\"urn:test\">"
        + "<card>first card</card><card>second card</card></order>";
    XmlEncryptor enc = XmlEncryptorFactory.getInstance();
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    // Both public keys are receivers, and each card element becomes its own EncryptedData.
    enc.encryptXML(new ByteArrayInputStream(bytes(xml)), "//*[local-name()='card']",
        List.of(recipient.getPublic(), stranger.getPublic()), encrypted);

    List<String> ids = enc.getEncryptedDataElementIds(new ByteArrayInputStream(encrypted.toByteArray()));
    assertEquals(2, ids.size());
    // A set of the ids has two members only if the two ids are distinct.
    assertEquals(2, new java.util.HashSet<>(ids).size(), ids.toString());
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    enc.decryptXML(new ByteArrayInputStream(encrypted.toByteArray()), ids.get(1), recipient.getPrivate(), decrypted);
    String d = decrypted.toString("UTF-8");
    // Only the element with the second id is decrypted; the first card stays encrypted, so its
    // text must be absent.
    assertTrue(d.contains(">second card</card>") && !d.contains("first card"), d);
  }

  @Test
  void tripleDesDataKeyWrappedForACertificateDecryptsWithThePrivateKey() throws Exception {
    // Initializes Apache XML Security before XMLCipher is used directly here.
    org.apache.xml.security.Init.init();
    SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
    java.security.cert.X509Certificate cert = pl.pelritec.procertum.TestPki.encryptionCertificate("CN=Anna Odbiorca,O=Test,C=PL", recipient);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes(XML)));
    // as an outside tool writes it: a tripledes-cbc data key wrapped with rsa-1_5 for the recipient's certificate
    XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_v1dot5);
    keyCipher.init(XMLCipher.WRAP_MODE, cert.getPublicKey());
    // The DESede data key is wrapped with the certificate's public key, and the wrapped key's
    // KeyInfo carries that public key's value.
    org.apache.xml.security.encryption.EncryptedKey ek = keyCipher.encryptKey(doc, key);
    org.apache.xml.security.keys.KeyInfo ekInfo = new org.apache.xml.security.keys.KeyInfo(doc);
    ekInfo.addKeyValue(cert.getPublicKey());
    ek.setKeyInfo(ekInfo);
    XMLCipher cipher = XMLCipher.getInstance(XMLCipher.TRIPLEDES);
    cipher.init(XMLCipher.ENCRYPT_MODE, key);
    org.apache.xml.security.keys.KeyInfo keyInfo = new org.apache.xml.security.keys.KeyInfo(doc);
    // The EncryptedKey goes inside the EncryptedData's KeyInfo, where the decryptor has to find
    // it.
    keyInfo.add(ek);
    cipher.getEncryptedData().setKeyInfo(keyInfo);
    // true encrypts the content of the root, so the order element stays and its children are
    // replaced.
    cipher.doFinal(doc, doc.getDocumentElement(), true);
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(encrypted));
    assertFalse(encrypted.toString("UTF-8").contains("secret card"));

    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    // Only the recipient's private key is given, so the encryptor has to unwrap the triple DES key
    // itself.
    XmlEncryptorFactory.getInstance().decryptXML(new ByteArrayInputStream(encrypted.toByteArray()), recipient.getPrivate(), decrypted);
    assertTrue(decrypted.toString("UTF-8").contains(">secret card</card></order>"), decrypted.toString("UTF-8"));
  }

  @Test
  void contentUsingAPrefixDeclaredAboveDecryptsBackToTheOriginal() throws Exception {
    String invoice = "<p:Invoice xmlns:p=\"urn:invoice\"><p:Parties><p:Buyer p:id=\"7\">Jan Kowalski</p:Buyer></p:Parties></p:Invoice>";
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128);
    SecretKey key = kg.generateKey();
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes(invoice)));
    // as an outside tool (xmlsec1, Santuario) writes it: the content of p:Parties, without the root's xmlns:p
    XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
    cipher.init(XMLCipher.ENCRYPT_MODE, key);
    // The first child of the root is p:Parties because the string has no whitespace between tags.
    // true encrypts only its content, so the encrypted fragment uses p without declaring it.
    cipher.doFinal(doc, (org.w3c.dom.Element) doc.getDocumentElement().getFirstChild(), true);
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(encrypted));
    assertFalse(encrypted.toString("UTF-8").contains("Kowalski"));

    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    XmlEncryptorFactory.getInstance().decryptXML(new ByteArrayInputStream(encrypted.toByteArray()), key, decrypted);
    // endsWith allows for an XML declaration written before the restored document.
    assertTrue(decrypted.toString("UTF-8").endsWith(invoice), decrypted.toString("UTF-8"));
  }

  @Test
  void binaryDataRoundTripAndReceiverRules() throws Exception {
    byte[] data = new byte[3000];
    // A fixed seed makes the 3000 bytes the same on every run.
    new java.util.Random(7).nextBytes(data);
    XmlEncryptor enc = XmlEncryptorFactory.getInstance();
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    enc.encryptBinary(new ByteArrayInputStream(data), Collections.singletonList(recipient.getPublic()), encrypted);
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    enc.decryptBinary(new ByteArrayInputStream(encrypted.toByteArray()), recipient.getPrivate(), decrypted);
    assertArrayEquals(data, decrypted.toByteArray());

    // a private key is no receiver
    assertThrows(IllegalArgumentException.class, () -> enc.encryptBinary(new ByteArrayInputStream(data),
        Collections.singletonList(recipient.getPrivate()), new ByteArrayOutputStream()));
  }
}
