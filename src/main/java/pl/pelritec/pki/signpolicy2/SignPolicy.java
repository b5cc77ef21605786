/*
 * Groups six optional parts of a signature policy (signer and verifier rules, signing certificate
 * trust condition, timestamp trust condition, attribute trust condition, algorithm constraints and
 * extensions) and maps them to an ASN.1 SEQUENCE in which each present part is wrapped in an
 * explicit context tag from [0] to [5]. Each field starts null and is filled either by its setter
 * or by decode, which dispatches on the tag of each component. toASN1Object writes the present
 * parts in tag order and skips null ones, and toString prints null for absent parts.
 */
package pl.pelritec.pki.signpolicy2;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;
import pl.pelritec.pki.attrconstraint.AttributeCertificateRules;
import pl.pelritec.pki.algconstraint.AlgorithmConstraintSet;
import pl.pelritec.pki.cms.attr.SignerVerifierRules;
import pl.pelritec.pki.cms.signer.SignerRequest;
import pl.pelritec.pki.signpolext.SignPolExtensions;
import pl.pelritec.pki.timestamp.TtsInfo;

public class SignPolicy extends Asn1Structure {

    /**
     * Every field is optional and null marks an absent part; this one maps to tag [0], and the
     * following fields to [1] through [5] in declaration order.
     */
    private SignerVerifierRules signerAndVerifierRules = null;
    private SignerRequest signingCertTrustCondition = null;
    private TtsInfo timestampTrustCondition = null;
    private AttributeCertificateRules attributeTrustCondition = null;
    private AlgorithmConstraintSet algorithmConstraintSet = null;
    private SignPolExtensions signPolExtensions = null;

    public SignPolicy() {
    }

    public SignPolicy(ASN1Object asn1) {
        decode(asn1);
    }

    public SignerVerifierRules getSignerAndVerifierRules() {
        return signerAndVerifierRules;
    }

    public SignerRequest getSigningCertTrustCondition() {
        return signingCertTrustCondition;
    }

    public TtsInfo getTimestampTrustCondition() {
        return timestampTrustCondition;
    }

    public AttributeCertificateRules getAttributeTrustCondition() {
        return attributeTrustCondition;
    }

    public AlgorithmConstraintSet getAlgorithmConstraintSet() {
        return algorithmConstraintSet;
    }

    public SignPolExtensions getSignPolExtensions() {
        return signPolExtensions;
    }

    public void setSignerAndCerifierRules(SignerVerifierRules rules) {
        this.signerAndVerifierRules = rules;
    }

    public void setSigningCertTrustCondition(SignerRequest requests) {
        this.signingCertTrustCondition = requests;
    }

    public void setTimestampTrustCondition(TtsInfo trustCondition) {
        this.timestampTrustCondition = trustCondition;
    }

    public void setAttributeTrustCondition(AttributeCertificateRules trustCondition) {
        this.attributeTrustCondition = trustCondition;
    }

    public void setAlgorithmConstraintSet(AlgorithmConstraintSet algos) {
        this.algorithmConstraintSet = algos;
    }

    public void setSignPolExtensions(SignPolExtensions signPolExtensions) {
        this.signPolExtensions = signPolExtensions;
    }

    @Override
    public void decode(ASN1Object asn1) {
        int numberOfComponents = asn1.countComponents();

        // An empty sequence leaves all six parts null.
        if (numberOfComponents > 0) {
            for (int i = 0; i < numberOfComponents; i++) {
                // Every component must be a CON_SPEC; an untagged element makes this cast throw
                // ClassCastException.
                CON_SPEC conSpec = (CON_SPEC) asn1.getComponentAt(i);
                // Dispatch is by tag, not by position, so components may arrive in any order and
                // any subset; a repeated tag overwrites the earlier value, and tags above 5 are
                // ignored.
                if (conSpec.getAsnType().getTag() == 0) {
                    // getValue returns the object inside the explicit tag, which each part's own
                    // ASN1Object constructor then decodes.
                    signerAndVerifierRules = new SignerVerifierRules((ASN1Object) conSpec.getValue());
                } else if (conSpec.getAsnType().getTag() == 1) {
                    signingCertTrustCondition = new SignerRequest((ASN1Object) conSpec.getValue());
                } else if (conSpec.getAsnType().getTag() == 2) {
                    timestampTrustCondition = new TtsInfo((ASN1Object) conSpec.getValue());
                } else if (conSpec.getAsnType().getTag() == 3) {
                    attributeTrustCondition = new AttributeCertificateRules((ASN1Object) conSpec.getValue());
                } else if (conSpec.getAsnType().getTag() == 4) {
                    algorithmConstraintSet = new AlgorithmConstraintSet((ASN1Object) conSpec.getValue());
                } else if (conSpec.getAsnType().getTag() == 5) {
                    signPolExtensions = new SignPolExtensions((ASN1Object) conSpec.getValue());
                }
            }
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        // Parts are added in ascending tag order, so a decoded policy re-encodes with its
        // components sorted by tag; for example, input tagged [3] then [0] comes out as [0] then
        // [3].
        SEQUENCE seq = new SEQUENCE();
        if (signerAndVerifierRules != null) {
            // The false argument makes the tag explicit, matching decode, which unwraps the inner
            // object with getValue.
            seq.addComponent(new CON_SPEC(0, signerAndVerifierRules.toASN1Object(), false));
        }
        if (signingCertTrustCondition != null) {
            seq.addComponent(new CON_SPEC(1, signingCertTrustCondition.toASN1Object(), false));
        }
        if (timestampTrustCondition != null) {
            seq.addComponent(new CON_SPEC(2, timestampTrustCondition.toASN1Object(), false));
        }
        if (attributeTrustCondition != null) {
            seq.addComponent(new CON_SPEC(3, attributeTrustCondition.toASN1Object(), false));
        }
        if (algorithmConstraintSet != null) {
            seq.addComponent(new CON_SPEC(4, algorithmConstraintSet.toASN1Object(), false));
        }
        if (signPolExtensions != null) {
            // Extensions go last under tag [5]; an empty SignPolExtensions is still written, as an
            // empty inner SEQUENCE.
            seq.addComponent(new CON_SPEC(5, signPolExtensions.toASN1Object(), false));
        }
        return seq;
    }

    @Override
    public String toString() {
        // Labels are printed in the same order as the tags, with null for any absent part.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nsignerAndVerifierRules: ");
        if (signerAndVerifierRules != null) {
            buffer.append(signerAndVerifierRules.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\nsigningCertTrustCondition: ");
        if (signingCertTrustCondition != null) {
            buffer.append(signingCertTrustCondition.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\ntimeStampTrustCondition: ");
        if (timestampTrustCondition != null) {
            buffer.append(timestampTrustCondition.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\nattributeTrustCondition: ");
        if (attributeTrustCondition != null) {
            buffer.append(attributeTrustCondition.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\nalgorithmConstraintSet: ");
        if (algorithmConstraintSet != null) {
            buffer.append(algorithmConstraintSet.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\nsignPolExtenstions: ");
        if (signPolExtensions != null) {
            buffer.append(signPolExtensions.toString());
        } else {
            buffer.append("null");
        }
        return buffer.toString();
    }
}
