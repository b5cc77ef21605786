package pl.pelritec.procertum.verification.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.OtherName;

/**
 * The user principal name carried as an otherName of the subject alternative name; its value is a
 * string (UTF8String).
 */
public class OtherNameType extends OtherName {

    public static final ObjectID TYPE_ID = new ObjectID("1.3.6.1.4.1.311.20.2.3", "userPrincipalName");

    private String stringValue;

    public OtherNameType() {
    }

    @Override
    protected void decodeValue(ASN1Object value) throws CodingException {
        super.decodeValue(value);
        stringValue = value.getValue() == null ? null : value.getValue().toString();
    }

    public String getValue() {
        return stringValue;
    }
}
