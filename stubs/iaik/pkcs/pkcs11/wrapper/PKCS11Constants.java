// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.wrapper.PKCS11Constants: called members only (PKCS#11 return values).
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {
  long CKR_PIN_INCORRECT = 0xA0L;
  long CKR_PIN_INVALID = 0xA1L;
  long CKR_PIN_LEN_RANGE = 0xA2L;
  long CKR_SIGNATURE_INVALID = 0xC0L;
  long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L;
}
