// Stand-in for IAIK's iaik.smime.SMimeEncrypted: called members only, written from the callers (EncryptedContent).
// An EnvelopedDataStream built step by step for S/MIME (algorithm, recipients, then the content) and written DER or base64.
package iaik.smime;

import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.CON_SPEC;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.*;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;

public class SMimeEncrypted extends EnvelopedDataStream {
  private AlgorithmID algorithm = AlgorithmID.des_EDE3_CBC;
  private SecretKey key;
  private int keyLength;
  private InputStream content;

  public SMimeEncrypted() {
  }

  public SMimeEncrypted(InputStream in) throws IOException {
    try {
      decode(in);
    } catch (CMSParsingException e) {
      throw new IOException("Not an EnvelopedData: " + e.getMessage(), e);
    }
  }

  public SMimeEncrypted(InputStream content, AlgorithmID algorithm, int keyLength) {
    this.content = content;
    setAlgorithm(algorithm, keyLength, null);
  }

  public void setAlgorithm(AlgorithmID algorithm, int keyLength, AlgorithmParameterSpec params) {
    this.algorithm = algorithm;
    this.keyLength = keyLength;
    this.key = null;
  }

  public void setAlgorithm(AlgorithmID algorithm, SecretKey key, AlgorithmParameterSpec params) {
    this.algorithm = algorithm;
    this.key = key;
  }

  public void addRecipient(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm) {
    addRecipientInfo(new KeyTransRecipientInfo(cert, keyEncryptionAlgorithm));
  }

  /** Key agreement recipients need an ephemeral originator key; not supported by this stand-in. */
  public KeyPair addRecipient(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int keySize) throws SMimeException {
    throw new SMimeException("Key agreement recipients are not supported");
  }

  /** Creates the content-encryption key and cipher. */
  public void prepareCipher() throws NoSuchAlgorithmException {
    setContentEncryption(algorithm, key, keyLength);
    if (content != null) getEncryptedContentInfo().setInputStream(content);
  }

  public void setInputStream(InputStream in) {
    content = in;
    if (getEncryptedContentInfo() != null) getEncryptedContentInfo().setInputStream(in);
  }

  public InputStream getInputStream() {
    return getEncryptedContentInfo() == null ? null : getEncryptedContentInfo().getInputStream();
  }

  public int getRecipientInfoIndex(X509Certificate cert) {
    RecipientInfo[] r = getRecipientInfos();
    for (int i = 0; i < r.length; i++) if (r[i].isRecipientInfoFor(cert) != null) return i;
    return -1;
  }

  private SecretKey decrypt(RecipientInfo r, Key key, KeyIdentifier id) throws SMimeException, InvalidKeyException {
    try {
      SecretKey cek = r.decryptKey(key, id, getEncryptedContentInfo().getContentEncryptionAlgorithm().getRawImplementationName());
      setupCipher(cek);
      return cek;
    } catch (CMSException | NoSuchAlgorithmException e) {
      throw new SMimeException("Cannot decrypt the content-encryption key: " + e.getMessage());
    }
  }

  public SecretKey decryptSymmetricKey(Key key, int recipientInfoIndex) throws SMimeException, InvalidKeyException {
    RecipientInfo[] r = getRecipientInfos();
    if (recipientInfoIndex < 0 || recipientInfoIndex >= r.length) throw new SMimeException("No RecipientInfo at index " + recipientInfoIndex);
    return decrypt(r[recipientInfoIndex], key, null);
  }

  public SecretKey decryptSymmetricKey(Key key, KeyIdentifier id) throws SMimeException, InvalidKeyException {
    for (RecipientInfo r : getRecipientInfos()) if (r.isRecipientInfoFor(id)) return decrypt(r, key, id);
    throw new SMimeException("No RecipientInfo for " + id);
  }

  public SecretKey decryptSymmetricKey(Key key, X509Certificate cert) throws SMimeException, InvalidKeyException {
    RecipientInfo r = getRecipientInfo(cert);
    if (r == null) throw new SMimeException("No RecipientInfo for " + cert.getSubjectDN());
    return decrypt(r, key, r.isRecipientInfoFor(cert));
  }

  /** Writes the ContentInfo, base64 encoded when the transfer encoding says so. */
  public void writeTo(OutputStream out, String transferEncoding) throws IOException, CMSException {
    SEQUENCE ci = new SEQUENCE();
    ci.addComponent(getContentType());
    ci.addComponent(new CON_SPEC(0, toASN1Object()));
    byte[] der = DerCoder.encode(ci);
    if ("base64".equalsIgnoreCase(transferEncoding)) der = java.util.Base64.getMimeEncoder(76, new byte[] {'\r', '\n'}).encode(der);
    out.write(der);
  }

  public void writeTo(OutputStream out) throws IOException, CMSException {
    writeTo(out, null);
  }
}
