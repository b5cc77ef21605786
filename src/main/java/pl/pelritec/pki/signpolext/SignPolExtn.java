/*
 * Represents one extension entry, an object identifier and a raw byte value, encoded as a
 * two-element ASN.1 SEQUENCE of the identifier followed by an OCTET STRING.
 */
package pl.pelritec.pki.signpolext;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;

import lombok.SneakyThrows;

import pl.pelritec.pki.asn1.Asn1Structure;

public class SignPolExtn extends Asn1Structure {

    private ObjectID extnID;
    /**
     * The array is stored and returned by reference, without copying.
     */
    private byte[] extnValue;

    public SignPolExtn(ObjectID extnID, byte[] extnValue) {
        this.extnID = extnID;
        this.extnValue = extnValue;
    }

    public SignPolExtn(ASN1Object asn1) {
        decode(asn1);
    }

    public ObjectID getExtnID() {
        return extnID;
    }

    public byte[] getExtnValue() {
        return extnValue;
    }

    // CodingException is checked but the overridden decode does not declare it
    @SneakyThrows
    @Override
    public void decode(ASN1Object asn1) {

        // Component 0 must already be an ObjectID and component 1 an OCTET_STRING, or the casts
        // throw ClassCastException.
        extnID = (ObjectID) asn1.getComponentAt(0);
        try {
            // getWholeValue gathers the full content of the octet string, including one encoded in
            // constructed segments; an IOException from it is logged and rethrown as
            // CodingException.
            extnValue = ((OCTET_STRING) asn1.getComponentAt(1)).getWholeValue();
        } catch (IOException e) {
            e.printStackTrace();
            throw new CodingException(e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {

        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(extnID);
        seq.addComponent(new OCTET_STRING(extnValue));

        return seq;
    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("\nextnID: ");
        buffer.append(extnID.toString());
        buffer.append("\textnValue length: ");
        buffer.append(extnValue.length);

        return buffer.toString();
    }
}
