/*
 * Wraps one integer revocation-check mode and converts it to and from an ASN.1 ENUMERATED, so the
 * constants below can be read and written inside encoded structures.
 */
package pl.pelritec.pki.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.asn1.Asn1Structure;

public class RevocationCheckMode extends Asn1Structure {

    public static final int CRLCHECK = 0;
    public static final int OCSPCHECK = 1;
    public static final int BOTHCHECK = 2;
    public static final int EITHERCHECK = 3;
    public static final int NOCHECK = 4;
    public static final int OTHER = 5;
    /**
     * Stored exactly as given by the int constructor; nothing limits it to the constants 0 to 5.
     */
    private int checkMode;

    public RevocationCheckMode(int value) {
        this.checkMode = value;
    }

    public RevocationCheckMode(ASN1Object asn1) {
        decode(asn1);
    }

    public int getEnuRevReq() {
        return checkMode;
    }

    @Override
    public void decode(ASN1Object asn1) {
        // The input must be an ENUMERATED whose value is an Integer, or the casts throw
        // ClassCastException.
        checkMode = (Integer) ((ENUMERATED) asn1).getValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return new ENUMERATED(checkMode);
    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("\nenuRevReq: ");
        buffer.append(checkMode);
        return buffer.toString();
    }
}
