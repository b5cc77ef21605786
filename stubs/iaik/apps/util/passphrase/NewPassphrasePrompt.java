// Stand-in for IAIK's iaik.apps.util.passphrase.NewPassphrasePrompt: called members only, written from the caller
// (DefaultLoginManager, which instantiates the prompt class by name and casts it to this type).
package iaik.apps.util.passphrase;

import iaik.pkcs.pkcs11.TokenInfo;

public interface NewPassphrasePrompt {
  void setMessage(String message);

  void setOldPassphraseRequired(boolean required);

  void setProtectedResourceInfo(TokenInfo info);

  /** {old passphrase (or null), new passphrase}, or null when the user cancels. */
  char[][] promptNewPassphrase();
}
