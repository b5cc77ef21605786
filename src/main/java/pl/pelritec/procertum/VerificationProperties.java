/*
 * Defines two verification option keys, a strict signing-certificate attribute check and
 * verify-by-hash, and passes an optional Properties set to the ProcertumProperties parent.
 */
package pl.pelritec.procertum;

import java.util.Properties;

public class VerificationProperties extends ProcertumProperties {

	public static final String STRICT_SIGNING_CERTIFICATE_ATTRIBUTE_CHECK = "pl.pelritec.procertum.strictSigningCertificateAttributeCheck";
	public static final String VERIFY_BY_HASH = "pl.pelritec.procertum.verifyByHash";
	
	public VerificationProperties() {
		super();
	}

	public VerificationProperties(Properties properties) {
		super(properties);
	}

}
