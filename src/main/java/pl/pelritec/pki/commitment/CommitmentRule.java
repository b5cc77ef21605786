/*
 * Models a commitment rule as an ASN.1 SEQUENCE. Its first element is a SelectedCommitmentTypes,
 * and up to six optional parts follow, each wrapped in an explicit context-specific tag from [0]
 * to [5]. decode reads such a sequence into the fields. toASN1Object rebuilds it by writing the
 * first element and then only the non-null optional parts, in ascending tag order. The optional
 * parts can also be set through the setters after building a rule from its selected commitment
 * types, and toString prints each part or the text null.
 */
package pl.pelritec.pki.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;
import pl.pelritec.pki.algconstraint.AlgorithmConstraintSet;
import pl.pelritec.pki.attrconstraint.AttributeCertificateRules;
import pl.pelritec.pki.asn1.Asn1Structure;
import pl.pelritec.pki.cms.attr.SignerVerifierRules;
import pl.pelritec.pki.cms.signer.SignerRequest;
import pl.pelritec.pki.signpolext.SignPolExtensions;
import pl.pelritec.pki.timestamp.TtsInfo;

public class CommitmentRule extends Asn1Structure {

	/**
	 * Mandatory first element. toASN1Object and toString dereference it without a null check, so
	 * it must be set by the constructor or by decode before either is called.
	 */
	private SelectedCommitmentTypes selCommitmentTypes;
	/**
	 * Optional parts start as null, meaning absent. Field initializers run before the constructor
	 * body, so values that decode assigns inside the ASN.1 constructor are kept and not reset to
	 * null afterwards.
	 */
	private SignerVerifierRules signerAndVerifierRules = null;
	private SignerRequest signingCertTrustCondition = null; 
	private TtsInfo timestampTrustCondition = null;
	private AttributeCertificateRules attributeTrustCondition = null;
	private AlgorithmConstraintSet algorithmConstraintSet = null;
	private SignPolExtensions signPolExtensions = null;

	public CommitmentRule(SelectedCommitmentTypes selCommitmentTypes) {
		this.selCommitmentTypes = selCommitmentTypes;
	}
	
	/**
	 * Builds the rule from an encoded SEQUENCE by delegating to decode. The object must have at
	 * least one component, since component 0 is read unconditionally as the selected commitment
	 * types.
	 */
	public CommitmentRule(ASN1Object asn1object){
		decode(asn1object);
	}
	
