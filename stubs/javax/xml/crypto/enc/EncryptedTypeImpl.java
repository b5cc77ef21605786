// Stand-in for the implementation behind the XML-encryption API javax.xml.crypto.enc (IAIK XSECT's EncryptedData and
// EncryptedKey): written from the callers. Encrypting hands on to Apache Santuario's XMLCipher (data: encryptData,
// keys: encryptKey); decrypting to the JDK's Cipher (algorithm names from Santuario's JCEMapper); the ds:KeyInfo is
// the JDK's (KeyInfoFactory), EncryptedKey entries in it are these objects. The element is written in XML Encryption
// 1.0 form (EncryptionMethod, KeyInfo, CipherData with CipherValue or CipherReference).
package javax.xml.crypto.enc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

abstract class EncryptedTypeImpl extends DOMStructure implements EncryptedType {
  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

  static {
    org.apache.xml.security.Init.init();
  }

  private final ToBeEncrypted plain; // null once unmarshalled
  private EncryptionMethod method;
  private KeyInfo keyInfo;
  private String id;
  private String type;
  private CipherData cipherData;
  private Element element;
  String recipient;
  String carriedKeyName;

  EncryptedTypeImpl(ToBeEncrypted plain, EncryptionMethod method, KeyInfo keyInfo, String id, CipherReference ref) {
    super(newDocument());
    this.plain = plain;
    this.method = method;
    this.keyInfo = keyInfo;
    this.id = id;
    this.type = plain.getType();
    this.cipherData = ref;
  }

