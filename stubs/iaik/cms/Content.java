// Stand-in for IAIK's iaik.cms.Content: called members only, written from the implementors (TSTInfo, Receipt).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import java.io.IOException;
import java.io.InputStream;

public interface Content {
  ObjectID getContentType();

  void decode(ASN1Object obj) throws CMSParsingException;

  void decode(InputStream in) throws CMSParsingException, IOException;

  ASN1Object toASN1Object() throws CMSException;

  int getBlockSize();

  void setBlockSize(int blockSize);

  String toString(boolean detailed);
}
