package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.util.Arrays;

/**
 * A PIN or PUK typed by the user or passed in a request; each instance holds its own copy.
 */
public class PinEntry {

	private final char[] pin;

	public PinEntry(char[] pin) {
		this.pin = pin.clone();
	}

	public PinEntry(PinEntry other) {
		this(other.pin);
	}

	public char[] getPin() {
		return pin;
	}

	/**
	 * Overwrites the characters, so the PIN no longer stays in memory.
	 */
	public void clear() {
		Arrays.fill(pin, '\0');
	}
}