	public SelectedCommitmentTypes getSelCommitmentTypes() {
		return selCommitmentTypes;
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

	public AttributeCertificateRules getAttributeTrustCondtion() {
		return attributeTrustCondition;
	}

	public AlgorithmConstraintSet getAlgorithmConstraintSet() {
		return algorithmConstraintSet;
	}

	public SignPolExtensions getSignPolExtensions() {
		return signPolExtensions;
	}

	public void setSignerAndVerifierRules(SignerVerifierRules signerAndVerifierRules) {
		this.signerAndVerifierRules = signerAndVerifierRules;
	}

	public void setSigningCertTrustCondition(SignerRequest signingCertTrustCondition) {
		this.signingCertTrustCondition = signingCertTrustCondition;
	}

	public void setTimestampTrustCondition(TtsInfo timestampTrustCondition) {
		this.timestampTrustCondition = timestampTrustCondition;
	}

	public void setAttributeTrustCondition(AttributeCertificateRules attributeTrustCondition) {
		this.attributeTrustCondition = attributeTrustCondition;
	}

	public void setAlgorithmConstraintSet(AlgorithmConstraintSet algorithmConstraintSet) {
		this.algorithmConstraintSet = algorithmConstraintSet;
	}

	public void setSignPolExtensions(SignPolExtensions signPolExtensions) {
		this.signPolExtensions = signPolExtensions;
	}
	
	@Override
	public void decode(ASN1Object asn1object) {
		int count = asn1object.countComponents();
		this.selCommitmentTypes = new SelectedCommitmentTypes(asn1object.getComponentAt(0));
		
		// optional fields follow as context-specific tagged components [0]..[5]
		for(int i=1; i<count; i++) {
			// Every component after the first is cast to CON_SPEC, so an untagged component makes
			// decoding fail with a ClassCastException. getValue yields the object inside the
			// explicit tag, which is passed to the matching constructor.
			CON_SPEC cs = (CON_SPEC)asn1object.getComponentAt(i);
			// Tags outside 0 to 5 match no branch and are skipped, and a repeated tag overwrites
			// the earlier value. Example: components {types, [2]x, [0]y} set
			// timestampTrustCondition from x and signerAndVerifierRules from y, regardless of
			// their order in the input.
			if( cs.getAsnType().getTag() == 0 ) {
				this.signerAndVerifierRules = new SignerVerifierRules((ASN1Object)cs.getValue());
			}
			else if( cs.getAsnType().getTag() == 1 ) {
				this.signingCertTrustCondition = new SignerRequest((ASN1Object)cs.getValue());
			}
			else if( cs.getAsnType().getTag() == 2 ) {
				this.timestampTrustCondition = new TtsInfo((ASN1Object)cs.getValue());
			}
			else if( cs.getAsnType().getTag() == 3 ) {
				this.attributeTrustCondition = new AttributeCertificateRules((ASN1Object)cs.getValue());
			}
			else if( cs.getAsnType().getTag() == 4 ) {
				this.algorithmConstraintSet = new AlgorithmConstraintSet((ASN1Object)cs.getValue());
			}
			else if( cs.getAsnType().getTag() == 5 ) {
				this.signPolExtensions = new SignPolExtensions((ASN1Object)cs.getValue());
			}
		}

	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();
		
		// The selected types always come first and the optional parts follow in tag order 0 to 5,
		// so decoding the result restores the same fields.
		sequence.addComponent(this.selCommitmentTypes.toASN1Object());
		
		if( this.signerAndVerifierRules != null ) {
			// The false argument asks for explicit tagging, which keeps the inner value's own tag
			// so decode can read it back through getValue.
			sequence.addComponent(new CON_SPEC(0,this.signerAndVerifierRules.toASN1Object(),false));
		}
		
		if( this.signingCertTrustCondition != null ) {
			sequence.addComponent(new CON_SPEC(1,this.signingCertTrustCondition.toASN1Object(),false));
		}
		
		if( this.timestampTrustCondition != null ) {
			sequence.addComponent(new CON_SPEC(2,this.timestampTrustCondition.toASN1Object(),false));
		}
		
		if( this.attributeTrustCondition != null ) {
			sequence.addComponent(new CON_SPEC(3,this.attributeTrustCondition.toASN1Object(),false));
		}
		
		if( this.algorithmConstraintSet != null ) {
			sequence.addComponent(new CON_SPEC(4,this.algorithmConstraintSet.toASN1Object(),false));
		}
		
		if( this.signPolExtensions != null ) {
			sequence.addComponent(new CON_SPEC(5,this.signPolExtensions.toASN1Object(),false));
		}
		
		
		return sequence;
	}

	@Override
	public String toString() {
		// Absent optional parts are printed as the literal text null, so every label appears in
		// the output.
		StringBuffer description = new StringBuffer();
		description.append("\nselCommitmentTypes: ");
		description.append(this.selCommitmentTypes.toString());
		
		description.append("\tsignerAndVerifierRules: ");
		if( this.signerAndVerifierRules != null ) {
			description.append(this.signerAndVerifierRules.toString());
		}
		else {
			description.append("null");
		}
		
		description.append("\nsigningCertTrustCondition: ");
		if( this.signingCertTrustCondition != null ) {
			description.append(this.signingCertTrustCondition.toString());			
		}
		else {
			description.append("null");
		}
		
		description.append("\ntimeStampTrustCondition: ");
		if( this.timestampTrustCondition != null ) {
			description.append(this.timestampTrustCondition.toString());
		}
		else {
			description.append("null");
		}
		
		description.append("\nattributeTrustCondition: ");
		if( this.attributeTrustCondition != null ) {
			description.append(this.attributeTrustCondition.toString());
		}
		else {
			description.append("null");
		}
		
		description.append("\nalgorithmConstraintSet: ");
		if( this.algorithmConstraintSet != null ) {
			description.append(this.algorithmConstraintSet.toString());	
		}
		else {
			description.append("null");
		}
		
		description.append("\nsignPolExtenstions: ");
		if( this.signPolExtensions != null ) {
			description.append(this.signPolExtensions.toString());
		}
		else {
			description.append("null");
		}
		
		return description.toString();
	}
}
