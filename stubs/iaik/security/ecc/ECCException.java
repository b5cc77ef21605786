// Stand-in for IAIK's iaik.security.ecc.ECCException: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue).
package iaik.security.ecc;

public class ECCException extends Exception {
  public ECCException(String message) {
    super(message);
  }
}
