package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.util.cert.CertificateConverter;

/**
 * Dialog to enter PIN code of the user's smartcard.
 *
 * <p><em>Remarks:</em><br>Used to enter pin code for smartcard card contains digital certificate.</p>
 *
 * @see PinEntryDialog
 */
public class EnterPinDialog extends JDialog {

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(EnterPinDialog.class);

    /**
     * PinEntryDialog panel
     */
    private PinEntryDialog pinPanel = null;

    /**
     * main window container
     */
    private JPanel contentPanel;

    /**
     * close listener
     */
    private ActionListener closeListener = new ActionListener() {
        // Shared by the approve and cancel buttons, so either button disposes the dialog and a
        // caller blocked in the modal setVisible(true) resumes. The caller then tells the two
        // apart through its own listeners or getPin().
        @Override
        public void actionPerformed(ActionEvent e) {
            logger.debug("approveCancelActionListener: " + e);
            dispose();
        }
    };

    
    /**
     * Creates new form EnterPinDialog
     *
     * @param parent parent window
     * @param certificate files certificate
     * @throws CertificateException error while checking certificate
     */
    public EnterPinDialog(Dialog parent, X509Certificate certificate, TokenInfo tokenInfo)
            throws CertificateException {
        // Delegates with a retry count of 0.
        this(parent, certificate, tokenInfo, 0);
    }

    /**
     * Creates new form EnterPinDialog
     *
     * @param parent parent window
     * @param certificate files certificate
     * @param retryCount number of retries
     * @throws CertificateException error while checking certificate
     */
    public EnterPinDialog(Dialog parent, X509Certificate certificate, TokenInfo tokenInfo, int retryCount)
            throws CertificateException {

        // Modal, so setVisible(true) blocks the caller until the dialog is disposed.
        super(parent, true);

        // pinPanel must be set before layoutDialog(), which copies it into contentPanel. The
        // PinEntryDialog casts below rely on that.
        pinPanel = new PinEntryDialog(certificate, tokenInfo, retryCount);

        layoutDialog();

        // Pressing Enter activates the panel's default button.
        this.getRootPane().setDefaultButton(((PinEntryDialog) contentPanel).getDefaultButton());

        ((PinEntryDialog) contentPanel).addApproveActionListener(closeListener);
        ((PinEntryDialog) contentPanel).addCancelActionListener(closeListener);

        WindowUtils.installHideWindowOnEscapeKeyAction(getRootPane(), this);

        // Packed after the listeners are attached and centred last, because centring needs the
        // final size.
        pack();
        DialogUtils.centerOnScreen(this);
    }


    
    /**
     * Creates new form EnterPinDialog
     *
     * @param parent parent window
     * @param certificate files certificate
     * @throws CertificateException error while checking certificate
     */
    public EnterPinDialog(Frame parent, X509Certificate certificate, TokenInfo tokenInfo)
            throws CertificateException {
        this(parent, certificate, tokenInfo, 0);
    }

    /**
     * Creates new form EnterPinDialog
     *
     * @param parent parent window
     * @param certificate files certificate
     * @param retryCount number of retries
     * @throws CertificateException error while checking certificate
     */
    public EnterPinDialog(Frame parent, X509Certificate certificate, TokenInfo tokenInfo, int retryCount)
            throws CertificateException {

        super(parent, true);

        // Same steps in the same order as the Dialog-parent constructor; keep the two in step.
        pinPanel = new PinEntryDialog(certificate, tokenInfo, retryCount);

        layoutDialog();

        this.getRootPane().setDefaultButton(((PinEntryDialog) contentPanel).getDefaultButton());

        ((PinEntryDialog) contentPanel).addApproveActionListener(closeListener);
        ((PinEntryDialog) contentPanel).addCancelActionListener(closeListener);

        WindowUtils.installHideWindowOnEscapeKeyAction(this.getRootPane(), this);

        pack();
        DialogUtils.centerOnScreen(this);
    }

    /**
     * Layout dialog main window
     *
     */
    private void layoutDialog() {

        // contentPanel and pinPanel are the same object, so the PinEntryDialog casts in this class
        // always hold once this has run.
        contentPanel = pinPanel;

        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The title is looked up by this exact key; if the bundle lacks it, ResourceBundle throws
        // MissingResourceException.
        this.setTitle(ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages").getString("Wprowadzanie kodu PIN"));

        getContentPane().add(contentPanel, BorderLayout.CENTER);
        this.pack();
        // Fixed at the packed size.
        this.setResizable(false);
    }

    /**
     * sprawdzanie
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // Builds the dialog on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                iaik.x509.X509Certificate certificate =
                        CertificateConverter.openCertificate("src/test/resources/certs/testuser_kwalifikowany_wazny.cer");


                EnterPinDialog dialog = null;
                try {

                    // Passes a null TokenInfo and the default retry count of 0.
                    dialog = new EnterPinDialog((Frame)null, certificate, null);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.setVisible(true);

                } catch (CertificateException e) {
                    logger.error("", e);
                } catch (RuntimeException e) {
                    logger.error("", e);
                }



                // Reached after the modal dialog closes, or after construction fails and the error
                // is logged.
                System.exit(0);
            }
        });
    }

    /**
     * Get entered PIN code
     *
     * @return entered PIN code
     */
    public char[] getPin() {
        // Returns the array held by the panel.
        return ((PinEntryDialog) contentPanel).getPIN();
    }

    /**
     * Add listener to ok button
     *
     * @param l listener
     */
    public void addApproveActionListener(ActionListener l) {
        ((PinEntryDialog) contentPanel).addApproveActionListener(l);
    }

    /**
     * Add listener to cancel button
     *
     * @param l listener
     */
    public void addCancelActionListener(ActionListener l) {
        ((PinEntryDialog) contentPanel).addCancelActionListener(l);
    }
}
