// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.PKCS11EngineClass: called members only, written from the callers.
package iaik.pkcs.pkcs11.provider;

public interface PKCS11EngineClass {
  boolean isSupportedBy(TokenManager tokenManager);
}
