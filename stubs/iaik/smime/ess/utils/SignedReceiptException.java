// Stand-in for IAIK's iaik.smime.ess.utils.SignedReceiptException: called members only, written from the callers (unchecked, with a reason code).
package iaik.smime.ess.utils;

public class SignedReceiptException extends iaik.smime.ess.ESSRuntimeException {
  private final int reason;

  public SignedReceiptException(int reason) {
    this(reason, "Signed receipt not allowed (reason " + reason + ")");
  }

  public SignedReceiptException(int reason, String msg) {
    super(msg);
    this.reason = reason;
  }

  public int getReason() {
    return reason;
  }
}
