package pl.pelritec.procertum.dialogs;

import java.util.EventObject;
import java.util.List;

import pl.pelritec.procertum.Signature2;

/**
 * The signatures chosen now (possibly none).
 */
@SuppressWarnings("serial")
public class SignatureSelectionEvent extends EventObject {

	private final List<Signature2> selectedSignatures;

	public SignatureSelectionEvent(Object source, List<Signature2> selectedSignatures) {
		super(source);
		this.selectedSignatures = selectedSignatures;
	}

	public List<Signature2> getSelectedSignaturesInfos() {
		return selectedSignatures;
	}
}
