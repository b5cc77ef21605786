// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.Constants: called members only, written from the callers.
package iaik.pkcs.pkcs11.provider;

public class Constants {
  public static final String LINE_SEPARATOR = System.lineSeparator();
}
