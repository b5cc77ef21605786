/*
 * Checks RSA signatures made through the IAIK provider against both its own verifier and Bouncy
 * Castle, and checks that keys from its OAEP key pair generator work with the platform's OAEP
 * cipher. Key pairs come from the PSS or OAEP generator helpers. The sign helper always uses the
 * IAIK provider, while verify takes the provider as an argument. Each signature test ends by
 * verifying a copy of the message with one bit flipped.
 */
package iaik.security.rsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.security.provider.IAIK;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.Cipher;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** PSS and ISO 9796-2 signatures and the PSS/OAEP key pair generators of the first commit, through the IAIK provider. */
class RsaSignaturesTest {
  private static final Provider IAIK = new IAIK();
  private static final Provider BC = new BouncyCastleProvider();
  /**
   * The text is repeated three times, giving well over 128 bytes, so it cannot fit whole into one
   * 1024-bit ISO 9796-2 block.
   */
  private static final byte[] MESSAGE = "Zażółć gęślą jaźń: a message long enough to need partial recovery in ISO 9796-2, "
      .repeat(3).getBytes(StandardCharsets.UTF_8);

  private static KeyPair pssKeys() throws Exception {
    PssKeyPairGenerator gen = (PssKeyPairGenerator) KeyPairGenerator.getInstance("RSASSA-PSS", IAIK);
    // The cast requires the provider to return a PssKeyPairGenerator for this name. The spec asks
    // for SHA-1, MGF1 with SHA-1, a 20-byte salt and trailer field 1.
    gen.initialize(1024, new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1), new SecureRandom());
    return ((KeyPairGenerator) gen).generateKeyPair();
  }

  private static KeyPair oaepKeys() throws Exception {
    OaepKeyPairGenerator gen = (OaepKeyPairGenerator) KeyPairGenerator.getInstance("RSAES-OAEP", IAIK);
    // The null parameter spec goes straight to the OAEP generator. Its keys serve both ISO 9796-2
    // signing and the platform OAEP cipher below.
    gen.initialize(1024, null, new SecureRandom());
    return ((KeyPairGenerator) gen).generateKeyPair();
  }

  private static byte[] sign(String algorithm, KeyPair keys, byte[] data) throws Exception {
    Signature s = Signature.getInstance(algorithm, IAIK);
    s.initSign(keys.getPrivate());
    s.update(data);
    return s.sign();
  }

  private static boolean verify(String algorithm, Provider provider, KeyPair keys, byte[] data, byte[] sig) throws Exception {
    Signature s = Signature.getInstance(algorithm, provider);
    s.initVerify(keys.getPublic());
    s.update(data);
    return s.verify(sig);
  }

  private static byte[] tampered() {
    // Works on a copy and flips the lowest bit of byte 5, so MESSAGE stays unchanged for the other
    // checks.
    byte[] t = MESSAGE.clone();
    t[5] ^= 1;
    return t;
  }

  @Test
  void pssSignatureVerifiesAndMatchesBouncyCastle() throws Exception {
    KeyPair keys = pssKeys();
    byte[] sig = sign("RIPEMD160withRSAandMGF1", keys, MESSAGE);
    assertTrue(verify("RIPEMD160withRSAandMGF1", IAIK, keys, MESSAGE, sig));
    RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
    // This verifier is built independently with RIPEMD-160 and a 20-byte salt. A pass shows that
    // the IAIK signature has the PSS format itself, not just a form the IAIK verifier accepts.
    PSSSigner bc = new PSSSigner(new RSAEngine(), new RIPEMD160Digest(), 20);
    bc.init(false, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
    bc.update(MESSAGE, 0, MESSAGE.length);
    assertTrue(bc.verifySignature(sig));
    assertFalse(verify("RIPEMD160withRSAandMGF1", IAIK, keys, tampered(), sig));
  }

  @Test
  void iso9796p2SignatureVerifiesAndMatchesBouncyCastle() throws Exception {
    KeyPair keys = oaepKeys();
    byte[] sig = sign("RSA-ISO9796-2", keys, MESSAGE);
    assertTrue(verify("RSA-ISO9796-2", IAIK, keys, MESSAGE, sig));
    // The Bouncy Castle algorithm name fixes SHA-1 as the hash. This passes only if the IAIK
    // signature uses SHA-1 in an ISO 9796-2 form that Bouncy Castle can recover.
    assertTrue(verify("SHA1withRSA/ISO9796-2", BC, keys, MESSAGE, sig));
    assertFalse(verify("RSA-ISO9796-2", IAIK, keys, tampered(), sig));
  }

  @Test
  void oaepKeysEncryptAndDecrypt() throws Exception {
    KeyPair keys = oaepKeys();
    // No provider is named, so the platform's default OAEP cipher runs. It only needs the
    // generated keys to be usable as standard RSA keys.
    Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
    c.init(Cipher.ENCRYPT_MODE, keys.getPublic());
    // Only 40 bytes are encrypted because OAEP with SHA-1 on a 1024-bit key holds at most 128 -
    // 2*20 - 2 = 86 bytes, which is less than the whole message.
    byte[] ct = c.doFinal(MESSAGE, 0, 40);
    c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
    assertArrayEquals(java.util.Arrays.copyOf(MESSAGE, 40), c.doFinal(ct));
  }
}
