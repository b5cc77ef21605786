// Stand-in for the XML-encryption API's javax.xml.crypto.enc.XMLEncryptionFactory (IAIK XSECT): called members only,
// written from the callers; makes and unmarshals the XML Encryption structures (EncryptedTypeImpl: Santuario's
// XMLCipher encrypts, the JDK decrypts and does the KeyInfo; canonicalization methods from the JDK's XMLDSig).
package javax.xml.crypto.enc;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLEncryptionFactory {
  private XMLEncryptionFactory() {
  }

  /**
   * The provider argument is ignored here and only "DOM" is accepted, whereas the library's
   * factory takes its implementation from the given provider.
   */
  public static XMLEncryptionFactory getInstance(String mechanismType, Provider provider) {
    if (!"DOM".equals(mechanismType)) throw new IllegalArgumentException("Only the DOM mechanism is supported: " + mechanismType);
    return new XMLEncryptionFactory();
  }

  /**
   * The keySize argument is dropped in this stub, so the EncryptionMethod carries no KeySize,
   * unlike the library's, which records it.
   */
  public EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize, AlgorithmParameterSpec params) {
    return new EncryptedTypeImpl.Method(algorithm, params);
  }

  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return XMLSignatureFactory.getInstance("DOM").newCanonicalizationMethod(algorithm, params);
  }

  public CipherReference newCipherReference(String uri, List<?> transforms) {
    // This stub rejects any non-empty transform list with UnsupportedOperationException, while the
    // library's CipherReference keeps its transforms.
    if (transforms != null && !transforms.isEmpty()) throw new UnsupportedOperationException("CipherReference transforms");
    return new EncryptedTypeImpl.Reference(uri);
  }

  public EncryptedData newEncryptedData(ToBeEncrypted data, EncryptionMethod method, KeyInfo keyInfo,
      List<? extends XMLStructure> properties, String id) {
    return newEncryptedData(data, method, keyInfo, properties, id, null);
  }

  public EncryptedData newEncryptedData(ToBeEncrypted data, EncryptionMethod method, KeyInfo keyInfo,
      List<? extends XMLStructure> properties, String id, CipherReference reference) {
    // EncryptionProperties are not supported here: a non-empty list throws
    // UnsupportedOperationException instead of being placed in the EncryptedData as the library
    // does.
    noProperties(properties);
    return new EncryptedTypeImpl.Data(data, method, keyInfo, id, reference);
  }

  public EncryptedKey newEncryptedKey(ToBeEncryptedKey key, EncryptionMethod method, KeyInfo keyInfo,
      List<? extends XMLStructure> properties, List<? extends XMLStructure> referenceList, String id,
      String carriedKeyName, String recipient) {
    noProperties(properties);
    // A non-empty ReferenceList or properties list throws in this stub, while the library writes
    // them into the EncryptedKey.
    noProperties(referenceList);
    EncryptedTypeImpl.Key k = new EncryptedTypeImpl.Key(key, method, keyInfo, id);
    k.recipient = recipient;
    k.carriedKeyName = carriedKeyName;
    return k;
  }

  public EncryptedType unmarshalEncryptedType(DOMDecryptContext context) throws MarshalException {
    Node n = context.getNode();
    if (n.getNodeType() != Node.ELEMENT_NODE || !EncryptedTypeImpl.XENC.equals(n.getNamespaceURI()))
      throw new MarshalException("Not an XML Encryption element: " + n.getNodeName());
    if ("EncryptedData".equals(n.getLocalName())) return new EncryptedTypeImpl.Data((Element) n, context);
    if ("EncryptedKey".equals(n.getLocalName())) return new EncryptedTypeImpl.Key((Element) n, context);
    throw new MarshalException("Not an EncryptedData or EncryptedKey: " + n.getNodeName());
  }

  private static void noProperties(List<?> l) {
    if (l != null && !l.isEmpty()) throw new UnsupportedOperationException("EncryptionProperties and ReferenceList");
  }
}
