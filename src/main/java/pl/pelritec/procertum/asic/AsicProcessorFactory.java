/*
 * Returns a new AsicProcessorImpl on every call; no instance is shared.
 */
package pl.pelritec.procertum.asic;

public class AsicProcessorFactory {

	public static AsicProcessor getInstance() {
		return new AsicProcessorImpl();
	}
}
