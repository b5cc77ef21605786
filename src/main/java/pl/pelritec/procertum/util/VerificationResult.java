package pl.pelritec.procertum.util;

/**
 * Three outcomes; INCOMPLETELY is neither success nor failure.
 */
public enum VerificationResult {

	/** Weryfikacja zakończona pomyślnie. */
	PROPERLY,
	/** Weryfikacja zakończone negatywnie. */
	NEGATIVE,
	/** Weryfikacja nieukończona. */
	INCOMPLETELY

}
