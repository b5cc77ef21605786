package iaik.tsp;

/**
 * Initialization hook called from the static initializer of
 * {@link TimeStampToken}; it does no work.
 */
class InitGuard {
	private static boolean initialized = false;
	
	/**
	 * Calling a static method loads and initializes InitGuard; the body itself does nothing.
	 */
	static synchronized void ensureInit() {
	}
}
