/*
 * Keeps an ordered list of extension entries, each an object identifier with a byte value, and
 * encodes it as an ASN.1 SEQUENCE of their encodings. Entries are added one at a time or decoded
 * from a sequence, and list order is kept in both directions.
 */
package pl.pelritec.pki.signpolext;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.asn1.Asn1Structure;

public class SignPolExtensions extends Asn1Structure {

    /**
     * getSignPolExtns returns this same Vector, so callers that change it change what toASN1Object
     * encodes.
     */
    private Vector<SignPolExtn> signPolExtns = new Vector<SignPolExtn>();

    public SignPolExtensions() {
    }

    public SignPolExtensions(ASN1Object asn1) {
        decode(asn1);
    }

    public void addSignPolExtn(ObjectID id, byte[] value) {
        signPolExtns.add(new SignPolExtn(id, value));
    }

    public Vector<SignPolExtn> getSignPolExtns() {
        return signPolExtns;
    }

    @Override
    public void decode(ASN1Object asn1) {

        int noOfComponents = asn1.countComponents();
        // Entries are appended to the existing list, which is empty when decode is reached from
        // the ASN1Object constructor.
        for (int i = 0; i < noOfComponents; i++) {

            ASN1Object obj = (ASN1Object) asn1.getComponentAt(i);
            signPolExtns.add(new SignPolExtn(obj));
        }
    }

    @Override
    public ASN1Object toASN1Object() {

        SEQUENCE seq = new SEQUENCE();

        for (SignPolExtn signPolExtn : signPolExtns) {
            seq.addComponent(signPolExtn.toASN1Object());
        }

        return seq;
    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("\nSignPolExtensions: ");

        Iterator<SignPolExtn> iterator = signPolExtns.iterator();
        while (iterator.hasNext()) {
            buffer.append("\tSignPolExtn: ");
            buffer.append(iterator.next().toString());
        }

        return buffer.toString();
    }
}
