// Stand-in for IAIK's iaik.xml.crypto.dsig.keyinfo.EccelerateDSAKeyValueImpl (the ECDSAKeyValue of IAIK's ECCelerate
// library): called members only, written from the callers; the same RFC 4050 element as ECDSAKeyValueTypeImpl.
package iaik.xml.crypto.dsig.keyinfo;

import java.security.PublicKey;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class EccelerateDSAKeyValueImpl extends ECDSAKeyValueTypeImpl {
  public EccelerateDSAKeyValueImpl(PublicKey key) {
    super(key);
  }

  public EccelerateDSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public static KeyValueType newInstance(PublicKey key) {
    return new ECDSAKeyValueTypeImpl(key);
  }
}
