/*
 * Decodes a sequence of [0]- and [1]-tagged choices into a list of claimed attributes and at most
 * one certified-attributes object, which the accessors then expose. The getters report nothing
 * until decode runs, and each call replaces the previous result.
 */
package ets.asn1.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoded value of the signer-attributes attribute (ETSI TS 101 733):
 * <pre>
 * SignerAttribute ::= SEQUENCE OF CHOICE {
 *   claimedAttributes   [0] ClaimedAttributes,     -- SEQUENCE OF Attribute
 *   certifiedAttributes [1] CertifiedAttributes }  -- AttributeCertificate
 * </pre>
 */
public class SignerAttributes {

	private final List<Attribute> claimedAttributes = new ArrayList<Attribute>();
	private ASN1Object certifiedAttributes;

	public void decode(ASN1Object obj) throws CodingException {
		claimedAttributes.clear();
		certifiedAttributes = null;
		for (int i = 0; i < obj.countComponents(); i++) {
			ASN1Object choice = obj.getComponentAt(i);
			if (!(choice instanceof CON_SPEC)) {
				throw new CodingException("SignerAttribute: [0] or [1] expected, found " + choice.getAsnType());
			}
			CON_SPEC tagged = (CON_SPEC) choice;
			// Implicitly tagged content is re-read as a SEQUENCE so that getValue yields its
			// components.
			if (tagged.isImplicitlyTagged()) {
				tagged.forceImplicitlyTagged(ASN.SEQUENCE);
			}
			ASN1Object inner = (ASN1Object) tagged.getValue();
			int tag = tagged.getAsnType().getTag();
			if (tag == 0) {
				// one Attribute directly under the tag (implicit tagging) or a SEQUENCE OF them
				if (inner.countComponents() > 0 && inner.getComponentAt(0) instanceof ObjectID) {
					// Here inner is itself one Attribute, because its first component is the
					// attribute type OID.
					claimedAttributes.add(new Attribute(inner));
				} else {
					for (int j = 0; j < inner.countComponents(); j++) {
						claimedAttributes.add(new Attribute(inner.getComponentAt(j)));
					}
				}
			} else if (tag == 1) {
				// If several [1] choices appear, only the last one is kept.
				certifiedAttributes = inner;
			} else {
				// Any tag other than 0 or 1 aborts decoding. Attributes already added stay in the
				// list.
				throw new CodingException("SignerAttribute: unknown choice [" + tag + "]");
			}
		}
	}

	public boolean isClaimedAttributes() {
		// An empty [0] list counts the same as having no [0] choice at all.
		return !claimedAttributes.isEmpty();
	}

	public List<Attribute> getClaimedAttributes() {
		return claimedAttributes;
	}

	public boolean isCertifiedAttributes() {
		return certifiedAttributes != null;
	}

	public ASN1Object getCertifiedAttributes() {
		return certifiedAttributes;
	}
}
