/*
 * Empty class with only a public no-argument constructor; it holds no state.
 */
package pl.pelritec.socrates.cryptoagent.common;

public class ReservedMarker {
	
	public ReservedMarker() {
	}
}
