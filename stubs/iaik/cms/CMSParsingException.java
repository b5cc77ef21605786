// Stand-in for IAIK's iaik.cms.CMSParsingException: called members only, written from the callers.
package iaik.cms;

public class CMSParsingException extends CMSException {
  public CMSParsingException() {
  }

  public CMSParsingException(String msg) {
    super(msg);
  }
}
