/*
 * Models an ASN.1 SEQUENCE with a required notBefore time and an optional notAfter time. decode
 * reads notAfter only from a two-component sequence, and toASN1Object writes it only when it is
 * non-null. For example, a one-component sequence decodes with notAfter null and encodes back to
 * one component.
 */
package pl.pelritec.pki.signpolicy;

import iaik.asn1.ASN1Object;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

public class SigningPeriod extends Asn1Structure {
    private GeneralizedTime notBefore;
    /**
     * Null stands for an open-ended period and leaves notAfter out of the encoding.
     */
    private GeneralizedTime notAfter = null;

    public SigningPeriod(GeneralizedTime notBefore) {
        this.notBefore = notBefore;
    }

    public SigningPeriod(ASN1Object obj) {
        decode(obj);
    }

    public GeneralizedTime getNotBefore() {
        return notBefore;
    }

    public GeneralizedTime getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(GeneralizedTime notAfter) {
        this.notAfter = notAfter;
    }

    public void decode(ASN1Object asn) {
        int numOfComponents = asn.countComponents();

        // The cast throws ClassCastException if the first component is not a GeneralizedTime.
        notBefore = (GeneralizedTime) asn.getComponentAt(0);

        if (numOfComponents == 2) {
            notAfter = (GeneralizedTime) asn.getComponentAt(1);
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(notBefore);

        if (notAfter != null) {
            seq.addComponent(notAfter);
        }

        return seq;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\nnotBefore: ");
        sb.append(notBefore.toString());
        // A tab, not a newline, separates the two times so both print on one line.
        sb.append("\tnotAfter: ");
        if (notAfter != null) {
            sb.append(notAfter.toString());
        } else {
            sb.append("null");
        }

        return sb.toString();
    }

}
