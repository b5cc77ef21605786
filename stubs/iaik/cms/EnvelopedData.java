// Stand-in for IAIK's iaik.cms.EnvelopedData: called members only, written from the callers; the non-stream EnvelopedData
// (parsing reads the whole structure).
package iaik.cms;

import java.io.IOException;
import java.io.InputStream;

public class EnvelopedData extends EnvelopedDataStream {
  public EnvelopedData() {
  }

  public EnvelopedData(InputStream in) throws CMSParsingException, IOException {
    super(in);
  }
}
