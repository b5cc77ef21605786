/*
 * Maps a SEQUENCE of up to five context-tagged AlgorithmConstraints lists onto five nullable
 * fields, one per tag from 0 to 4. decode fills a field for each tagged component it finds, in any
 * order. toASN1Object writes back only the non-null fields, always in ascending tag order, each
 * wrapped in an explicit CON_SPEC (the false argument turns implicit tagging off). Getters and
 * setters hand the same objects in and out, so callers share the stored lists with this set.
 */
package pl.pelritec.pki.algconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
 * === ASN ===
 * AlgorithmConstraintSet ::= SEQUENCE {
 * signerAlgorithmConstraints [0] AlgorithmConstraints OPTIONAL,
 * eeCertAlgorithmConstraints [1] AlgorithmConstraints OPTIONAL,
 * caCertAlgorithmConstraints [2] AlgorithmConstraints OPTIONAL,
 * aaCertAlgorithmConstraints [3] AlgorithmConstraints OPTIONAL,
 * tsaCertAlgorithmConstraints [4] AlgorithmConstraints OPTIONAL}
 * 
 */
public class AlgorithmConstraintSet extends Asn1Structure {

	/**
	 * signerAlgorithmConstraints [0] AlgorithmConstraints OPTIONAL.
	 */
	private AlgorithmConstraints signerAlgorithmConstraints = null;

	/**
	 * eeCertAlgorithmConstraints [1] AlgorithmConstraints OPTIONAL.
	 */
	private AlgorithmConstraints eeCertAlgorithmConstraints = null;

	/**
	 * caCertAlgorithmConstraints [2] AlgorithmConstraints OPTIONAL.
	 */
	private AlgorithmConstraints caCertAlgorithmConstraints = null;

	/**
	 * aaCertAlgorithmConstraints [3] AlgorithmConstraints OPTIONAL.
	 */
	private AlgorithmConstraints aaCertAlgorithmConstraints = null;

	/**
	 * tsaCertAlgorithmConstraints [4] AlgorithmConstraints OPTIONAL.
	 */
	private AlgorithmConstraints tsaCertAlgorithmConstraints = null;

	/**
	 * Constructor.
	 */
	public AlgorithmConstraintSet() {
	}

	/**
	 * Constructor.
	 */
	public AlgorithmConstraintSet(ASN1Object object) {
		// Field initializers run before this body, so their null defaults cannot overwrite what
		// decode fills in here.
		decode(object);
	}

	/**
	 * Return SignerAlgorithmConstraints. Every SignerAlgorithmConstraints is
	 * SEQUENCE of AlgAndLength.
	 * 
	 * @return signerAlgorithmConstraints, may be null.
	 */
	public AlgorithmConstraints getSignerAlgorithmConstraints() {
		return signerAlgorithmConstraints;
	}

	/**
	 * Return eeCertAlgorithmConstraints. Every eeCertAlgorithmConstraints is
	 * SEQUENCE of AlgAndLength.
	 * 
	 * @return eeCertAlgorithmConstraints, may be null.
	 */
	public AlgorithmConstraints getEECertAlgorithmConstraints() {
		return eeCertAlgorithmConstraints;
	}

	/**
	 * Return caCertAlgorithmConstraints. Every caCertAlgorithmConstraints is
	 * SEQUENCE of AlgAndLength.
	 * 
	 * @return caCertAlgorithmConstraints, may be null.
	 */
	public AlgorithmConstraints getCACertAlgorithmConstraints() {
		return caCertAlgorithmConstraints;
	}

	/**
	 * Return aaCertAlgorithmConstraints. Every aaCertAlgorithmConstraints is
	 * SEQUENCE of AlgAndLength.
	 * 
	 * @return aaCertAlgorithmConstraints, may be null.
	 */
	public AlgorithmConstraints getAACertAlgorithmConstraints() {
		return aaCertAlgorithmConstraints;
	}

	/**
	 * Return tsaCertAlgorithmConstraints. Every tsaCertAlgorithmConstraints is
	 * SEQUENCE of AlgAndLength.
	 * 
	 * @return tsaCertAlgorithmConstraints, may be null.
	 */
	public AlgorithmConstraints getTSACertAlgorithmConstraints() {
		return tsaCertAlgorithmConstraints;
	}

	/**
	 * Passing null drops this entry from the next toASN1Object output, because each field is only
	 * written when non-null.
	 */
	public void setSignerAlgorithmConstraints(
			AlgorithmConstraints algorithmConstraints) {
		signerAlgorithmConstraints = algorithmConstraints;
	}

