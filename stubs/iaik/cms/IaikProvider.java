// Stand-in for IAIK's iaik.cms.IaikProvider: called members only, written from the callers; the default SecurityProvider.
package iaik.cms;

public class IaikProvider extends SecurityProvider {
  public IaikProvider() {
  }
}
