/*
 * Renders a list of signatures and their nested countersignatures as indented, XML-like text for
 * toString. It recurses through each signature's countersignature list, starting with no
 * indentation at the top level.
 */
package pl.pelritec.procertum;

import java.util.ArrayList;
import java.util.List;

public class SignatureList extends ArrayList<SignatureInfo> {

	private void appendSignatures(List<SignatureInfo> signatures, StringBuilder builder, String prefix) {

		for (SignatureInfo signature : signatures) {
			builder.append(prefix);
			builder.append("<" + signature.getClass().getSimpleName() + " value=\"");
			builder.append(signature.toString());			
			builder.append("\">\n");
			// Only a non-empty countersignature list gets a wrapper. Each nesting level indents
			// its children two tabs deeper than the parent, with the wrapper one tab in.
			if (signature.getCounterSignatures().size() > 0) {
				builder.append(prefix + "\t<CounterSignatures>\n");
				appendSignatures(signature.getCounterSignatures(), builder, prefix + "\t\t");
				builder.append(prefix + "\t</CounterSignatures>\n");
			}
			builder.append(prefix);
			builder.append("</" + signature.getClass().getSimpleName() + ">");
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendSignatures(this, builder, "");
		return builder.toString();
	}

}
