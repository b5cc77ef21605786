// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.DelegateProvider: called members only, written from the callers; finds software engines in the
// installed JCA providers (never the PKCS#11 provider itself), then in Bouncy Castle; null when none has the algorithm.
package iaik.pkcs.pkcs11.provider;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DelegateProvider {
  private static final Provider BC = new BouncyCastleProvider();

  public MessageDigest getMessageDigest(String algorithm) {
    return (MessageDigest) engine("MessageDigest", algorithm);
  }

  public Signature getSignature(String algorithm) {
    return (Signature) engine("Signature", algorithm);
  }

  public Mac getMac(String algorithm) {
    return (Mac) engine("Mac", algorithm);
  }

  public KeyAgreement getKeyAgreement(String algorithm) {
    return (KeyAgreement) engine("KeyAgreement", algorithm);
  }

  public SecretKeyFactory getSecretKeyFactory(String algorithm) {
    return (SecretKeyFactory) engine("SecretKeyFactory", algorithm);
  }

  public SecureRandom getSecureRandom(String algorithm) {
    return (SecureRandom) engine("SecureRandom", algorithm);
  }

  private static Object engine(String type, String algorithm) {
    List<Provider> providers = new ArrayList<>(Arrays.asList(Security.getProviders()));
    providers.add(BC);
    for (Provider p : providers) {
      if (p instanceof IAIKPkcs11 || p.getService(type, algorithm) == null) {
        continue;
      }
      try {
        switch (type) {
          case "MessageDigest": return MessageDigest.getInstance(algorithm, p);
          case "Signature": return Signature.getInstance(algorithm, p);
          case "Mac": return Mac.getInstance(algorithm, p);
          case "KeyAgreement": return KeyAgreement.getInstance(algorithm, p);
          case "SecretKeyFactory": return SecretKeyFactory.getInstance(algorithm, p);
          default: return SecureRandom.getInstance(algorithm, p);
        }
      } catch (Exception e) {
        // try the next provider
      }
    }
    return null;
  }
}
