// Stand-in for IAIK's iaik.cms.SignedData: called members only, written from the callers.
// The non-stream CMS SignedData: as SignedDataStream, but SignerInfos are signed as they are added.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public class SignedData extends SignedDataStream {
  public SignedData() {
  }

  public SignedData(byte[] content, int mode) {
    this(content, ObjectID.cms_data, mode);
  }

  public SignedData(byte[] content, ObjectID contentType, int mode) {
    super(new ByteArrayInputStream(content), contentType, mode);
  }

  /** An explicit SignedData of the given content type whose content is set later. */
  public SignedData(ObjectID contentType) {
    super(null, contentType, EXPLICIT);
  }

  public SignedData(ASN1Object obj) throws CMSParsingException {
    decode(obj);
  }

  public SignedData(InputStream in) throws CMSParsingException, IOException {
    decode(in);
  }

  public void setContent(byte[] content) {
    setInputStream(new ByteArrayInputStream(content));
  }

  public byte[] getContent() {
    try {
      return content();
    } catch (IOException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    super.addSignerInfo(signerInfo);
    try {
      if (signerInfo.getPrivateKey() != null && !signerInfo.isSigned()) signerInfo.sign(digest(signerInfo.getDigestAlgorithm()), getEncapsulatedContentType());
    } catch (java.security.SignatureException | IOException e) {
      throw new NoSuchAlgorithmException("Signing failed: " + e.getMessage(), e);
    }
  }
}
