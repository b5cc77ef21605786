/*
 * Carries the list of chosen signatures from a source to SignatureSelectionListener
 * implementations. The list is kept as passed in, not copied, so later changes to that list show
 * through the getter.
 */
package pl.pelritec.procertum.dialogs;

import java.util.EventObject;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;

/**
 * The signatures chosen now (possibly none).
 */
@SuppressWarnings("serial")
public class SignatureSelectionEvent extends EventObject {

	private final List<SignatureInfo> selectedSignatures;

	public SignatureSelectionEvent(Object source, List<SignatureInfo> selectedSignatures) {
		super(source);
		this.selectedSignatures = selectedSignatures;
	}

	public List<SignatureInfo> getSelectedSignaturesInfos() {
		return selectedSignatures;
	}
}
