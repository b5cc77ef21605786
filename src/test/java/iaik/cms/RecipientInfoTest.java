/*
 * Tests three CMS and ESS structures end to end with freshly generated keys: a SigningCertificate
 * naming one signer certificate, a PasswordRecipientInfo wrapping a content key under a key
 * derived from a password, and a KEKRecipientInfo wrapping it under a shared key-encryption key.
 * Certificates come from the BouncyCastle builder and are parsed again as iaik X509Certificate
 * objects. Each test checks that the matching case succeeds and that a wrong certificate,
 * password, key or identifier is rejected.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.x509.X509Certificate;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** ESS SigningCertificate, PasswordRecipientInfo and KEKRecipientInfo (first commit) over the iaik stand-ins. */
class RecipientInfoTest {
  /**
   * Object identifiers of AES-128 key wrap and PBKDF2; PBKDF2 is cloned before use, so each
   * recipient info gets its own AlgorithmID object.
   */
  static final AlgorithmID AES128_WRAP = new AlgorithmID("2.16.840.1.101.3.4.1.5", "id-aes128-wrap", "AESWrap");
  static final AlgorithmID PBKDF2 = new AlgorithmID("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2");

  /**
   * Issuer is fixed at CN=Test CA, and the validity runs from one minute before now (60000 ms) to
   * one day after (86400000 ms), so the certificate is valid while the test runs.
   */
  static X509Certificate certificate(KeyPair keys, long serial) throws Exception {
    X500Name ca = new X500Name("CN=Test CA");
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial), new Date(System.currentTimeMillis() - 60000),
        new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Signer " + serial), keys.getPublic());
    return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
  }

  static SecretKey aesKey() throws Exception {
    KeyGenerator g = KeyGenerator.getInstance("AES");
    g.init(128);
    return g.generateKey();
  }

  @Test
  void signingCertificateIdentifiesSignerOnly() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair keys = g.generateKeyPair();
    // Same key pair and issuer, serial 11 against 12: only the serial number and subject name tell
    // the two certificates apart.
    X509Certificate signer = certificate(keys, 11);
    X509Certificate other = certificate(keys, 12);

    SigningCertificate sc = new SigningCertificate(new Certificate[] {signer});
    assertTrue(sc.isSignerCertificate(signer));
    assertFalse(sc.isSignerCertificate(other));

    ESSCertID id = sc.getESSCertIDs()[0];
    ESSIssuerSerial is = id.getIssuerSerial();
    // The issuer-serial pair records serial 11, the serial of the certificate passed in at
    // construction.
    assertEquals(BigInteger.valueOf(11), is.getSerialNumber());
    assertTrue(is.identifiesCert(signer));
    assertFalse(is.identifiesCert(other));
    assertSame(id, sc.getESSCertID(signer));
    assertNull(sc.getESSCertID(other));

    // A round trip through the ASN.1 form must give an equal object that still recognises only the
    // signer.
    SigningCertificate decoded = new SigningCertificate(sc.toASN1Object());
    assertEquals(sc, decoded);
    assertTrue(decoded.isSignerCertificate(signer));
    assertFalse(decoded.isSignerCertificate(other));
  }

  @Test
  void passwordRecipientInfoWrapsAndUnwraps() throws Exception {
    SecretKey cek = aesKey();
    char[] password = "top secret".toCharArray();
    // PBKDF2 with an eight-byte salt and 1000 iterations derives the key that AES-128 key wrap
    // applies to the content key.
    PasswordRecipientInfo pri = new PasswordRecipientInfo(password, (AlgorithmID) PBKDF2.clone(),
        new PBEParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 1000), AES128_WRAP, null);
    pri.encryptKey(cek);
    assertNotNull(pri.getEncryptedKey());
    // The wrapped bytes differ from the raw content key, so the key is not carried in clear.
    assertFalse(java.util.Arrays.equals(cek.getEncoded(), pri.getEncryptedKey()));

    assertArrayEquals(cek.getEncoded(), pri.decryptKey(password, "AES").getEncoded());
    // A different password derives a different key, and AES key wrap's integrity check makes the
    // unwrap fail with CMSException instead of returning wrong bytes.
    assertThrows(CMSException.class, () -> pri.decryptKey("wrong".toCharArray(), "AES"));
  }

  @Test
  void kekRecipientInfoWrapsAndUnwraps() throws Exception {
    SecretKey cek = aesKey();
    SecretKey kek = aesKey();
    KEKIdentifier kekId = new KEKIdentifier(new byte[] {9, 8, 7});
    KEKRecipientInfo kri = new KEKRecipientInfo(kekId, AES128_WRAP, kek);
    kri.encryptKey(cek);
    // A new identifier with equal bytes matches, so matching compares contents rather than object
    // identity.
    assertTrue(kri.isRecipientInfoFor(new KEKIdentifier(new byte[] {9, 8, 7})));

    assertArrayEquals(cek.getEncoded(), kri.decryptKey(kek, kekId, "AES").getEncoded());
    // A wrong key fails the unwrap, and a wrong identifier is rejected even with the right key.
    assertThrows(CMSException.class, () -> kri.decryptKey(aesKey(), kekId, "AES"));
    assertThrows(CMSException.class, () -> kri.decryptKey(kek, new KEKIdentifier(new byte[] {1}), "AES"));
  }
}
