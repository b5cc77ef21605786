/*
 * Holds a revocation check mode plus an optional set of extensions and encodes them as an ASN.1
 * SEQUENCE of one or two elements. The int constructors wrap the value in a RevocationCheckMode;
 * the extensions may be given at construction, set later or left null, and their presence decides
 * whether the second element is written and read.
 */
package pl.pelritec.pki.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;
import pl.pelritec.pki.signpolext.SignPolExtensions;

public class RevocationRequirement extends Asn1Structure {

    private RevocationCheckMode checkMode;
    /**
     * Null means absent: toASN1Object then emits only the mode, and toString prints null.
     */
    private SignPolExtensions exRevReq = null;

    public RevocationRequirement(RevocationCheckMode checkMode) {
        this.checkMode = checkMode;
    }

    public RevocationRequirement(int checkMode) {
        this.checkMode = new RevocationCheckMode(checkMode);
    }

    public RevocationRequirement(RevocationCheckMode checkMode, SignPolExtensions exRevReq) {
        this.checkMode = checkMode;
        this.exRevReq = exRevReq;
    }

    public RevocationRequirement(int checkMode, SignPolExtensions exRevReq) {
        this.checkMode = new RevocationCheckMode(checkMode);
        this.exRevReq = exRevReq;
    }

    public RevocationRequirement(ASN1Object asn1) {
        decode(asn1);
    }

    public RevocationCheckMode getEnuRevReq() {
        return checkMode;
    }

    public int getEnuRevReqValue() {
        return checkMode.getEnuRevReq();
    }

    public SignPolExtensions getExRevReq() {
        return exRevReq;
    }

    public void setExRevReq(SignPolExtensions extensions) {
        this.exRevReq = extensions;
    }

    @Override
    public void decode(ASN1Object asn1) {

        int numberOfComponents = asn1.countComponents();

        checkMode = new RevocationCheckMode(asn1.getComponentAt(0));
        // Exactly two components means extensions are present; with any other count exRevReq keeps
        // its prior value, which is null when reached through the ASN1Object constructor.
        if (numberOfComponents == 2) {
            exRevReq = new SignPolExtensions(asn1.getComponentAt(1));
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        // The mode always comes first, so decode can read it at index 0 whether or not extensions
        // follow.
        seq.addComponent(checkMode.toASN1Object());
        if (exRevReq != null) {
            seq.addComponent(exRevReq.toASN1Object());
        }
        return seq;
    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("\nenuRevReq: ");
        buffer.append(checkMode.toString());
        buffer.append("\nexRevReq: ");
        if (exRevReq != null) {
            buffer.append(exRevReq.toString());
        } else {
            buffer.append("null");
        }
        return buffer.toString();
    }
}
