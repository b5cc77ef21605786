/*
 * Pairs two revocation requirements, one for the end certificate and one for CA certificates, and
 * maps them to a two-element ASN.1 SEQUENCE whose second element is wrapped in explicit context
 * tag [0]. decode reads back exactly the layout that toASN1Object writes.
 */
package pl.pelritec.pki.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

public class RevocationRequest extends Asn1Structure {

    private RevocationRequirement endCertRevReq;
    private RevocationRequirement caCerts;

    public RevocationRequest(RevocationRequirement endCertRevReq, RevocationRequirement caCerts) {
        this.endCertRevReq = endCertRevReq;
        this.caCerts = caCerts;
    }

    public RevocationRequest(ASN1Object asn1) {
        decode(asn1);
    }

    public RevocationRequirement getEndCertRevReq() {
        return endCertRevReq;
    }

    public RevocationRequirement getCACerts() {
        return caCerts;
    }

    @Override
    public void decode(ASN1Object asn1) {

        endCertRevReq = new RevocationRequirement(asn1.getComponentAt(0));
        // The second component is cast to CON_SPEC without a check; if its tag is not 0, caCerts
        // stays null.
        CON_SPEC conSpec = (CON_SPEC) asn1.getComponentAt(1);
        if (conSpec.getAsnType().getTag() == 0) {
            caCerts = new RevocationRequirement((ASN1Object) conSpec.getValue());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(endCertRevReq.toASN1Object());
        // Explicit tagging (last argument false) keeps the inner SEQUENCE whole, which matches
        // decode reading it back through getValue.
        seq.addComponent(new CON_SPEC(0, caCerts.toASN1Object(), false));
        return seq;
    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("\nendCertRevReq: ");
        buffer.append(endCertRevReq.toString());
        buffer.append("\ncaCerts: ");
        buffer.append(caCerts.toString());
        return buffer.toString();
    }
}
