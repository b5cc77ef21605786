/*
 * Wraps a PIN with an optional use limit: each getPin call counts one use, and invocationsExceeded
 * reports true once the count reaches the limit, which a null limit never does.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.cache;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

public class CountedPin {
	private PinEntry pin;
	private Integer maxInvocations;
	private int invocationCount;
	
	public CountedPin(PinEntry pin, Integer maxInvocations) {
		this.pin = pin;
		this.maxInvocations = maxInvocations;
	}
	
	/*
	 * getting a Pin implies incrementing invocation count
	 */
	public PinEntry getPin() {
		this.invocationCount++;
		return this.pin;
	}
	
	public boolean invocationsExceeded() {
		if (this.maxInvocations == null)
			return false;
		
		return this.invocationCount >= this.maxInvocations;
	}
}
