// Stand-in for IAIK's iaik.cms.CMSException: called members only, written from the callers.
package iaik.cms;

public class CMSException extends Exception {
  public CMSException() {
  }

  public CMSException(String msg) {
    super(msg);
  }
}
