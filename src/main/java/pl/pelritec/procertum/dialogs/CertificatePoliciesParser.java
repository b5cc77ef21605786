/*
 * Turns a certificate policies extension into plain text for the details view, one numbered block
 * per policy with its identifier and qualifiers.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.x509.extensions.CertificatePolicies;

import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;

import pl.pelritec.procertum.OidRegistry;

/**
 * Text of the certificate policies extension: each policy numbered from 1, with its identifier
 * and qualifiers on indented lines.
 */
class CertificatePoliciesParser {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	/**
	 * No instances are created; parse is static.
	 */
	private CertificatePoliciesParser() {
	}

	static String parse(CertificatePolicies policies) {
		StringBuilder sb = new StringBuilder();
		PolicyInformation[] infos = policies.getPolicyInformation();
		// Numbering is i + 1, so the first policy prints as [1]. Every line ends with the platform
		// line separator.
		for (int i = 0; i < infos.length; i++) {
			sb.append("[").append(i + 1).append("]").append(bundle.getString("Zasady certyfikatu")).append(":")
					.append(SystemUtils.LINE_SEPARATOR);
			// The identifier is shown through OidRegistry.getFriendlyName rather than as the raw
			// OID.
			sb.append("   ").append(bundle.getString("Identyfikator zasad")).append("=")
					.append(OidRegistry.getFriendlyName(infos[i].getPolicyIdentifier())).append(SystemUtils.LINE_SEPARATOR);
			PolicyQualifierInfo[] qualifiers = infos[i].getPolicyQualifiers();
			// A policy with a null qualifier array gets only its header and identifier lines.
			if (qualifiers == null) {
				continue;
			}
			for (PolicyQualifierInfo qualifier : qualifiers) {
				String cps = qualifier.getCPSuri();
				// A qualifier that has a CPS URI prints that URI; any other kind prints its
				// toString.
				sb.append("   ").append(bundle.getString("Kwalifikator zasad")).append("=")
						.append(cps != null ? cps : qualifier.toString()).append(SystemUtils.LINE_SEPARATOR);
			}
		}
		return sb.toString();
	}
}
