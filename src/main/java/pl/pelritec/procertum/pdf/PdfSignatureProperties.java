/*
 * Names of the signing property keys for PDF signatures, read and written through the
 * SigningProperties base. Some keys start with "pdf." and others with a longer dotted prefix, so
 * callers must use these constants rather than retype the keys.
 */
package pl.pelritec.procertum.pdf;

import pl.pelritec.procertum.SigningProperties;

public class PdfSignatureProperties extends SigningProperties {
	
	public static final String SIGNATURE_VISIBLE = "pdf.signature.visible";
	public static final String SIGNATURE_RECTANGLE = "pdf.signature.rectangle";
	public static final String SIGNATURE_PAGE_NO = "pdf.signature.page.no";
	public static final String SIGNATURE_IMAGE = "pdf.signature.image";
	public static final String SIGNATURE_NAME = "pdf.signature.name";
	public static final String USE_TIMESTAMP = "pdf.signature.use.timestamp";
	public static final String SIGNATURE_HASH_ALGORITHM_NAME = "pl.pelritec.procertum.pdf.defaultDigestAlg";
	public static final String PADES_PROFILE = "pl.pelritec.procertum.pdf.pades.profile";
	public static final String USER_PASSWORD = "pdf.user.password";
	public static final String OWNER_PASSWORD = "pdf.owner.password";
	public static final String SIGNATURE_INFO_TEXT_VISIBLE = "pl.pelritec.procertum.pdf.signatureInfoTextVisible";
	
}
