// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.DefaultDelegateProvider: called members only, written from the callers; the delegate used when none is configured.
package iaik.pkcs.pkcs11.provider;

public class DefaultDelegateProvider extends DelegateProvider {
}
