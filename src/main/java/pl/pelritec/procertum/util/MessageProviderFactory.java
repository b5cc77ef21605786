package pl.pelritec.procertum.util;

/**
 * Fabryka producentów komunikatów {@link MessageProvider} do celów lokalizacji komunikatów błędów.
 * 
 */
public class MessageProviderFactory {

	/** Faktyczny producent */
	private static MessageProvider provider = null;

	/**
	 * Zwraca obiekt producenta komunikatów błędów.
	 * @return Instancja {@code MessageProvider}.
	 */
	public static MessageProvider getInstance() {
		// Created on the first call and shared by all later callers.
		if(null == provider) {
			provider = new ResourceMessages();
		}
		
		return provider;
	}
}
