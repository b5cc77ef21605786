/*
 * Models an ASN.1 SEQUENCE of a policy identifier, issue time, issuer names, field of application,
 * validation policy and optional extensions, converting it both ways. decode reads each component
 * by its fixed position, and toASN1Object writes the same components in the same order, so a
 * decoded object encodes back in the same layout. The extensions are the only optional part:
 * decode reads them only from a six-component sequence, and toASN1Object writes them only when
 * they are non-null. Nested parts are built through their own ASN1Object constructors, so decoding
 * recurses into SignatureValidationPolicy and SignPolExtensions.
 */
package pl.pelritec.pki.signpolicy;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralNames;

import pl.pelritec.pki.asn1.Asn1Structure;
import pl.pelritec.pki.cms.directory.DirectoryString;
import pl.pelritec.pki.signpolext.SignPolExtensions;

public class SignPolicy extends Asn1Structure {
    // SignPolicyIdentifier = ObjectID
    private ObjectID               signPolicyIdentifier;
    private GeneralizedTime        dateOfIssue;
    private GeneralNames           policyIssuerName;
    private DirectoryString        fieldOfApplication;
    private SignatureValidationPolicy signatureValidationPolicy;
    /**
     * Null means absent; no sixth component is written while it stays null.
     */
    private SignPolExtensions         signPolExtensions                                    = null;

    public SignPolicy(ObjectID signPolicyIdentifier, GeneralizedTime dateOfIssue, GeneralNames policyIssuerName, DirectoryString fieldOfApplication,
            SignatureValidationPolicy signatureValidationPolicy) {
        this.signPolicyIdentifier = signPolicyIdentifier;
        this.dateOfIssue = dateOfIssue;
        this.policyIssuerName = policyIssuerName;
        this.fieldOfApplication = fieldOfApplication;
        this.signatureValidationPolicy = signatureValidationPolicy;
    }

    /**
     * All fields come from decode; the extensions stay null unless the sequence has six
     * components.
     */
    public SignPolicy(ASN1Object obj) {
        decode(obj);
    }

    public ObjectID getSignPolicyIdentifier() {
        return signPolicyIdentifier;
    }

    public GeneralizedTime getDateOfIssue() {
        return dateOfIssue;
    }

    public GeneralNames getPolicyIssuerName() {
        return policyIssuerName;
    }

    public DirectoryString getFiledOfApplication() {
        return fieldOfApplication;
    }

    public SignatureValidationPolicy getSignatureValidationPolicy() {
        return signatureValidationPolicy;
    }

    public SignPolExtensions getSignPolExtensions() {
        return signPolExtensions;
    }

    /**
     * Extensions set here are encoded as the sixth component by toASN1Object.
     */
    public void setSignPolExtensions(SignPolExtensions signPolExtensions) {
        this.signPolExtensions = signPolExtensions;
    }

    public void decode(ASN1Object asn) {
        // The count is only used to find the optional extensions; the first five positions are
        // read unconditionally.
        int numOfComponents = asn.countComponents();

        // The casts throw ClassCastException if a component is not of the expected ASN.1 type.
        signPolicyIdentifier = (ObjectID) asn.getComponentAt(0);
        dateOfIssue = (GeneralizedTime) asn.getComponentAt(1);
        policyIssuerName = new GeneralNames(asn.getComponentAt(2));

        // The field of application may be any of five string types; each is wrapped in a
        // DirectoryString. If it is none of them, the field is left unchanged, which is null for
        // an object built from an ASN1Object.
        ASN1Object fieldAppl = asn.getComponentAt(3);
        if (fieldAppl instanceof T61String) {
            fieldOfApplication = new DirectoryString((T61String) fieldAppl);
        } else if (fieldAppl instanceof PrintableString) {
            fieldOfApplication = new DirectoryString((PrintableString) fieldAppl);
        } else if (fieldAppl instanceof UNIString) {
            fieldOfApplication = new DirectoryString((UNIString) fieldAppl);
        } else if (fieldAppl instanceof UTF8String) {
            fieldOfApplication = new DirectoryString((UTF8String) fieldAppl);
        } else if (fieldAppl instanceof BMPString) {
            fieldOfApplication = new DirectoryString((BMPString) fieldAppl);
        }

        signatureValidationPolicy = new SignatureValidationPolicy(asn.getComponentAt(4));

        // Only a count of exactly six reads index 5, so a five-component sequence leaves the
        // extensions null.
        if (numOfComponents == 6) {
            signPolExtensions = new SignPolExtensions(asn.getComponentAt(5));
        }
    }

    /**
     * The components must keep the order decode reads them in: identifier, time, names, field of
     * application, validation policy, then extensions.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(signPolicyIdentifier);
        seq.addComponent(dateOfIssue);
        seq.addComponent(policyIssuerName.toASN1Object());
        // The value held by the DirectoryString is added directly as an ASN1Object, not wrapped
        // again.
        seq.addComponent((ASN1Object) fieldOfApplication.getDirectoryString());
        seq.addComponent(signatureValidationPolicy.toASN1Object());

        if (signPolExtensions != null) {
            seq.addComponent(signPolExtensions.toASN1Object());
        }

        return seq;
    }

    /**
     * Calls toString on each of the first five fields, so all of them must be set; only the
     * extensions have a null fallback.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\nsignPolicyIdentifier: ");
        sb.append(signPolicyIdentifier.toString());
        sb.append("\ndateOfIssue: ");
        sb.append(dateOfIssue.toString());
        sb.append("\npolicyIssuerName: ");
        sb.append(policyIssuerName.toString());
        sb.append("\nfieldOfApplication: ");
        sb.append(fieldOfApplication.toString());
        sb.append("\nsignatureValidationPolicy: ");
        sb.append(signatureValidationPolicy.toString());
        sb.append("\nsignPolExtenstions: ");
        if (signPolExtensions != null) {
            sb.append(signPolExtensions.toString());
        } else {
            sb.append("null");
        }

        return sb.toString();
    }

}
