// Stand-in for IAIK's iaik.pkcs.pkcs12.PKCS12: called members only, written from the callers.
// Reads and writes PFX files through the JDK's PKCS12 KeyStore (encryption and MAC as the JDK does them).
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.bouncycastle.asn1.pkcs.Pfx;

public class PKCS12 {
  private byte[] encoded;
  private KeyBag keyBag;
  private CertificateBag[] certificateBags;

  /** Reads a PFX (checks its structure; decrypt reads the contents). */
  public PKCS12(InputStream in) throws PKCSParsingException, IOException {
    encoded = in.readAllBytes();
    try {
      Pfx.getInstance(encoded);
    } catch (RuntimeException e) {
      throw new PKCSParsingException("No PKCS#12 PFX: " + e.getMessage());
    }
  }

  public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags) {
    this.keyBag = keyBag;
    this.certificateBags = certificateBags.clone();
  }

  private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(encoded), password);
    return ks;
  }

  /** Checks the MAC with this password. */
  public boolean verify(char[] password) throws PKCSException {
    try {
      load(password);
      return true;
    } catch (IOException e) {
      if (e.getCause() instanceof UnrecoverableKeyException) return false;
      throw new PKCSException("Cannot read PKCS#12: " + e.getMessage());
    } catch (GeneralSecurityException e) {
      throw new PKCSException("Cannot read PKCS#12: " + e.getMessage());
    }
  }

  /** Reads the (first) key and its chain; the bags list the chain root first, the key's certificate last. */
  public void decrypt(char[] password) throws PKCSException {
    try {
      KeyStore ks = load(password);
      for (String alias : Collections.list(ks.aliases())) {
        if (!ks.isKeyEntry(alias)) continue;
        Certificate[] chain = ks.getCertificateChain(alias);
        List<CertificateBag> bags = new ArrayList<>();
        for (int i = chain == null ? -1 : chain.length - 1; i >= 0; i--) bags.add(new CertificateBag(new iaik.x509.X509Certificate(chain[i].getEncoded())));
        keyBag = new KeyBag((PrivateKey) ks.getKey(alias, password), alias, null);
        certificateBags = bags.toArray(new CertificateBag[0]);
        return;
      }
      throw new PKCSException("No private key in PKCS#12");
    } catch (IOException | GeneralSecurityException e) {
      throw new PKCSException("Cannot decrypt PKCS#12: " + e.getMessage());
    }
  }

  /** Builds the PFX: the key with the bags as its chain, the key's certificate (localKeyID match, else the last bag) first. */
  public void encrypt(char[] password) throws PKCSException {
    try {
      List<Certificate> chain = new ArrayList<>();
      int own = certificateBags.length - 1;
      for (int i = 0; i < certificateBags.length; i++) {
        if (keyBag.localKeyID != null && Arrays.equals(keyBag.localKeyID, certificateBags[i].localKeyID)) own = i;
      }
      if (own < 0) throw new PKCSException("PKCS#12 needs the key's certificate");
      chain.add(certificateBags[own].getCertificate());
      for (int i = certificateBags.length - 1; i >= 0; i--) if (i != own) chain.add(certificateBags[i].getCertificate());
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      String alias = keyBag.friendlyName != null ? keyBag.friendlyName : "key";
      ks.setKeyEntry(alias, keyBag.getPrivateKey(), password, chain.toArray(new Certificate[0]));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ks.store(out, password);
      encoded = out.toByteArray();
    } catch (IOException | GeneralSecurityException e) {
      throw new PKCSException("Cannot build PKCS#12: " + e.getMessage());
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    if (encoded == null) throw new IOException("PKCS#12 not encrypted yet");
    out.write(encoded);
  }

  public KeyBag getKeyBag() {
    return keyBag;
  }

  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }
}
