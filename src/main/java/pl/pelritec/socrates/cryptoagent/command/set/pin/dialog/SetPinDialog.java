/*
 * Shows a dialog where the user enters a PUK and a new PIN for a token, and passes the result to
 * another thread that blocks in waitForIt. The constructor builds the token details and message
 * bundle, lays out the card info, PUK, new PIN and button panels, then wires listeners so each
 * field change re-runs validation and enables or disables approve. Approve stores the entered
 * codes and cancel stores nulls; both then clear the inputs and release the waiter through a lock
 * and the answered flag. After that the caller reads getNewPin and getPuk.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin.dialog;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.inject.Singleton;
import javax.swing.JRootPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.i18n.MessageBundles;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.token.TokenDetails;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.AgentWindow;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ButtonPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CardInfoPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinOrPukPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.BaseDialog;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinInputListener;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WaitableDialog;

@Singleton
public class SetPinDialog extends BaseDialog implements AgentWindow, PinInputListener, WaitableDialog {
	private static final long 	serialVersionUID = 1L;
	
	private final Logger		log = LoggerFactory.getLogger(SetPinDialog.class);

	/**
	 * Monitor shared by notifyWaiter on the button thread and waitForIt on the waiting thread;
	 * answered is only read or written while holding it.
	 */
	private final Object 		lock = new Object();

	/**
	 * Set under lock when a button has been pressed, cleared by waitForIt once it has been seen.
	 */
	private boolean 			answered;

	/**
	 * Token and card details, built once in the constructor and passed to every panel for its info
	 * texts and validation rules.
	 */
	private final TokenDetails		cryptoContext;	
	private final ResourceBundle	bundle;
	
	/**
	 * Both codes stay null until approve and are set back to null on cancel.
	 */
	private PinEntry 			newPinCode;
	private PinEntry 			pukCode;
	
	private ButtonPanel			buttonPanel;
	private CardInfoPanel		cardInfoPanel;
	private PinOrPukPanel		pinOrPukPanel;
	private PinPanel			pinPanel;
	
	public SetPinDialog(CardInfo cardInfo, TokenInfo tokenInfo, HandlerMessages messages) {
		// The details and the bundle must exist before layoutPanels, which reads getBundle, and
		// before init, which passes cryptoContext to the panels.
		this.cryptoContext = new TokenDetails(tokenInfo, cardInfo, messages.getLocale());
		this.bundle = MessageBundles.getBundle(messages.getLocale());

		layoutPanels();
		init();
	}
	
	@Override
	public void addDefaultButton(JRootPane rootPane) {
		buttonPanel.addDefaultButton(rootPane);
	}
	
	private void init() {
		addFocusListeners(() -> addFieldFocus());
		pinOrPukPanel.addFieldListeners(() -> updateApproveButton());
		pinPanel.addFieldsListeners(() -> updateApproveButton());
		
		addButtonListeners();
		initTokenInfo();
		
		pinPanel.verifyInputFields();
	}

	private void layoutPanels() {
		cardInfoPanel = new CardInfoPanel(getBundle().getLocale());
		buttonPanel = new ButtonPanel(getBundle().getLocale());
		pinPanel = new PinPanel(getBundle().getLocale());
		pinOrPukPanel = new PinOrPukPanel(getBundle().getLocale());

		this.setPreferredSize(new Dimension(443, 154));

		GridBagLayout gridBagLayout = new GridBagLayout();
		setLayout(gridBagLayout);


		// Card info uses relative grid positions and, as the first component added, takes the top
		// cell. The other panels use gridy 2, 3 and 10, so the order is card info, PUK, new PIN,
		// buttons. GridBagLayout gives empty rows no height, so the unused indices add no space.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		add(cardInfoPanel, constraints);

		GridBagConstraints buttonPanelConstraints = new GridBagConstraints();
		buttonPanelConstraints.gridx = 0;
		buttonPanelConstraints.gridy = 10;
		buttonPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		buttonPanelConstraints.anchor = GridBagConstraints.SOUTH;
		buttonPanelConstraints.weightx = 1.0;
		buttonPanelConstraints.weighty = 1.0;
		add(buttonPanel, buttonPanelConstraints);

		GridBagConstraints pinPanelConstraints = new GridBagConstraints();
		pinPanelConstraints.gridx = 0;
		pinPanelConstraints.gridy = 3;
		pinPanelConstraints.fill = GridBagConstraints.BOTH;
		pinPanelConstraints.anchor = GridBagConstraints.NORTH;
		pinPanelConstraints.weightx = 1.0;
		pinPanelConstraints.weighty = 1.0;
		add(pinPanel, pinPanelConstraints);

		GridBagConstraints pinOrPukPanelConstraints = new GridBagConstraints();
		pinOrPukPanelConstraints.gridx = 0;
		pinOrPukPanelConstraints.gridy = 2;
		pinOrPukPanelConstraints.fill = GridBagConstraints.BOTH;
		pinOrPukPanelConstraints.anchor = GridBagConstraints.SOUTH;
		pinOrPukPanelConstraints.weightx = 1.0;
		pinOrPukPanelConstraints.weighty = 1.0;
		add(pinOrPukPanel, pinOrPukPanelConstraints);
	}
	
	private void addButtonListeners() {
		buttonPanel.addApproveActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Checked again at click time, so codes are captured only from input that passes
				// every check; on failure the error text stays and the waiter keeps blocking.
				if ( validateInput() ) {
					newPinCode = pinPanel.getNewPinSecureCode();
					pukCode = pinOrPukPanel.getSecureCode();
					
					// Codes are read before the fields are cleared, and the fields are cleared
					// before the waiter is released, so the dialog starts empty on its next use.
					clearPinInputs();
					notifyWaiter();
				}
			}
		});
		
		buttonPanel.addCancelActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent event) {
				newPinCode = null;
				pukCode = null;
				
				clearPinInputs();
				notifyWaiter();
			}
		});
	}

	private void updateApproveButton() {
		// Runs on every field change, so the error text and the approve button track the current
		// input.
		buttonPanel.setApproveEnabled(validateInput());
	}
	
	private void clearPinInputs() {
		pinOrPukPanel.clearInput();
		
		pinPanel.setDefaultInfoText(cryptoContext);
		pinPanel.clearPinInputs();
	}
	
	private boolean validateInput() {
		// Resetting the info text first stops a message from an earlier failed check from
		// lingering once that check passes.
		pinPanel.setDefaultInfoText(cryptoContext);
		
		// Checks run in order: PUK present, PUK correct, then the new PIN rules in pinPanel. The
		// first failure writes its message into the PIN panel and stops.
		if ( !pinOrPukPanel.validateNotEmpty() ) {
			pinPanel.setErrorMessage(pinOrPukPanel.getEmptyMessage(false));
			return false;
		}
		
		if ( !pinOrPukPanel.validatePUK() ) {
			pinPanel.setErrorMessage(pinOrPukPanel.getIncorrectPukMessage());
			return false;
		}
		
		return pinPanel.validateInputData(cryptoContext);
	}
	
	private void initTokenInfo() {
		// Approve starts disabled; init calls verifyInputFields only after the listeners are
		// attached.
		buttonPanel.setApproveEnabled(false);
		
		cardInfoPanel.setTokenInfo(cryptoContext);
		pinOrPukPanel.setPukTokenInfo(cryptoContext);
		pinPanel.setTokenInfo(cryptoContext, false);
	}
	
	public ResourceBundle getBundle() {
		return bundle;
	}

	public PinEntry getNewPin() {
		return newPinCode;
	}
	
	public PinEntry getPuk() {
		return pukCode;
	}

	@Override
	public void addFieldFocus() {
		pinOrPukPanel.addFieldFocus();
	}
	
	private void notifyWaiter() {
		synchronized (lock) {
			answered = true;
			lock.notify();
		}
	}

	/**
	 * Blocks the calling thread until a button press sets answered, looping to absorb spurious
	 * wakeups, then resets the flag so the next wait blocks again. A press made before this call
	 * is not lost, because the flag stays set until seen. On interrupt it returns early, leaves
	 * the flag unchanged and restores the thread's interrupt status. Calling it on the Swing event
	 * thread would block the very button handlers that release it.
	 */
	@Override
	public void waitForIt() {
		try {
			log.debug("Oczekiwanie na semafor");
			synchronized(lock) {
				while ( !answered ) {
					lock.wait();
				}
				answered = false;
			}
			log.debug("Otrzymano zezwolenie z semafora");
		} catch (InterruptedException e) {
			log.error("", e);
			Thread.currentThread().interrupt();
		}
	}
	
}
