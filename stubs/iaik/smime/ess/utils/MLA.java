// Stand-in for IAIK's iaik.smime.ess.utils.MLA: called members only, written from the callers (SignedReceipt).
// A mail list agent's view of a message: resolves its signed/enveloped layers into ESSLayers.
package iaik.smime.ess.utils;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.mail.Part;

public class MLA {
  private String debugName;
  private PrintWriter debug;

  public void setDebugStream(String name, OutputStream out) {
    debugName = name;
    debug = out == null ? null : new PrintWriter(out, true);
  }

  public ESSLayers resolve(Part part, KeyDatabase keyDatabase) throws ESSLayerException {
    ESSLayers layers = new ESSLayers();
    layers.setLogOutput(debugName, null, debug);
    if (keyDatabase != null) {
      layers.setKeyDatabase(keyDatabase);
    }
    layers.parseLayers(part);
    return layers;
  }
}
