/*
 * Card details a dialog reads: identifying strings, the PIN length bounds PinPanel checks against,
 * and the user-PIN flags PinState turns into warnings.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.view;

/**
 * What a dialog shows of a card.
 */
public interface TokenView {

	String getLabel();

	String getType();

	String getQualifiedProfile();

	String getManufacturerID();

	String getSerialNumber();

	long getMinPinLen();

	long getMaxPinLen();

	boolean isUserPinLocked();

	boolean isUserPinFinalTry();

	boolean isUserPinCountLow();
}
