// Stand-in for IAIK's iaik.smime.ess.utils.SecurityLabelHandler: called members only; decides on a message's ESSSecurityLabel
// (throws SecurityLabelException to refuse it).
package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

public interface SecurityLabelHandler {
  void processESSSecurityLabel(ESSSecurityLabel label, SignerInfo[] signerInfos) throws SecurityLabelException;
}
