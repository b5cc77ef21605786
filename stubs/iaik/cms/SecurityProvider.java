// Stand-in for IAIK's iaik.cms.SecurityProvider: called members only, written from the callers; hands on to the JCA (JDK and Bouncy Castle).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import java.io.OutputStream;
import java.security.*;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityProvider {
  public static final int SIGNATURE_NONE = 0;
  public static final int SIGNATURE_SIGN = 1;
  public static final int SIGNATURE_VERIFY = 2;

  private static SecurityProvider current;
  private final String providerName;

  static {
    if (Security.getProvider("BC") == null) Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
  }

  public SecurityProvider() {
    this(null);
  }

  public SecurityProvider(String providerName) {
    this.providerName = providerName;
  }

  public static synchronized SecurityProvider getSecurityProvider() {
    if (current == null) current = new IaikProvider();
    return current;
  }

  public static synchronized void setSecurityProvider(SecurityProvider provider) {
    current = provider;
  }

  private Provider named() {
    return providerName == null ? null : Security.getProvider(providerName);
  }

  public Signature getSignature(String algorithm, int mode, Key key) throws InvalidKeyException, NoSuchAlgorithmException {
    Signature sig;
    Provider p = named();
    try {
      sig = p != null ? Signature.getInstance(algorithm, p) : Signature.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      sig = Signature.getInstance(algorithm, Security.getProvider("BC"));
    }
    if (mode == SIGNATURE_SIGN) sig.initSign((PrivateKey) key);
    else if (mode == SIGNATURE_VERIFY) sig.initVerify((PublicKey) key);
    return sig;
  }

  public Signature getSignature(AlgorithmID algorithm, int mode, Key key) throws InvalidKeyException, NoSuchAlgorithmException {
    return getSignature(algorithm.getImplementationName(), mode, key);
  }

  public MessageDigest getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(algorithm.getImplementationName());
  }

  public byte[] getHash(AlgorithmID algorithm, byte[] data) throws NoSuchAlgorithmException {
    return getMessageDigest(algorithm).digest(data);
  }

  public byte[] getHash(String algorithm, byte[] data) throws NoSuchAlgorithmException {
    AlgorithmID id = AlgorithmID.getAlgorithmID(algorithm);
    return MessageDigest.getInstance(id != null ? id.getImplementationName() : algorithm).digest(data);
  }

  public SecureRandom getSecureRandom() {
    return new SecureRandom();
  }

  /** The digest algorithms named by a micalg parameter ("sha-256,sha1"). */
  public AlgorithmID[] getMicAlgs(String micAlg) {
    List<AlgorithmID> out = new ArrayList<>();
    for (String s : micAlg.split(",")) {
      String n = s.trim().toLowerCase().replace("-", "");
      AlgorithmID id = AlgorithmID.getAlgorithmID(n.equals("sha1") ? "sha1" : n);
      if (id != null) out.add(id);
    }
    return out.toArray(new AlgorithmID[0]);
  }

  public String getMicAlg(AlgorithmID digest) throws NoSuchAlgorithmException {
    return digest.getImplementationName().toLowerCase().replace("sha-1", "sha1");
  }

  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    ASN1Object p = algorithm.getParameter();
    if (p == null || p.isA(iaik.asn1.ASN.NULL)) return null;
    try {
      AlgorithmParameters params;
      try {
        params = AlgorithmParameters.getInstance(algorithm.getRawImplementationName());
      } catch (NoSuchAlgorithmException e) {
        params = AlgorithmParameters.getInstance(algorithm.getAlgorithm().getID(), Security.getProvider("BC"));
      }
      params.init(DerCoder.encode(p));
      return params;
    } catch (java.io.IOException e) {
      throw new NoSuchAlgorithmException("Cannot read parameters of " + algorithm + ": " + e.getMessage());
    }
  }

  static String wrapCipherName(AlgorithmID keyEncAlg) throws NoSuchAlgorithmException {
    String oid = keyEncAlg.getAlgorithm().getID();
    if (oid.equals("1.2.840.113549.1.1.1")) return "RSA/ECB/PKCS1Padding";
    if (oid.equals("1.2.840.113549.1.1.7")) return "RSA/ECB/OAEPPadding";
    return keyEncAlg.getImplementationName();
  }

  public byte[] wrapKey(SecretKey cek, AlgorithmID keyEncAlg, Key kek, AlgorithmParameters params) throws CMSException {
    try {
      Cipher c = Cipher.getInstance(wrapCipherName(keyEncAlg));
      if (params != null) c.init(Cipher.WRAP_MODE, kek, params, getSecureRandom());
      else c.init(Cipher.WRAP_MODE, kek, getSecureRandom());
      return c.wrap(cek);
    } catch (GeneralSecurityException e) {
      throw new CMSException("Key wrapping failed: " + e);
    }
  }

  public SecretKey unwrapKey(byte[] wrapped, AlgorithmID keyEncAlg, Key kek, AlgorithmParameters params, String cekAlgName) throws CMSException {
    try {
      Cipher c = Cipher.getInstance(wrapCipherName(keyEncAlg));
      if (params != null) c.init(Cipher.UNWRAP_MODE, kek, params);
      else c.init(Cipher.UNWRAP_MODE, kek);
      return (SecretKey) c.unwrap(wrapped, cekAlgName, Cipher.SECRET_KEY);
    } catch (GeneralSecurityException e) {
      throw new CMSException("Key unwrapping failed: " + e);
    }
  }

  /** PBKDF2 key derivation (RFC 3211/8018): salt and iteration count from the spec (PBEParameterSpec) or the algorithm's parameters. */
  public SecretKey deriveKey(char[] password, AlgorithmID kdf, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    byte[] salt;
    int iterations;
    int len = 16;
    String prf = "PBKDF2WithHmacSHA1";
    if (spec instanceof javax.crypto.spec.PBEParameterSpec) {
      salt = ((javax.crypto.spec.PBEParameterSpec) spec).getSalt();
      iterations = ((javax.crypto.spec.PBEParameterSpec) spec).getIterationCount();
      if (kdf.getParameter() == null || kdf.getParameter().isA(iaik.asn1.ASN.NULL))
        kdf.setParameter(Utils.iaik(new org.bouncycastle.asn1.pkcs.PBKDF2Params(salt, iterations)));
    } else if (kdf.getParameter() != null && !kdf.getParameter().isA(iaik.asn1.ASN.NULL)) {
      org.bouncycastle.asn1.pkcs.PBKDF2Params p = org.bouncycastle.asn1.pkcs.PBKDF2Params.getInstance(Utils.bc(kdf.getParameter()));
      salt = p.getSalt();
      iterations = p.getIterationCount().intValue();
      if (p.getKeyLength() != null) len = p.getKeyLength().intValue();
      if (p.getPrf().getAlgorithm().equals(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_hmacWithSHA256)) prf = "PBKDF2WithHmacSHA256";
    } else {
      throw new InvalidAlgorithmParameterException("No salt and iteration count for " + kdf);
    }
    try {
      byte[] k = SecretKeyFactory.getInstance(prf).generateSecret(new PBEKeySpec(password, salt, iterations, len * 8)).getEncoded();
      return new SecretKeySpec(k, "AES");
    } catch (java.security.spec.InvalidKeySpecException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage(), e);
    }
  }

  public ASN1Object getASN1OriginatorPublicKey(PublicKey key) throws CMSException {
    try {
      return DerCoder.decode(key.getEncoded());
    } catch (CodingException e) {
      throw new CMSException(e.getMessage());
    }
  }

  public PublicKey getOriginatorPublicKey(ASN1Object spki) throws CMSException {
    byte[] der = DerCoder.encode(spki);
    for (String alg : new String[] {"EC", "RSA", "DH", "DSA", "XDH"}) {
      try {
        return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(der));
      } catch (GeneralSecurityException e) {
        // try the next key type
      }
    }
    throw new CMSException("Unknown originator public key");
  }

  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID algorithm, OutputStream out) throws NoSuchAlgorithmException {
    return new OutputStreamHashEngine(getMessageDigest(algorithm), out);
  }

  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID algorithm, int mode, Key key, AlgorithmParameters params) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      Cipher c;
      try {
        c = Cipher.getInstance(algorithm.getImplementationName());
      } catch (NoSuchAlgorithmException e) {
        c = Cipher.getInstance(algorithm.getAlgorithm().getID(), Security.getProvider("BC"));
      }
      c.init(mode, key, params);
      return new InputStreamCipherEngine(c);
    } catch (javax.crypto.NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
  }
}
