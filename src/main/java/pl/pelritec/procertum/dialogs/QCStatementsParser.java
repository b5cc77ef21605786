/*
 * Turns a qualified-certificate statements extension into multi-line display text, with one block
 * per statement in array order.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;

import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;

import pl.pelritec.procertum.OidRegistry;

/**
 * Text of the qualified-certificate statements extension: each statement numbered from 1, with its
 * identifier and, where present, its value.
 */
class QCStatementsParser {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	private QCStatementsParser() {
	}

	/**
	 * Each block is a numbered header, then an indented object identifier line resolved through
	 * the OID registry, then an indented value line only when the statement carries info. For two
	 * statements the headers are [1] and [2]. Every line ends with the platform line separator,
	 * and an empty array gives an empty string.
	 */
	static String parse(QCStatements statements) {
		StringBuilder sb = new StringBuilder();
		QCStatement[] all = statements.getQCStatements();
		for (int i = 0; i < all.length; i++) {
			sb.append("[").append(i + 1).append("]").append(bundle.getString("Deklaracja")).append(":")
					.append(SystemUtils.LINE_SEPARATOR);
			sb.append("   ").append(bundle.getString("Identyfikator obiektu")).append("=")
					.append(OidRegistry.getFriendlyName(all[i].getStatementID())).append(SystemUtils.LINE_SEPARATOR);
			if (all[i].getStatementInfo() != null) {
				sb.append("   ").append(bundle.getString("Warto\u015b\u0107")).append("=")
						.append(all[i].getStatementInfo()).append(SystemUtils.LINE_SEPARATOR);
			}
		}
		return sb.toString();
	}
}
