package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

/**
 * A dialog the calling thread can block on until the user has answered it.
 */
public interface WaitableDialog {

	void waitForIt();
}
