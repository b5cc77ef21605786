// Stand-in for IAIK's iaik.xml.crypto.utils.KeySelectorImpl: called members only, written from the callers; selects
// the verification key from a signature's KeyInfo: the public key of an X509Data certificate, or a KeyValue.
package iaik.xml.crypto.utils;

import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

public class KeySelectorImpl extends KeySelector {
  public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {
    if (keyInfo == null) throw new KeySelectorException("The signature has no KeyInfo.");
    for (Object o : keyInfo.getContent()) {
      PublicKey key = null;
      if (o instanceof X509Data) {
        for (Object c : ((X509Data) o).getContent())
          if (c instanceof X509Certificate) {
            key = ((X509Certificate) c).getPublicKey();
            break;
          }
      } else if (o instanceof KeyValue) {
        try {
          key = ((KeyValue) o).getPublicKey();
        } catch (KeyException e) {
          throw new KeySelectorException(e);
        }
      }
      if (key != null) {
        final Key k = key;
        return () -> k;
      }
    }
    throw new KeySelectorException("No public key found in KeyInfo.");
  }
}
