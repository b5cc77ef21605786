// Stand-in for IAIK's iaik.apps.util.passphrase.PassphraseDialog, the prompt DefaultLoginManager loads by name by default:
// a Swing password dialog.
package iaik.apps.util.passphrase;

import iaik.pkcs.pkcs11.TokenInfo;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class PassphraseDialog implements PassphrasePrompt {
  private String message = "Passphrase:";
  private String title = "Passphrase";

  public void setMessage(String message) { this.message = message; }

  public void setProtectedResourceInfo(TokenInfo info) {
    if (info != null) title = String.valueOf(info.getLabel()).trim();
  }

  public char[] promptPassphrase() {
    JPasswordField field = new JPasswordField(20);
    int r = JOptionPane.showConfirmDialog(null, new Object[] {message, field}, title, JOptionPane.OK_CANCEL_OPTION);
    return r == JOptionPane.OK_OPTION ? field.getPassword() : null;
  }
}
