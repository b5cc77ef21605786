package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.util.ResourceBundle;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.view.TokenView;

/**
 * The warning about the card's current PIN, or null when all is well.
 */
final class PinState {

	static String of(TokenView token, ResourceBundle bundle) {
		if (token.isUserPinLocked()) {
			return bundle.getString("gui.pin.locked");
		}
		if (token.isUserPinFinalTry()) {
			return bundle.getString("gui.pin.finalTry");
		}
		if (token.isUserPinCountLow()) {
			return bundle.getString("gui.pin.countLow");
		}
		return null;
	}

	private PinState() {
	}
}
