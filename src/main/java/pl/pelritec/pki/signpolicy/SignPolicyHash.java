/*
 * Pairs a hash algorithm identifier with a SignPolicy and an optional hash value, converting to
 * and from an ASN.1 SEQUENCE. No hash is computed here: the bytes come either from
 * setSignPolicyHash or from a third component read by decode. toASN1Object adds an OCTET STRING
 * only when hash bytes are present, mirroring how decode reads one.
 */
package pl.pelritec.pki.signpolicy;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

import lombok.SneakyThrows;

import pl.pelritec.pki.asn1.Asn1Structure;

public class SignPolicyHash extends Asn1Structure {
    private AlgorithmID    signPolicyHashAlg;
    private SignPolicy signPolicyInfo;
    /**
     * Null means no hash; the encoding then has two components instead of three.
     */
    private byte[]         signPolicyHash = null; // OCTET STRING

    public SignPolicyHash(AlgorithmID signPolicyHashAlg, SignPolicy signPolicyInfo) {
        this.signPolicyHashAlg = signPolicyHashAlg;
        this.signPolicyInfo = signPolicyInfo;
    }

    public SignPolicyHash(ASN1Object asn) {
        decode(asn);
    }

    public AlgorithmID getSignPolicyHashAlg() {
        return signPolicyHashAlg;
    }

    public SignPolicy getSignPolicyInfo() {
        return signPolicyInfo;
    }

    public byte[] getSignPolicyHash() {
        return signPolicyHash;
    }

    public void setSignPolicyHash(byte[] hash) {
        this.signPolicyHash = hash;
    }

    /**
     * SneakyThrows lets the checked CodingException below leave decode without a throws clause.
     */
    @SneakyThrows
    public void decode(ASN1Object asn) {
        int numOfComponents = asn.countComponents();

        signPolicyHashAlg = new AlgorithmID(asn.getComponentAt(0));
        signPolicyInfo = new SignPolicy(asn.getComponentAt(1));

        // Only an exact count of three reads the hash; a two-component sequence leaves it null.
        if (numOfComponents == 3) {
            try {
                // The OCTET STRING is cast directly, so any other type at index 2 throws
                // ClassCastException. A read failure is printed and rethrown as CodingException
                // carrying only the message.
                signPolicyHash = ((OCTET_STRING) asn.getComponentAt(2)).getWholeValue();
            } catch (IOException e) {
                e.printStackTrace();
                throw new CodingException(e.getMessage());
            }
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(signPolicyHashAlg.toASN1Object(false));
        // The nested policy is encoded by its own toASN1Object, so the whole policy structure is
        // embedded, not a reference.
        seq.addComponent(signPolicyInfo.toASN1Object());

        if (signPolicyHash != null) {
            OCTET_STRING oct = new OCTET_STRING(signPolicyHash);
            seq.addComponent(oct);
        }

        return seq;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\nsignPolicyHashAlg: ");
        sb.append(signPolicyHashAlg.toString());
        sb.append("\nsignPolicyInfo: ");
        sb.append(signPolicyInfo.toString());
        // Only the hash length is printed, not its bytes.
        sb.append("\nsignPolicyHash length: ");
        if (signPolicyHash != null) {
            sb.append(signPolicyHash.length);
        } else {
            sb.append("null");
        }
        return sb.toString();
    }

}
