// Stand-in for IAIK's iaik.cms.ContentInfoStream: called members only, written from the callers.
// ContentInfo ::= SEQUENCE { contentType, [0] EXPLICIT content } written for a SignedData(Stream) or EnvelopedData(Stream).
package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import java.io.IOException;
import java.io.OutputStream;

public class ContentInfoStream {
  private final Content content;

  public ContentInfoStream(Content content) {
    this.content = content;
  }

  public Content getContent() {
    return content;
  }

  public void writeTo(OutputStream out) throws CMSException, IOException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(content.getContentType());
    seq.addComponent(new CON_SPEC(0, content.toASN1Object()));
    DerCoder.encodeTo(seq, out);
  }
}
