// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.Reminder: called members only, written from the callers; the provider checks only that it can be constructed.
package iaik.pkcs.pkcs11.provider;

public class Reminder {
}
