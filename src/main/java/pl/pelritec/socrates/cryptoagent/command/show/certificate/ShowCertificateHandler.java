/*
 * Handles the showCertificate command: it parses the certificate from the request, opens it in a
 * modal dialog owned by the main window, and returns no result object. A one-shot Swing timer
 * keeps the dialog on top only briefly.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate;

import iaik.x509.X509Certificate;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.security.cert.CertificateEncodingException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.json.JsonObject;
import javax.swing.Timer;

import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.core.handler.AbstractCommandHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;

/**
 * Shows the certificate passed in the request in a certificate dialog.
 */
public class ShowCertificateHandler extends AbstractCommandHandler {

	private static final String COMMAND_NAME = "showCertificate";

	/**
	 * 3 seconds, or 3000 ms, cast to int because the Swing Timer takes an int delay.
	 */
	private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(3L);

	private final GuiContext mainWindowProvider;

	@Inject
	public ShowCertificateHandler(Locale locale, GuiContext mainWindowProvider, Options options) {
		super(COMMAND_NAME, locale, mainWindowProvider, options);
		this.mainWindowProvider = mainWindowProvider;
	}

	@Override
	protected JsonObject processRequest(CommandRequest request) throws OperationException, ParameterException {
		// This runs outside the try, so parameter errors reach the caller as a ParameterException
		// rather than being wrapped.
		CertificateParameters certificateParameters = new CertificateParameters(request.getObject(), getHandlerMessages());
		try {
			showCertificateDialog(certificateParameters.getCertificate());
			return null;
		} catch (Exception e) {
			// Any failure while building or showing the dialog, including a certificate encoding
			// error, becomes an OperationException with a localized message.
			throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.certificateDialogError"));
		}
	}

	private void showCertificateDialog(X509Certificate certificate) throws CertificateEncodingException {
		CertificateDialog dialog = new CertificateDialog(mainWindowProvider.getMainWindow(), certificate);
		// DEFAULT_MODALITY_TYPE is application-modal, so setVisible below blocks this thread until
		// the dialog is closed.
		dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		// A null component centres the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		dialog.setAlwaysOnTop(true);

		// keep the dialog always on top only for a short while
		Timer timer = new Timer(TIMEOUT_MILLIS, (ActionEvent e) -> dialog.setAlwaysOnTop(false));
		// Fires once, 3000 ms after start, on the event thread; the modal dialog keeps processing
		// events, timers included, while it is open.
		timer.setRepeats(false);
		timer.start();

		dialog.setVisible(true);
		dialog.toFront();
	}
}
