// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Session: called members only; a session on a Token, each
// call handed on to the JDK's sun.security.pkcs11.wrapper.PKCS11 (C_InitPIN/C_SetPIN, which it lacks, through JNA).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.util.Arrays;
import com.sun.jna.NativeLong;
import java.nio.charset.StandardCharsets;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Session {
  private final Token token;
  private final long sessionHandle;

  protected Session(Token token, long sessionHandle) {
    this.token = token;
    this.sessionHandle = sessionHandle;
  }

  public Token getToken() {
    return token;
  }

  public long getSessionHandle() {
    return sessionHandle;
  }

  private PKCS11 p11() {
    return token.getSlot().getModule().getPKCS11Module().jdk;
  }

  private static CK_ATTRIBUTE[] template(iaik.pkcs.pkcs11.objects.Object template) {
    return template == null ? new CK_ATTRIBUTE[0] : template.toCkAttributes();
  }

  private iaik.pkcs.pkcs11.objects.Object read(long handle) throws TokenException {
    return iaik.pkcs.pkcs11.objects.Object.getInstance(this, handle);
  }

  public void closeSession() throws TokenException {
    try {
      p11().C_CloseSession(sessionHandle);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public SessionInfo getSessionInfo() throws TokenException {
    try {
      return new SessionInfo(p11().C_GetSessionInfo(sessionHandle));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  /** userType true logs the normal user in (CKU_USER), false the security officer (CKU_SO). */
  public void login(boolean userType, char[] pin) throws TokenException {
    try {
      p11().C_Login(sessionHandle, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void logout() throws TokenException {
    try {
      p11().C_Logout(sessionHandle);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  /** The JDK's wrapper has no C_InitPIN: the library's own export is called through JNA on this session. */
  public void initPIN(char[] pin) throws TokenException {
    byte[] p = utf8(pin);
    token.getSlot().getModule().callNative("C_InitPIN", new NativeLong(sessionHandle), p, new NativeLong(p.length));
  }

  /** The JDK's wrapper has no C_SetPIN: the library's own export is called through JNA on this session. */
  public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
    byte[] o = utf8(oldPin);
    byte[] n = utf8(newPin);
    token.getSlot().getModule().callNative("C_SetPIN", new NativeLong(sessionHandle), o, new NativeLong(o.length), n,
        new NativeLong(n.length));
  }

  private static byte[] utf8(char[] pin) {
    return pin == null ? new byte[0] : new String(pin).getBytes(StandardCharsets.UTF_8);
  }

  public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    try {
      return read(p11().C_CreateObject(sessionHandle, template(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public iaik.pkcs.pkcs11.objects.Object copyObject(iaik.pkcs.pkcs11.objects.Object source,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    try {
      return read(p11().C_CopyObject(sessionHandle, source.getObjectHandle(), template(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object, iaik.pkcs.pkcs11.objects.Object template)
      throws TokenException {
    try {
      p11().C_SetAttributeValue(sessionHandle, object.getObjectHandle(), template(template));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
    try {
      p11().C_DestroyObject(sessionHandle, object.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  /** A null template finds every object the session can see. */
  public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    try {
      p11().C_FindObjectsInit(sessionHandle, template(template));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
    long[] handles;
    try {
      handles = p11().C_FindObjects(sessionHandle, maxObjectCount);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
    iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[handles.length];
    for (int i = 0; i < handles.length; i++) {
      objects[i] = read(handles[i]);
    }
    return objects;
  }

  public void findObjectsFinal() throws TokenException {
    try {
      p11().C_FindObjectsFinal(sessionHandle);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void digestInit(Mechanism mechanism) throws TokenException {
    try {
      p11().C_DigestInit(sessionHandle, mechanism.toCkMechanism());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void digestUpdate(byte[] part) throws TokenException {
    try {
      p11().C_DigestUpdate(sessionHandle, 0, part, 0, part.length);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public byte[] digestFinal() throws TokenException {
    byte[] buffer = new byte[128];
    try {
      return Arrays.copyOf(buffer, p11().C_DigestFinal(sessionHandle, buffer, 0, buffer.length));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void signInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      p11().C_SignInit(sessionHandle, mechanism.toCkMechanism(), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public byte[] sign(byte[] data) throws TokenException {
    try {
      return p11().C_Sign(sessionHandle, data);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void signUpdate(byte[] part) throws TokenException {
    try {
      p11().C_SignUpdate(sessionHandle, 0, part, 0, part.length);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public byte[] signFinal() throws TokenException {
    try {
      return p11().C_SignFinal(sessionHandle, 0);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      p11().C_VerifyInit(sessionHandle, mechanism.toCkMechanism(), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  /** Fails with CKR_SIGNATURE_INVALID when the signature does not verify. */
  public void verify(byte[] data, byte[] signature) throws TokenException {
    try {
      p11().C_Verify(sessionHandle, data, signature);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void verifyUpdate(byte[] part) throws TokenException {
    try {
      p11().C_VerifyUpdate(sessionHandle, 0, part, 0, part.length);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void verifyFinal(byte[] signature) throws TokenException {
    try {
      p11().C_VerifyFinal(sessionHandle, signature);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object template)
      throws TokenException {
    try {
      return read(p11().C_GenerateKey(sessionHandle, mechanism.toCkMechanism(), template(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public KeyPair generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
      iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
    long[] handles;
    try {
      handles = p11().C_GenerateKeyPair(sessionHandle, mechanism.toCkMechanism(), template(publicKeyTemplate),
          template(privateKeyTemplate));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
    return new KeyPair((PublicKey) read(handles[0]), (PrivateKey) read(handles[1]));
  }

  public Key deriveKey(Mechanism mechanism, Key baseKey,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    try {
      return (Key) read(p11().C_DeriveKey(sessionHandle, mechanism.toCkMechanism(), baseKey.getObjectHandle(),
          template(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public byte[] generateRandom(int numberOfBytes) throws TokenException {
    byte[] random = new byte[numberOfBytes];
    try {
      p11().C_GenerateRandom(sessionHandle, random);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
    return random;
  }

  public void seedRandom(byte[] seed) throws TokenException {
    try {
      p11().C_SeedRandom(sessionHandle, seed);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public boolean equals(Object o) {
    return o instanceof Session && ((Session) o).sessionHandle == sessionHandle && ((Session) o).token.equals(token);
  }

  public int hashCode() {
    return Long.hashCode(sessionHandle);
  }

  public String toString() {
    return "Session " + sessionHandle + " of " + token;
  }
}
