// Stand-in for IAIK's iaik.xml.filter.impl.dsig.SkipException: called members only, written from the callers;
// the unchecked failure of a node filter's skip test.
package iaik.xml.filter.impl.dsig;

public class SkipException extends RuntimeException {
  public SkipException(XPathException cause) {
    super(cause.getMessage(), cause);
  }
}
