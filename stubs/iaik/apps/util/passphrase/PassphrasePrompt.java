// Stand-in for IAIK's iaik.apps.util.passphrase.PassphrasePrompt: called members only, written from the caller
// (DefaultLoginManager, which instantiates the prompt class by name and casts it to this type).
package iaik.apps.util.passphrase;

import iaik.pkcs.pkcs11.TokenInfo;

public interface PassphrasePrompt {
  void setMessage(String message);

  void setProtectedResourceInfo(TokenInfo info);

  /** The entered passphrase, or null when the user cancels. */
  char[] promptPassphrase();
}
