/*
 * Accumulates a bit mask limited to the low nine bits (ALL_REASONS_MASK is 511, binary 111111111);
 * addReasons, setMask and intersect validate their argument first and throw
 * IllegalArgumentException otherwise.
 */
package pl.pelritec.procertum.crl;

/**
 * Bit mask for reasons for revocation.
 */
class ReasonsMask {
	protected int mask;

	/**
	 * A value is valid when it has no bit outside those nine, e.g. 256 passes while 512 fails.
	 */
	public static boolean isValid(int possibleMask) {
		return (possibleMask & ~ALL_REASONS_MASK) == 0;
	}

	public ReasonsMask() {
		mask = 0;
	}

	public int addReasons(int reasons) {
		if (!isValid(reasons))
			throw new IllegalArgumentException("Niedopuszczalna wartość ReasonsFlag (" + reasons + ")");

		mask |= reasons;
		return mask;
	}

	public void reset() {
		mask = 0;
	}

	public boolean isFull() {
		return mask == ALL_REASONS_MASK;
	}

	/**
	 * XOR is zero only when both masks are identical.
	 */
	public boolean equalsMask(int maskVal) {
		return (maskVal ^ mask) == 0;
	}

	public int getMask() {
		return mask;
	}

	public void setMask(int reasonsMask) {
		if (!isValid(reasonsMask))
			throw new IllegalArgumentException("reasonsMask = " + reasonsMask);

		mask = reasonsMask;
	}

	public int intersect(int reasonsMaskIn) {
		if (!isValid(reasonsMaskIn))
			throw new IllegalArgumentException("reasonsMaskIn = " + reasonsMaskIn);

		mask &= reasonsMaskIn;
		return mask;
	}

	protected static final int ALL_REASONS_MASK = 511;
	public static final int ALL_REASONS = ALL_REASONS_MASK;
}
