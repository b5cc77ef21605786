/*
 * Defines string constants used as property keys, plus two constructors that pass either nothing
 * or a given Properties set to the ProcertumProperties parent. The keys cover the signed content's
 * description, file name and type, the commitment type, signer declaration and role, production
 * place, key name, attribute certificate, timestamping client credentials and TSA address, XAdES
 * canonicalization choices, and the digest and signature algorithms for CAdES, XAdES and
 * timestamps.
 */
package pl.pelritec.procertum;

import java.util.Properties;

public class SigningProperties extends ProcertumProperties {

    /**
     * These three content keys are short unqualified names, while every other key here starts with
     * the pl.pelritec.procertum prefix.
     */
    public static final String CONTENT_DESCRIPTION = "content.description";
    public static final String CONTENT_FILENAME = "content.filename";
    public static final String CONTENT_TYPE = "content.type";
    public static final String COMMITMENT_TYPE_INDICATION = "pl.pelritec.procertum.sign.commitmentTypeIndication";
    public static final String SIGNER_DECLARATION = "pl.pelritec.procertum.sign.signer.declaration";
    /**
     * The production place key stands alone, and the city, state, postal code and country keys
     * extend it with a dotted suffix.
     */
    public static final String SIGNATURE_PRODUCTION_PLACE = "pl.pelritec.procertum.sign.signatureProductionPlace";
    public static final String SIGNATURE_PRODUCTION_PLACE_CITY = "pl.pelritec.procertum.sign.signatureProductionPlace.city";
    public static final String SIGNATURE_PRODUCTION_PLACE_STATE_OR_PROVINCE = "pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince";
    public static final String SIGNATURE_PRODUCTION_PLACE_POSTAL_CODE = "pl.pelritec.procertum.sign.signatureProductionPlace.postalCode";
    public static final String SIGNATURE_PRODUCTION_PLACE_COUNTRY_NAME = "pl.pelritec.procertum.sign.signatureProductionPlace.countryName";
    /**
     * This key sits under the unixades segment rather than sign or xades like its neighbours.
     */
    public static final String SIGNATURE_KEY_NAME = "pl.pelritec.procertum.unixades.keyName";
    public static final String SIGNER_ROLE = "pl.pelritec.procertum.sign.role";
    public static final String ATTRIBUTE_CERTIFICATE = "pl.pelritec.procertum.sign.attribute.certificate";
    /**
     * The client certificate and private key share the tst.clide prefix, and the TSA address sits
     * directly under tst.
     */
    public static final String CLIDE_CLIENT_CERTIFICATE = "pl.pelritec.procertum.tst.clide.certificate";
    public static final String CLIDE_CLIENT_KEY = "pl.pelritec.procertum.tst.clide.privateKey";
    public static final String TSA_ADDRESS = "pl.pelritec.procertum.tst.tsaServerAddress";

    public static final String SIGNED_INFO_CANONICALIZATION_METHOD = "pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod";
    public static final String REFERENCE_CANONICALIZATION_METHOD = "pl.pelritec.procertum.xades.reference.canonicalizationMethod";
    public static final String ENVELOPED_REFERENCE_REQUIRES_ID = "pl.pelritec.procertum.xades.envelopedReferenceRequiresId";

    public static final String SIGNATURE_CADES_DIGEST_ALGORITHM = "pl.pelritec.procertum.etsi.digestAlg";
    public static final String SIGNATURE_XADES_DEFAULT_DIGEST_ALGORITHM = "pl.pelritec.procertum.xades.defaultDigestAlg";
    public static final String SIGNATURE_XADES_DEFAULT_SIGNATURE_ALGORITHM = "pl.pelritec.procertum.xades.defaultSignatureAlg";

    public static final String TIMESTAMP_ALGORITHM = "pl.pelritec.procertum.tst.digestAlg";

    public SigningProperties() {
	super();
    }

    public SigningProperties(Properties properties) {
	super(properties);
    }

}
