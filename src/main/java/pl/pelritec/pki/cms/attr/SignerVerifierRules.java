/*
 * Pairs a SignerRules and a VerifierRules and encodes them as a two-element SEQUENCE, with the
 * signer part first.
 */
package pl.pelritec.pki.cms.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
* Signer-verifier-rule-extension syntax.
*/
public class SignerVerifierRules extends Asn1Structure {

    private SignerRules signerRules;
    private VerifierRules verifierRules;

    public SignerVerifierRules(SignerRules signerRules, VerifierRules verifierRules) {
        this.signerRules = signerRules;
        this.verifierRules = verifierRules;
    }
    
    public SignerVerifierRules(ASN1Object object) {
        decode(object);
    }

    public SignerRules getSignerRules() {
        return signerRules;
    }
    
    public VerifierRules getVerifierRules() {
        return verifierRules;
    }

    @Override
    public void decode(ASN1Object object) {
        // Reads by position: index 0 holds the signer rules and index 1 the verifier rules,
        // matching toASN1Object, and any further components are ignored.
        this.signerRules = new SignerRules(object.getComponentAt(0));
        this.verifierRules = new VerifierRules(object.getComponentAt(1));
    }

    @Override
    public ASN1Object toASN1Object() {
        // The constructor does not check its arguments, so both parts must be non-null before
        // encoding or printing, since both are dereferenced.
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(signerRules.toASN1Object());
        sequence.addComponent(verifierRules.toASN1Object());
        return sequence;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("\nsignerRules: ");
        str.append(this.signerRules.toString());
        str.append("\nverifierRules: ");
        str.append(this.verifierRules.toString());
        return str.toString();
    }


}
