/*
 * Runs the IAIK PKCS#11 provider against a software token: a key pair and certificate are put on
 * the token, the provider's key store is loaded with the token PIN, and the private key on the
 * token that matches the certificate signs with several RSA digests while the JDK's SunRsaSign
 * verifies. It also covers a repeated initSign, lookup through the global Security list, and two
 * TokenManager rules: a session's close mark is cleared once its last close lock is released, and
 * a finalized manager frees its slot. The login and the installed provider are undone in finally
 * blocks.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Collections;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;

/** The provider's Signature engines sign on the SoftHSM2 token with the key from its TokenKeyStore; the JDK verifies. */
class TokenSignatureTest {

  @Test
  void signsOnTheTokenAndTheJdkVerifies() throws Exception {
    SoftHsmToken token = SoftHsmToken.get();
    X509Certificate certificate = token.putKeyAndCertificate("CN=Token Signer");
    IAIKPkcs11 provider = provider(token);
    TokenKeyStore keyStore = provider.getTokenManager().getKeyStore();
    // The stream carries the provider name, not key store data; the password is the token's user
    // PIN, and the login it starts is ended by logout in the outer finally.
    keyStore.load(new ByteArrayInputStream(provider.getName().getBytes(StandardCharsets.UTF_8)),
        SoftHsmToken.PIN.toCharArray());
    try {
      PrivateKey key = null;
      // Walks every alias and keeps the private key whose RSA modulus equals the certificate's,
      // since the token may hold other keys; if several match, the last one wins.
      for (String alias : Collections.list(keyStore.aliases())) {
        Key k = keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, null) : null;
        if (k instanceof IAIKPKCS11PrivateKey
            && ((RSAKey) k).getModulus().equals(((RSAKey) certificate.getPublicKey()).getModulus())) {
          key = (PrivateKey) k;
        }
      }
      assertNotNull(key, "the token key of the certificate");

      byte[] message = "Umowa nr 7/2026".getBytes(StandardCharsets.UTF_8);
      // Each digest is signed on the token and checked twice: the signed message verifies and a
      // changed one does not, so the signature covers the content.
      for (String algorithm : new String[] {"SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"}) {
        Signature signer = Signature.getInstance(algorithm, provider);
        signer.initSign(key);
        signer.update(message);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance(algorithm, "SunRsaSign");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(message);
        assertTrue(verifier.verify(signature), algorithm);
        verifier.initVerify(certificate.getPublicKey());
        verifier.update("Umowa nr 8/2026".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(signature), algorithm + " over a changed message");
      }
      // The provider has no engine for this ECDSA name, so the lookup fails instead of falling
      // back to another provider.
      assertThrows(NoSuchAlgorithmException.class, () -> Signature.getInstance("SHA256withECDSA", provider));

      // initSign again before the first operation ended starts it afresh; the session held here, as
      // Pkcs11Manager holds one on each token, keeps the login while the first one is closed
      Session held = provider.getTokenManager().getSession(false);
      // A fresh engine, started twice on the same key below, must still give a signature that
      // verifies.
      Signature again = Signature.getInstance("SHA256withRSA", provider);
      again.initSign(key);
      again.initSign(key);
      again.update(message);
      Signature check = Signature.getInstance("SHA256withRSA", "SunRsaSign");
      check.initVerify(certificate.getPublicKey());
      check.update(message);
      assertTrue(check.verify(again.sign()), "after a second initSign");
      // The held session is handed back once the repeated initSign has been checked.
      provider.getTokenManager().disposeSession(held);

      // installed as Pkcs11Manager installs it (position 2) and asked as iaik.cms.SecurityProvider asks (no provider)
      Security.insertProviderAt(provider, 2);
      try {
        // The upper-case name still resolves, since JCA algorithm lookup ignores case; assertSame
        // below checks that the engine picked for the token key is this provider's.
        Signature signer = Signature.getInstance("SHA256WITHRSA");
        signer.initSign(key);
        signer.update(message);
        byte[] signature = signer.sign();
        assertSame(provider, signer.getProvider());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(message);
        assertTrue(verifier.verify(signature));
      } finally {
        // Removed by name, so the global list is back as it was before this block.
        Security.removeProvider(provider.getName());
      }
    } finally {
      keyStore.logout();
    }
  }

  @Test
  void aSessionClosedOnItsLastCloseLockReleaseIsNoLongerMarked() throws Exception {
    TokenManager manager = provider(SoftHsmToken.get()).getTokenManager();
    Session session = manager.getSession(false);
    manager.acquireSessionCloseLock(session);
    // Closing while a close lock is held only marks the session; releasing the last lock closes it
    // and must drop the mark.
    manager.closeSession(session);
    assertTrue(manager.isToBeClosed(session));
    manager.releaseSessionCloseLock(session);
    // a later session given the same handle must not be closed on its own last release
    assertFalse(manager.isToBeClosed(session));
  }

  @Test
  void aFinalizedManagerLeavesItsSlotToTheNextManager() throws Exception {
    Properties properties = new Properties();
    properties.setProperty("PKCS11_NATIVE_MODULE", SoftHsmToken.get().driverPath());
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    TokenManager first = provider.getTokenManager();
    // finalize is called directly here; a new manager on the same provider must then get the same
    // slot back.
    first.finalize();
    assertEquals(first.getSlot(), new TokenManager(provider).getSlot());
  }

  /** As Pkcs11Manager.createProvider makes it (mechanism check on), for the token's slot; not installed in Security. */
  private static IAIKPkcs11 provider(SoftHsmToken token) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("PKCS11_NATIVE_MODULE", token.driverPath());
    // Mechanism check on; the loop below sets SLOT_ID to the slot whose token serial matches, and
    // with no match SLOT_ID stays unset.
    properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
    Module module = IAIKPkcs11.getModule(properties);
    for (Slot slot : module.getSlotList(true)) {
      // PKCS#11 pads token serial numbers with spaces to a fixed width, so the serial is trimmed
      // before comparing.
      if (slot.getToken().getTokenInfo().getSerialNumber().trim().equals(token.getSerialNumber())) {
        properties.setProperty("SLOT_ID", Long.toString(slot.getSlotID()));
      }
    }
    return new IAIKPkcs11(properties);
  }
}
