package pl.pelritec.procertum.signing;

import pl.pelritec.procertum.VerificationProperties;

/**
 * Fabryka tworząca właściwy obiekt weryfikujący.
 *
 */
class SignatureFormatFactory {
	
	/**
	 * Tworzy właściwy obiekt weryfikujący, w zależności od przekazanych parametrów.
	 * 
	 * @param signatureFormat format weryfikowanego podpisu
	 * @param prop właściwości definiujące środowisko obiektu weryfikującego
	 * @param apply czy podpis jest kwalifikowany
	 * @return obiekt weryfikujący
	 */
	public static AbstractSignatureVerifier create(SignatureFormat signatureFormat, VerificationProperties prop, boolean apply) {
		// With no format given, a CmsSignatureVerifier is used.
		if (null == signatureFormat) {
			return new CmsSignatureVerifier(apply);
		}
		
		switch (signatureFormat) {
		case ES :
			return new EsXLongVerifier(apply, prop, signatureFormat, true);
		case ES_T :
			return new EsXLongVerifier(apply, prop, signatureFormat, true);
		case ES_C :
			return new EsXLongVerifier(apply, prop, signatureFormat, true);
		// ES_X_LONG is the only format passing false as the last argument.
		case ES_X_LONG :
			return new EsXLongVerifier(apply, prop, signatureFormat, false);
		case ES_X_TYPE_1 :
			return new EsXLongVerifier(apply, prop, signatureFormat, true);
		case ES_X_TYPE_2 :
			return new EsXLongVerifier(apply, prop, signatureFormat, true);
		case ES_X_LONG_TYPE_1 :
			return new EsXLongVerifier(apply, prop, signatureFormat, true);
		case ES_X_LONG_TYPE_2 :
			return new EsXLongVerifier(apply, prop, signatureFormat, true);
		// Only the qualified flag and properties are passed here, not the format.
		case ES_A :
			return new ArchiveTimeStampVerifier(apply, prop);
		// Reached only by enum values not listed above.
		default :
			throw new IllegalArgumentException("Incorrect format parameter value");
		}
	}
}
