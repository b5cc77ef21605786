// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.Object: called members only; a PKCS#11 object (or a
// template) as a table of attributes, read from the token through the JDK's
// sun.security.pkcs11.wrapper.PKCS11.C_GetAttributeValue.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Supplier;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class Object implements Cloneable {
  private static final long CKR_ATTRIBUTE_SENSITIVE = 0x11L;
  private static final long CKR_ATTRIBUTE_TYPE_INVALID = 0x12L;

  protected Hashtable<Long, Attribute> attributeTable = new Hashtable<>();
  protected long objectHandle = -1;

  /** A template with no attributes. */
  protected Object() {
  }

  protected Object(long objectClass) {
    add(new LongAttribute(CKA_CLASS)).setLongValue(objectClass);
  }

  protected <A extends Attribute> A add(A attribute) {
    attributeTable.put(attribute.type, attribute);
    return attribute;
  }

  @SuppressWarnings("unchecked")
  protected <A extends Attribute> A attr(long type) {
    return (A) attributeTable.get(type);
  }

  /** A copy with copies of the attributes, so changing the copy leaves this object as it is. */
  public java.lang.Object clone() {
    try {
      Object copy = (Object) super.clone();
      copy.attributeTable = new Hashtable<>();
      for (Attribute a : attributeTable.values()) {
        copy.attributeTable.put(a.type, a.copy());
      }
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public Hashtable<Long, Attribute> getAttributeTable() {
    return attributeTable;
  }

  public LongAttribute getObjectClass() {
    return attr(CKA_CLASS);
  }

  public long getObjectHandle() {
    return objectHandle;
  }

  public static String getObjectClassName(Long objectClass) {
    long c = objectClass;
    return c == CKO_DATA ? "Data" : c == CKO_CERTIFICATE ? "Certificate" : c == CKO_PUBLIC_KEY ? "Public Key"
        : c == CKO_PRIVATE_KEY ? "Private Key" : c == CKO_SECRET_KEY ? "Secret Key" : c == CKO_HW_FEATURE ? "Hardware Feature"
        : c == CKO_DOMAIN_PARAMETERS ? "Domain Parameters" : "0x" + Long.toHexString(c);
  }

  /** The present attributes, as the JDK's template. */
  public CK_ATTRIBUTE[] toCkAttributes() {
    List<CK_ATTRIBUTE> list = new ArrayList<>();
    for (Attribute a : attributeTable.values()) {
      if (a.isPresent()) {
        list.add(a.toCkAttribute());
      }
    }
    return list.toArray(new CK_ATTRIBUTE[0]);
  }

  /** Reads the object with this handle: its class and type decide the class made, then each attribute is read. */
  public static Object getInstance(Session session, long objectHandle) throws TokenException {
    sun.security.pkcs11.wrapper.PKCS11 p11 = session.getToken().getSlot().getModule().getPKCS11Module().jdk;
    long h = session.getSessionHandle();
    long cls = readLong(p11, h, objectHandle, CKA_CLASS);
    Object object;
    if (cls == CKO_PRIVATE_KEY || cls == CKO_PUBLIC_KEY || cls == CKO_SECRET_KEY) {
      long keyType = readLong(p11, h, objectHandle, CKA_KEY_TYPE);
      object = key(cls, keyType);
    } else if (cls == CKO_CERTIFICATE) {
      long certType = readLong(p11, h, objectHandle, CKA_CERTIFICATE_TYPE);
      object = certType == CKC_X_509 ? new X509PublicKeyCertificate()
          : certType == CKC_X_509_ATTR_CERT ? new X509AttributeCertificate() : new Certificate(certType);
    } else {
      object = new Storage(cls);
    }
    object.objectHandle = objectHandle;
    for (Attribute a : object.attributeTable.values()) {
      CK_ATTRIBUTE[] one = {new CK_ATTRIBUTE(a.type)};
      try {
        p11.C_GetAttributeValue(h, objectHandle, one);
        a.setSensitive(false);
        a.setFromToken(one[0].pValue);
      } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
        if (e.getErrorCode() == CKR_ATTRIBUTE_SENSITIVE) {
          a.set(null);
          a.setSensitive(true);
        } else if (e.getErrorCode() == CKR_ATTRIBUTE_TYPE_INVALID) {
          a.set(null);
        } else {
          throw new PKCS11Exception(e);
        }
      }
    }
    return object;
  }

  private static long readLong(sun.security.pkcs11.wrapper.PKCS11 p11, long h, long handle, long type) throws PKCS11Exception {
    LongAttribute a = new LongAttribute(type);
    CK_ATTRIBUTE[] one = {new CK_ATTRIBUTE(type)};
    try {
      p11.C_GetAttributeValue(h, handle, one);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
    a.setFromToken(one[0].pValue);
    return a.getLongValue();
  }

  private static Object key(long cls, long keyType) {
    Supplier<Object> s = null;
    if (cls == CKO_PRIVATE_KEY) {
      s = keyType == CKK_RSA ? RSAPrivateKey::new : keyType == CKK_DSA ? DSAPrivateKey::new
          : keyType == CKK_DH ? DHPrivateKey::new : keyType == CKK_EC ? ECDSAPrivateKey::new
          : keyType == CKK_KEA ? KEAPrivateKey::new : PrivateKey::new;
    } else if (cls == CKO_PUBLIC_KEY) {
      s = keyType == CKK_RSA ? RSAPublicKey::new : keyType == CKK_DSA ? DSAPublicKey::new
          : keyType == CKK_DH ? DHPublicKey::new : keyType == CKK_EC ? ECDSAPublicKey::new
          : keyType == CKK_KEA ? KEAPublicKey::new : PublicKey::new;
    } else {
      s = keyType == CKK_AES ? AESSecretKey::new : keyType == CKK_BLOWFISH ? BlowfishSecretKey::new
          : keyType == CKK_CAST128 ? CAST128SecretKey::new : keyType == CKK_CAST3 ? CAST3SecretKey::new
          : keyType == CKK_CAST ? CASTSecretKey::new : keyType == CKK_DES ? DESSecretKey::new
          : keyType == CKK_DES2 ? DES2SecretKey::new : keyType == CKK_DES3 ? DES3SecretKey::new
          : keyType == CKK_GENERIC_SECRET ? GenericSecretKey::new : keyType == CKK_IDEA ? IDEASecretKey::new
          : keyType == CKK_RC2 ? RC2SecretKey::new : keyType == CKK_RC4 ? RC4SecretKey::new
          : keyType == CKK_RC5 ? RC5SecretKey::new : keyType == CKK_TWOFISH ? TwofishSecretKey::new
          : SecretKey::new;
    }
    return s.get();
  }

  /**
   * Unlike IAIK's toString, which names each attribute, this stub prints the class name, the
   * handle and each attribute by its hex CKA code.
   */
  public String toString() {
    StringBuilder b = new StringBuilder(getClass().getSimpleName()).append(" handle ").append(objectHandle);
    for (Attribute a : attributeTable.values()) {
      b.append("\n  ").append(a);
    }
    return b.toString();
  }
}