	public void setEECertAlgorithmConstraints(
			AlgorithmConstraints algorithmConstraints) {
		eeCertAlgorithmConstraints = algorithmConstraints;
	}

	public void setCACertAlgorithmConstraints(
			AlgorithmConstraints algorithmConstraints) {
		caCertAlgorithmConstraints = algorithmConstraints;
	}

	public void setAACertAlgorithmConstraints(
			AlgorithmConstraints algorithmConstraints) {
		aaCertAlgorithmConstraints = algorithmConstraints;
	}

	public void setTSACertAlgorithmConstraints(
			AlgorithmConstraints algorithmConstraints) {
		tsaCertAlgorithmConstraints = algorithmConstraints;
	}

	@Override
	public void decode(ASN1Object object) {
		int size = object.countComponents();

		// Components that are not CON_SPEC are skipped, and tags other than 0 to 4 match no branch
		// and are ignored. If a tag repeats, the later component replaces the earlier one.
		CON_SPEC item = null;
		for (int idx = 0; idx < size; idx++) {
			if (object.getComponentAt(idx) instanceof CON_SPEC) {
				item = ((CON_SPEC) object.getComponentAt(idx));
				if (item.getAsnType().getTag() == 0) {
					// With explicit tagging the CON_SPEC value is the inner SEQUENCE itself, so it
					// is cast directly; any other inner type throws ClassCastException.
					signerAlgorithmConstraints = new AlgorithmConstraints(
							(SEQUENCE) item.getValue());
				} else if (item.getAsnType().getTag() == 1) {
					eeCertAlgorithmConstraints = new AlgorithmConstraints(
							(SEQUENCE) item.getValue());
				} else if (item.getAsnType().getTag() == 2) {
					caCertAlgorithmConstraints = new AlgorithmConstraints(
							(SEQUENCE) item.getValue());
				} else if (item.getAsnType().getTag() == 3) {
					aaCertAlgorithmConstraints = new AlgorithmConstraints(
							(SEQUENCE) item.getValue());
				} else if (item.getAsnType().getTag() == 4) {
					tsaCertAlgorithmConstraints = new AlgorithmConstraints(
							(SEQUENCE) item.getValue());
				}
			}
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();

		// The fixed check order gives sorted output whatever order decode saw. For example, input
		// holding [2] then [0] is written back as [0] then [2]. If every field is null the result
		// is an empty SEQUENCE.
		if (signerAlgorithmConstraints != null) {
			sequence
					.addComponent(new CON_SPEC(0, signerAlgorithmConstraints
							.toASN1Object(), false));
		}
		if (eeCertAlgorithmConstraints != null) {
			sequence.addComponent(new CON_SPEC(1, eeCertAlgorithmConstraints
					.toASN1Object(), false));
		}
		if (caCertAlgorithmConstraints != null) {
			sequence.addComponent(new CON_SPEC(2, caCertAlgorithmConstraints
					.toASN1Object(), false));
		}
		if (aaCertAlgorithmConstraints != null) {
			sequence.addComponent(new CON_SPEC(3, aaCertAlgorithmConstraints
					.toASN1Object(), false));
		}
		if (tsaCertAlgorithmConstraints != null) {
			sequence.addComponent(new CON_SPEC(4, tsaCertAlgorithmConstraints
					.toASN1Object(), false));
		}
		return sequence;
	}

	@Override
	public String toString() {
		// Absent fields print the literal text null, so the output always shows all five labels.
		StringBuffer text = new StringBuffer();
		text.append("\nAlgorithmConstraintSet: ");

		text.append("\nsignerAlgorithmConstraints: ");
		if (signerAlgorithmConstraints != null)
			text.append(signerAlgorithmConstraints.toString());
		else
			text.append("null");
		text.append("\neeCertAlgorithmConstraints: ");
		if (eeCertAlgorithmConstraints != null)
			text.append(eeCertAlgorithmConstraints.toString());
		else
			text.append("null");
		text.append("\ncaCertAlgorithmConstraints: ");
		if (caCertAlgorithmConstraints != null)
			text.append(caCertAlgorithmConstraints.toString());
		else
			text.append("null");
		text.append("\naaCertAlgorithmConstraints: ");
		if (aaCertAlgorithmConstraints != null)
			text.append(aaCertAlgorithmConstraints.toString());
		else
			text.append("null");
		text.append("\ntsaCertAlgorithmConstraints: ");
		if (tsaCertAlgorithmConstraints != null)
			text.append(tsaCertAlgorithmConstraints.toString());
		else
			text.append("null");
		return text.toString();
	}

}
