/*
 * Pairs a certificate trust-tree set with a revocation request for the signer and encodes them as
 * a two-element SEQUENCE, trust trees first. decode reads the same positions back by handing each
 * component to the matching type's constructor.
 */
package pl.pelritec.pki.cms.signer;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
* Signer request
*
*/
public class SignerRequest extends Asn1Structure {
    private pl.pelritec.pki.constraints.CertificateTrustTrees signerTrustTrees;
    private pl.pelritec.pki.revocation.RevocationRequest signerRevReq;

    /**
     * Arguments are stored unchecked, so both must be non-null before toASN1Object or toString,
     * which dereference them.
     */
    public SignerRequest(pl.pelritec.pki.constraints.CertificateTrustTrees signerTrustTrees, pl.pelritec.pki.revocation.RevocationRequest signerRevReq) {
        this.signerTrustTrees = signerTrustTrees;
        this.signerRevReq = signerRevReq;
    }
    
    public SignerRequest(ASN1Object obj) {
        decode(obj);
    }

    public pl.pelritec.pki.constraints.CertificateTrustTrees getSignerTrustTrees() {
        return signerTrustTrees;
    }

    public pl.pelritec.pki.revocation.RevocationRequest getSignerRevReq() {
        return signerRevReq;
    }

    @Override
    public void decode(ASN1Object object) {
        // Order matters: index 0 must hold the trust trees and index 1 the revocation request, the
        // layout toASN1Object writes; extra components are ignored.
        this.signerTrustTrees = new pl.pelritec.pki.constraints.CertificateTrustTrees(object.getComponentAt(0));
        this.signerRevReq = new pl.pelritec.pki.revocation.RevocationRequest(object.getComponentAt(1));
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(this.signerTrustTrees.toASN1Object());
        sequence.addComponent(this.signerRevReq.toASN1Object());
        return sequence;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("\nsignerTrustTrees: ");
        str.append(this.signerTrustTrees.toString());
        str.append("\nsignerRevReq: ");
        str.append(this.signerRevReq.toString());
        return str.toString();
    }
}
