/*
 * Models an ASN.1 SEQUENCE of signing period, common rules, commitment rules and optional
 * extensions, decoded by position and encoded in the same order. The commonRules field uses the
 * SignPolicy type imported from the signpolicy2 package, not the SignPolicy declared alongside
 * this class. Each part is parsed by its own ASN1Object constructor, so decode recurses into
 * SigningPeriod, that SignPolicy, CommitmentRules and SignPolExtensions. The extensions are
 * optional on both paths and are kept null when absent.
 */
package pl.pelritec.pki.signpolicy;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;
import pl.pelritec.pki.commitment.CommitmentRules;
import pl.pelritec.pki.signpolicy2.SignPolicy;
import pl.pelritec.pki.signpolext.SignPolExtensions;

public class SignatureValidationPolicy extends Asn1Structure {

    private SigningPeriod            signingPeriod;
    private SignPolicy            commonRules;
    private CommitmentRules       commitmentRules;
    private SignPolExtensions signPolExtensions       = null;

    /**
     * Extensions are not taken here; they stay null until setSignPolExtensions is called.
     */
    public SignatureValidationPolicy(SigningPeriod signingPeriod, SignPolicy commonRules, CommitmentRules commitmentRules) {
        this.signingPeriod = signingPeriod;
        this.commonRules = commonRules;
        this.commitmentRules = commitmentRules;
    }

    public SignatureValidationPolicy(ASN1Object obj) {
        decode(obj);
    }

    public SigningPeriod getSigningPeriod() {
        return signingPeriod;
    }

    public SignPolicy getCommonRules() {
        return commonRules;
    }

    public CommitmentRules getCommitmentRules() {
        return commitmentRules;
    }

    public SignPolExtensions getSignPolExtensions() {
        return signPolExtensions;
    }

    public void setSignPolExtensions(SignPolExtensions signPolExtensions) {
        this.signPolExtensions = signPolExtensions;
    }

    public void decode(ASN1Object asn) {
        // The count only decides whether index 3 holds extensions; indexes 0 to 2 are always read.
        int numOfComponents = asn.countComponents();

        signingPeriod = new SigningPeriod(asn.getComponentAt(0));

        commonRules = new SignPolicy(asn.getComponentAt(1));
        commitmentRules = new CommitmentRules(asn.getComponentAt(2));

        // Exactly four components are needed to read extensions; with three they stay null.
        if (numOfComponents == 4) {
            signPolExtensions = new SignPolExtensions(asn.getComponentAt(3));
        }
    }

    /**
     * Order must match decode: period, common rules, commitment rules, then extensions if set.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(signingPeriod.toASN1Object());
        seq.addComponent(commonRules.toASN1Object());
        seq.addComponent(commitmentRules.toASN1Object());

        if (signPolExtensions != null) {
            seq.addComponent(signPolExtensions.toASN1Object());
        }

        return seq;
    }

    /**
     * All three required fields must be non-null, as their toString is called directly; absent
     * extensions print as "null".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\nsigningPeriod: ");
        sb.append(signingPeriod.toString());
        sb.append("\ncommonRules: ");
        sb.append(commonRules.toString());
        sb.append("\ncommitmentRules: ");
        sb.append(commitmentRules.toString());
        sb.append("\nsignPolExtenstions: ");
        if (signPolExtensions != null) {
            sb.append(signPolExtensions.toString());
        } else {
            sb.append("null");
        }

        return sb.toString();
    }

}
