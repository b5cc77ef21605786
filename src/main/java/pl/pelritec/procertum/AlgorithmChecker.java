package pl.pelritec.procertum;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class AlgorithmChecker {

	/**
	 * Sprawdzenie czy dany algorytm jest obs³ugiwany przez system.
	 * 
	 * @param algorithm identyfikator algorytmu.
	 * @throws CodedException gdy algorytm jest nieobs³ugiwany przez system.
	 */
	public static void checkSupportedAlgorithm( String algorithm ) throws CodedException {

		// Algorytm MD5.
		if( algorithm.equals( iaik.asn1.structures.AlgorithmID.md5.getAlgorithm().getID() ) )
			throw new CodedException( ErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, iaik.asn1.structures.AlgorithmID.md5.getAlgorithm().getNameAndID() );

		// Algorytm MD5.
		if( algorithm.equals( "http://www.w3.org/2001/04/xmldsig-more#md5" ) )
			throw new CodedException( ErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, "MD5 (http://www.w3.org/2001/04/xmldsig-more#md5)" );

		// Algorytm RSA-MD5.
		if( algorithm.equals( "http://www.w3.org/2001/04/xmldsig-more#rsa-md5" ) )
			throw new CodedException( ErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, "RSA-MD5 (http://www.w3.org/2001/04/xmldsig-more#rsa-md5)" );
	}

}