  EncryptedTypeImpl(Element e, XMLCryptoContext context) throws MarshalException {
    super(e);
    plain = null;
    element = e;
    // Only Id, Type and Recipient are read, so MimeType and Encoding, which XML Encryption also
    // defines on this element, are neither kept nor written back by marshal.
    id = attr(e, "Id");
    type = attr(e, "Type");
    recipient = attr(e, "Recipient");
    // Children other than EncryptionMethod, KeyInfo, CipherData and CarriedKeyName are ignored in
    // this stub, such as EncryptionProperties or an EncryptedKey's ReferenceList, which XML
    // Encryption defines.
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() != Node.ELEMENT_NODE) continue;
      Element ce = (Element) c;
      if (is(ce, XENC, "EncryptionMethod")) {
        // Only the Algorithm attribute is read and the parameters stay null; XML Encryption's
        // method children such as KeySize or OAEPparams are dropped here.
        method = new Method(attr(ce, "Algorithm"), null);
      } else if (is(ce, XMLSignature.XMLNS, "KeyInfo")) {
        keyInfo = unmarshalKeyInfo(ce, context);
      } else if (is(ce, XENC, "CipherData")) {
        // Transforms inside a CipherReference are not read here, although XML Encryption applies
        // them to the dereferenced octets before decryption.
        for (Node d = ce.getFirstChild(); d != null; d = d.getNextSibling()) {
          if (d instanceof Element && is((Element) d, XENC, "CipherValue"))
            cipherData = new Value(Base64.getMimeDecoder().decode(d.getTextContent().trim()));
          else if (d instanceof Element && is((Element) d, XENC, "CipherReference"))
            cipherData = new Reference(attr((Element) d, "URI"));
        }
      } else if (is(ce, XENC, "CarriedKeyName")) {
        carriedKeyName = ce.getTextContent();
      }
    }
    // XML Encryption makes EncryptionMethod optional, leaving the algorithm to be known by other
    // means; this stub rejects such an element instead.
    if (method == null || cipherData == null) throw new MarshalException(e.getLocalName() + " without EncryptionMethod or CipherData");
  }

  abstract String localName();

  public Node getNode() {
    return element != null ? element : super.getNode();
  }

  public String getId() {
    return id;
  }

  public EncryptionMethod getEncryptionMethod() {
    return method;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo;
  }

  public CipherData getCipherData() {
    return cipherData;
  }

  public InputStream getCipherText() {
    return cipherData instanceof Value ? new ByteArrayInputStream(((Value) cipherData).value)
        : cipherData instanceof Reference && ((Reference) cipherData).text != null
            ? new ByteArrayInputStream(((Reference) cipherData).text) : null;
  }

  public void encrypt(DOMEncryptContext context) throws XMLEncryptionException, MarshalException {
    if (plain == null) throw new XMLEncryptionException("Already encrypted: " + localName());
    java.security.Key key = selectKey(context, KeySelector.Purpose.ENCRYPT);
    String alg = method.getAlgorithm();
    byte[] cipherText;
    try {
      XMLCipher cipher = XMLCipher.getInstance(alg);
      if (plain instanceof ToBeEncryptedKey) {
        cipher.init(XMLCipher.WRAP_MODE, key);
        cipherText = decode(cipher.encryptKey(newDocument(), ((ToBeEncryptedKey) plain).getKey()).getCipherData());
      } else {
        cipher.init(XMLCipher.ENCRYPT_MODE, jceKey(key, alg));
        cipherText = decode(cipher.encryptData(newDocument(), null, new ByteArrayInputStream(plain.getOctets())).getCipherData());
      }
    } catch (XMLEncryptionException e) {
      throw e;
    } catch (Exception e) {
      throw new XMLEncryptionException(e);
    }
    if (cipherData instanceof Reference) ((Reference) cipherData).text = cipherText;
    else cipherData = new Value(cipherText);

    Node parent = context.getParent();
    Node at = parent != null ? parent : plain.getContextNode();
    Document doc = at == null ? newDocument() : at instanceof Document ? (Document) at : at.getOwnerDocument();
    element = marshal(doc, context);
    if (parent != null) parent.appendChild(element);
    else plain.replaceWith(element);
  }

  private Element marshal(Document doc, DOMCryptoContext context) throws MarshalException {
    Element e = doc.createElementNS(XENC, "xenc:" + localName());
    e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xenc", XENC);
    if (id != null) {
      e.setAttributeNS(null, "Id", id);
      e.setIdAttributeNS(null, "Id", true);
    }
    if (type != null) e.setAttributeNS(null, "Type", type);
    if (recipient != null && !recipient.isEmpty()) e.setAttributeNS(null, "Recipient", recipient);
    child(e, "EncryptionMethod").setAttributeNS(null, "Algorithm", method.getAlgorithm());
    if (keyInfo != null) keyInfo.marshal(new DOMStructure(e), context);
    Element cd = child(e, "CipherData");
    if (cipherData instanceof Reference) child(cd, "CipherReference").setAttributeNS(null, "URI", ((Reference) cipherData).uri);
    else child(cd, "CipherValue").setTextContent(Base64.getEncoder().encodeToString(((Value) cipherData).value));
    if (carriedKeyName != null) child(e, "CarriedKeyName").setTextContent(carriedKeyName);
    return e;
  }

  public InputStream decrypt(XMLCryptoContext context) throws XMLEncryptionException {
    return new ByteArrayInputStream(decryptOctets(context));
  }

  byte[] decryptOctets(XMLCryptoContext context) throws XMLEncryptionException {
    java.security.Key key = selectKey(context, KeySelector.Purpose.DECRYPT);
    String alg = method.getAlgorithm();
    try {
      byte[] c = cipherText(context);
      Cipher cipher = Cipher.getInstance(JCEMapper.translateURItoJCEID(alg));
      if (key instanceof PrivateKey) {
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(c);
      }
      int iv = JCEMapper.getIVLengthFromURI(alg) / 8;
      cipher.init(Cipher.DECRYPT_MODE, jceKey(key, alg), new IvParameterSpec(c, 0, iv));
      return cipher.doFinal(c, iv, c.length - iv);
    } catch (XMLEncryptionException e) {
      throw e;
    } catch (Exception e) {
      throw new XMLEncryptionException(e);
    }
  }

  private byte[] cipherText(XMLCryptoContext context) throws Exception {
    if (cipherData instanceof Value) return ((Value) cipherData).value;
    Reference ref = (Reference) cipherData;
    URIDereferencer d = context.getURIDereferencer();
    if (d != null) {
      javax.xml.crypto.Data data = d.dereference(ref, context);
      if (!(data instanceof OctetStreamData)) throw new XMLEncryptionException("CipherReference is not an octet stream: " + ref.uri);
      return ((OctetStreamData) data).getOctetStream().readAllBytes();
    }
    java.net.URI uri = context.getBaseURI() == null ? new java.net.URI(ref.uri) : new java.net.URI(context.getBaseURI()).resolve(ref.uri);
    try (InputStream in = uri.toURL().openStream()) {
      return in.readAllBytes();
    }
  }

  private java.security.Key selectKey(XMLCryptoContext context, KeySelector.Purpose purpose) throws XMLEncryptionException {
    try {
      java.security.Key k = context.getKeySelector().select(keyInfo, purpose, method, context).getKey();
      if (k == null) throw new XMLEncryptionException("No key for " + localName());
      return k;
    } catch (javax.xml.crypto.KeySelectorException e) {
      throw new XMLEncryptionException(e);
    }
  }

  private static java.security.Key jceKey(java.security.Key key, String alg) {
    String jca = JCEMapper.getJCEKeyAlgorithmFromURI(alg);
    return jca == null || jca.equals(key.getAlgorithm()) ? key : new SecretKeySpec(key.getEncoded(), jca);
  }

  private static byte[] decode(org.apache.xml.security.encryption.CipherData cd) throws Exception {
    return Base64.getMimeDecoder().decode(cd.getCipherValue().getValue());
  }

  private static KeyInfo unmarshalKeyInfo(Element ki, XMLCryptoContext context) throws MarshalException {
    KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
    KeyInfo parsed = kif.unmarshalKeyInfo(new DOMStructure(ki));
    List<XMLStructure> content = new ArrayList<>();
    for (Object o : parsed.getContent()) {
      if (o instanceof DOMStructure && ((DOMStructure) o).getNode() instanceof Element
          && is((Element) ((DOMStructure) o).getNode(), XENC, "EncryptedKey"))
        o = new Key((Element) ((DOMStructure) o).getNode(), context);
      content.add((XMLStructure) o);
    }
    return kif.newKeyInfo(content, parsed.getId());
  }

  private static boolean is(Element e, String ns, String name) {
    return ns.equals(e.getNamespaceURI()) && name.equals(e.getLocalName());
  }

  private static String attr(Element e, String name) {
    return e.hasAttributeNS(null, name) ? e.getAttributeNS(null, name) : null;
  }

  private static Element child(Element parent, String name) {
    Element c = parent.getOwnerDocument().createElementNS(XENC, "xenc:" + name);
    parent.appendChild(c);
    return c;
  }

  static Document newDocument() {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().newDocument();
    } catch (javax.xml.parsers.ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null) throw new NullPointerException();
    return false;
  }

  static final class Data extends EncryptedTypeImpl implements EncryptedData {
    Data(ToBeEncrypted plain, EncryptionMethod m, KeyInfo ki, String id, CipherReference ref) {
      super(plain, m, ki, id, ref);
    }

    Data(Element e, XMLCryptoContext context) throws MarshalException {
      super(e, context);
    }

    String localName() {
      return "EncryptedData";
    }

    public void decryptAndReplace(DOMDecryptContext context) throws XMLEncryptionException {
      byte[] octets = decryptOctets(context);
      Element e = (Element) getNode();
      Node parent = e.getParentNode();
      Document doc = e.getOwnerDocument();
      String type = getType();
      if (type != null && (type.equals(XENC + "Element") || type.equals(XENC + "Content"))) {
        try {
          DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
          f.setNamespaceAware(true);
          // parsed in the context of the EncryptedData's parent: the wrapper declares the namespaces in scope there
          StringBuilder xml = new StringBuilder("<wrapper");
          java.util.Set<String> declared = new java.util.HashSet<>();
          for (Node a = parent; a instanceof Element; a = a.getParentNode())
            for (int i = 0; i < a.getAttributes().getLength(); i++) {
              Node d = a.getAttributes().item(i);
              if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(d.getNamespaceURI()) && declared.add(d.getNodeName()))
                xml.append(' ').append(d.getNodeName()).append("=\"").append(d.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
            }
          xml.append('>').append(new String(octets, StandardCharsets.UTF_8)).append("</wrapper>");
          Element w = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
          for (Node n = w.getFirstChild(); n != null; n = n.getNextSibling())
            parent.insertBefore(doc.importNode(n, true), e);
        } catch (Exception ex) {
          throw new XMLEncryptionException(ex);
        }
      } else {
        parent.insertBefore(doc.createTextNode(new String(octets, StandardCharsets.UTF_8)), e);
      }
      parent.removeChild(e);
    }
  }

  String getType() {
    return type;
  }

  static final class Key extends EncryptedTypeImpl implements EncryptedKey {
    Key(ToBeEncryptedKey plain, EncryptionMethod m, KeyInfo ki, String id) {
      super(plain, m, ki, id, null);
    }

    Key(Element e, XMLCryptoContext context) throws MarshalException {
      super(e, context);
    }

    String localName() {
      return "EncryptedKey";
    }
  }

  static final class Method implements EncryptionMethod {
    private final String algorithm;
    private final AlgorithmParameterSpec params;

    Method(String algorithm, AlgorithmParameterSpec params) {
      if (algorithm == null) throw new NullPointerException("algorithm");
      this.algorithm = algorithm;
      this.params = params;
    }

    public String getAlgorithm() {
      return algorithm;
    }

    public AlgorithmParameterSpec getParameterSpec() {
      return params;
    }

    public boolean isFeatureSupported(String feature) {
      if (feature == null) throw new NullPointerException();
      return false;
    }
  }

  static final class Value implements CipherValue {
    final byte[] value;

    Value(byte[] value) {
      this.value = value;
    }

    public byte[] getValue() {
      return value.clone();
    }
  }

  static final class Reference implements CipherReference {
    final String uri;
    byte[] text; // the cipher text after encrypt, for getCipherText

    Reference(String uri) {
      if (uri == null) throw new NullPointerException("uri");
      this.uri = uri;
    }

    public String getURI() {
      return uri;
    }

    public String getType() {
      return null;
    }
  }
}
