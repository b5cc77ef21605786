package pl.pelritec.procertum.dialogs;

import java.util.EventListener;

/**
 * Told each time the signatures chosen in a signature list change.
 */
public interface SignatureSelectionListener extends EventListener {

	void signatureSelectionActionPerformed(SignatureSelectionEvent evt);
}
