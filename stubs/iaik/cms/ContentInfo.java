// Stand-in for IAIK's iaik.cms.ContentInfo: called members only, written from the callers.
// ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY }.
package iaik.cms;

import iaik.asn1.*;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentInfo {
  private static final Map<ObjectID, Class<? extends Content>> TYPES = new ConcurrentHashMap<>();

  static {
    // Only signedData is registered here, so decoding any other content type, id-data included,
    // fails with CMSParsingException unless register() was called for it first; the IAIK class
    // knows the standard CMS content types itself.
    TYPES.put(ObjectID.cms_signedData, SignedData.class);
  }

  private ObjectID contentType;
  private Content content;

  public static void register(ObjectID type, Class<? extends Content> cls) {
    TYPES.put(type, cls);
  }

  public ContentInfo(Content content) {
    setContent(content);
  }

  public ContentInfo(ASN1Object obj) throws CMSParsingException {
    decode(obj);
  }

  public ContentInfo(InputStream in) throws CMSParsingException, IOException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  protected void decode(ASN1Object obj) throws CMSParsingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new CMSParsingException("Not a ContentInfo");
    contentType = (ObjectID) obj.getComponentAt(0);
    if (obj.countComponents() < 2) return;
    ASN1Object inner = (ASN1Object) obj.getComponentAt(1).getValue();
    Class<? extends Content> cls = TYPES.get(contentType);
    if (cls == null) throw new CMSParsingException("Unsupported content type " + contentType.getNameAndID());
    try {
      content = cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new CMSParsingException("Cannot create " + cls.getName() + ": " + e);
    }
    content.decode(inner);
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public Content getContent() {
    return content;
  }

  public void setContent(Content content) {
    this.content = content;
    this.contentType = content.getContentType();
  }

  /** The encoding of the content (without the ContentInfo wrapper). */
  public InputStream getContentInputStream() {
    try {
      return new ByteArrayInputStream(DerCoder.encode(content.toASN1Object()));
    } catch (CMSException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(contentType);
    if (content != null) seq.addComponent(new CON_SPEC(0, content.toASN1Object()));
    return seq;
  }

  public byte[] getEncoded() throws CMSException {
    return DerCoder.encode(toASN1Object());
  }

  public byte[] toByteArray() {
    try {
      return getEncoded();
    } catch (CMSException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(toByteArray());
  }

  public String toString() {
    return "ContentInfo{" + contentType + "}";
  }
}
