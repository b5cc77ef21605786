// Stand-in for IAIK's iaik.xml.crypto.dsig.SignatureMethodImpl: called members only, written from the callers; the
// ds:SignatureMethod of the XMLDSig algorithms RSA (PKCS#1 v1.5, PSS), DSA, ECDSA and HMAC, signing and verifying
// with the JCA (java.security.Signature / javax.crypto.Mac); DSA and ECDSA values in the XMLDSig r||s form.
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.w3c.dom.Node;

/**
 * Signs and verifies for a fixed table of XMLDSig signature URIs, mapped to JCA Signature or Mac
 * names; DSA and ECDSA values are converted between the JCA's DER SEQUENCE of r and s and the
 * XMLDSig concatenation r||s, each half left-padded to the byte length of the key's q or curve
 * order.
 */
public class SignatureMethodImpl extends AbstractSignatureMethodImpl {
  private static final Map<String, String> JCA = new HashMap<>();
  static {
    String ds = "http://www.w3.org/2000/09/xmldsig#", more = "http://www.w3.org/2001/04/xmldsig-more#";
    String more07 = "http://www.w3.org/2007/05/xmldsig-more#", ds11 = "http://www.w3.org/2009/xmldsig11#";
    JCA.put(ds + "rsa-sha1", "SHA1withRSA");
    JCA.put(more + "rsa-sha224", "SHA224withRSA");
    JCA.put(more + "rsa-sha256", "SHA256withRSA");
    JCA.put(more + "rsa-sha384", "SHA384withRSA");
    JCA.put(more + "rsa-sha512", "SHA512withRSA");
    JCA.put(more + "rsa-md5", "MD5withRSA");
    JCA.put(more + "rsa-ripemd160", "RIPEMD160withRSA");
    JCA.put(more07 + "sha256-rsa-MGF1", "SHA256withRSAandMGF1");
    JCA.put(more07 + "sha384-rsa-MGF1", "SHA384withRSAandMGF1");
    JCA.put(more07 + "sha512-rsa-MGF1", "SHA512withRSAandMGF1");
    JCA.put(ds + "dsa-sha1", "SHA1withDSA");
    JCA.put(ds11 + "dsa-sha256", "SHA256withDSA");
    JCA.put(more + "ecdsa-sha1", "SHA1withECDSA");
    JCA.put(more + "ecdsa-sha224", "SHA224withECDSA");
    JCA.put(more + "ecdsa-sha256", "SHA256withECDSA");
    JCA.put(more + "ecdsa-sha384", "SHA384withECDSA");
    JCA.put(more + "ecdsa-sha512", "SHA512withECDSA");
    JCA.put(ds + "hmac-sha1", "HmacSHA1");
    JCA.put(more + "hmac-sha224", "HmacSHA224");
    JCA.put(more + "hmac-sha256", "HmacSHA256");
    JCA.put(more + "hmac-sha384", "HmacSHA384");
    JCA.put(more + "hmac-sha512", "HmacSHA512");
  }

  private String jcaName_;

  public SignatureMethodImpl(String algorithm, SignatureMethodParameterSpec params) throws NoSuchAlgorithmException {
    super(algorithm, params);
    getAlgorithmInstanceUncaught(null);
  }

  public SignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
    try {
      getAlgorithmInstanceUncaught(null);
    } catch (NoSuchAlgorithmException e) {
      throw new MarshalException(e);
    }
  }

  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose p) throws NoSuchAlgorithmException {
    jcaName_ = JCA.get(getAlgorithm());
    if (jcaName_ == null) throw new NoSuchAlgorithmException("Unsupported signature method: " + getAlgorithm());
  }

  protected Class getParameterSpecClass() {
    return SignatureMethodParameterSpec.class;
  }

  private boolean isMac() {
    return jcaName_.startsWith("Hmac");
  }

  private Signature signature(XSecProvider.Purpose p) throws NoSuchAlgorithmException {
    Provider prov = XSecProvider.getDelegationProvider("Signature." + jcaName_, p);
    return prov != null ? Signature.getInstance(jcaName_, prov) : Signature.getInstance(jcaName_);
  }

  public byte[] calculateSignatureValue(XMLCryptoContext context, Key key, InputStream data)
      throws IOException, XMLSignatureException {
    byte[] bytes = data.readAllBytes();
    try {
      // No parameter spec is read when signing or verifying, so an HMACOutputLength set through an
      // HMACParameterSpec truncates neither this MAC nor the comparison in validateSignatureValue,
      // though XMLDSig defines HMACOutputLength as such a truncation.
      if (isMac()) {
        if (!(key instanceof SecretKey)) throw new XMLSignatureException("An HMAC signature needs a secret key.");
        Mac mac = Mac.getInstance(jcaName_);
        mac.init(key);
        return mac.doFinal(bytes);
      }
      if (!(key instanceof PrivateKey)) throw new XMLSignatureException("Signing needs a private key.");
      Signature s = signature(XSecProvider.Purpose.SignaturePurpose.SIGN);
      s.initSign((PrivateKey) key);
      s.update(bytes);
      byte[] sig = s.sign();
      int n = rawHalfLength(key);
      return n > 0 ? derToRaw(sig, n) : sig;
    } catch (GeneralSecurityException e) {
      throw new XMLSignatureException(e);
    }
  }

  public boolean validateSignatureValue(XMLCryptoContext context, Key key, byte[] signatureValue, InputStream data)
      throws IOException, XMLSignatureException {
    byte[] bytes = data.readAllBytes();
    try {
      if (isMac()) {
        Mac mac = Mac.getInstance(jcaName_);
        mac.init(key);
        return MessageDigest.isEqual(mac.doFinal(bytes), signatureValue);
      }
      if (!(key instanceof PublicKey)) throw new XMLSignatureException("Verifying needs a public key.");
      Signature s = signature(XSecProvider.Purpose.SignaturePurpose.VERIFY);
      s.initVerify((PublicKey) key);
      s.update(bytes);
      return s.verify(rawHalfLength(key) > 0 ? rawToDer(signatureValue) : signatureValue);
    } catch (GeneralSecurityException e) {
      throw new XMLSignatureException(e);
    }
  }

  /** Length of r (and s) in the XMLDSig form of a DSA or ECDSA value, 0 for other keys. */
  private static int rawHalfLength(Key key) {
    if (key instanceof ECKey) return (((ECKey) key).getParams().getOrder().bitLength() + 7) / 8;
    if (key instanceof DSAKey) return (((DSAKey) key).getParams().getQ().bitLength() + 7) / 8;
    return 0;
  }

  private static byte[] derToRaw(byte[] der, int n) {
    ASN1Sequence seq = ASN1Sequence.getInstance(der);
    byte[] out = new byte[2 * n];
    for (int i = 0; i < 2; i++) {
      byte[] v = ASN1Integer.getInstance(seq.getObjectAt(i)).getPositiveValue().toByteArray();
      int off = v.length > n ? v.length - n : 0, len = v.length - off;
      System.arraycopy(v, off, out, i * n + n - len, len);
    }
    return out;
  }

  private static byte[] rawToDer(byte[] raw) throws IOException {
    int n = raw.length / 2;
    byte[] r = new byte[n], s = new byte[n];
    System.arraycopy(raw, 0, r, 0, n);
    System.arraycopy(raw, n, s, 0, n);
    return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {new ASN1Integer(new BigInteger(1, r)),
        new ASN1Integer(new BigInteger(1, s))}).getEncoded();
  }
}
