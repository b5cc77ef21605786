// Stand-in for IAIK's iaik.smime.ess.utils.SignedESSLayer: called members only, written from the callers (ESSLayers, SignedReceipt).
// A signed layer with what its processing found: verification results, receipt request, ML expansion history.
package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;

public class SignedESSLayer extends ESSLayer {
  private boolean outerLayer;
  private SignerInfoVerificationResult[] verificationResults;
  private SignerInfo[] receiptRequestSigners;
  private ReceiptRequest receiptRequest;
  private SignerInfo[] historySigners;
  private MLExpansionHistory history;

  public SignedESSLayer(SignedContent content) {
    super(content, SIGNED_DATA);
  }

  public boolean isOuterLayer() {
    return outerLayer;
  }

  void setIsOuterLayer(boolean outer) {
    outerLayer = outer;
  }

  void setVerificationResults(SignerInfoVerificationResult[] results) {
    verificationResults = results;
  }

  void setReceiptRequest(SignerInfo[] signers, ReceiptRequest request) {
    receiptRequestSigners = signers;
    receiptRequest = request;
  }

  void setMLExpansionHistory(SignerInfo[] signers, MLExpansionHistory mlExpansionHistory) {
    historySigners = signers;
    history = mlExpansionHistory;
  }
}
