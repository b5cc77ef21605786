// Stand-in for IAIK's iaik.apps.util.passphrase.NewPassphraseDialog, the prompt DefaultLoginManager loads by name by
// default: a Swing dialog for the old passphrase (when required) and the new one typed twice.
package iaik.apps.util.passphrase;

import iaik.pkcs.pkcs11.TokenInfo;
import java.util.Arrays;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class NewPassphraseDialog implements NewPassphrasePrompt {
  private String message = "New passphrase:";
  private String title = "New passphrase";
  private boolean oldRequired;

  public void setMessage(String message) { this.message = message; }

  public void setOldPassphraseRequired(boolean required) { this.oldRequired = required; }

  public void setProtectedResourceInfo(TokenInfo info) {
    if (info != null) title = String.valueOf(info.getLabel()).trim();
  }

  public char[][] promptNewPassphrase() {
    JPasswordField old = new JPasswordField(20), first = new JPasswordField(20), again = new JPasswordField(20);
    Object[] fields = oldRequired
        ? new Object[] {message, "Old:", old, "New:", first, "Repeat:", again}
        : new Object[] {message, "New:", first, "Repeat:", again};
    while (JOptionPane.showConfirmDialog(null, fields, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      if (Arrays.equals(first.getPassword(), again.getPassword()))
        return new char[][] {oldRequired ? old.getPassword() : null, first.getPassword()};
      JOptionPane.showMessageDialog(null, "The new passphrases differ.", title, JOptionPane.WARNING_MESSAGE);
    }
    return null;
  }
}
