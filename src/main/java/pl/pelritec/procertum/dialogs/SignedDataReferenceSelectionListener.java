package pl.pelritec.procertum.dialogs;

import java.util.EventListener;
import java.util.List;

import pl.pelritec.procertum.SignedDataReference;

/**
 * Nasłuchiwacz zdarzeń zaznaczenia referencji. Metoda {@link #referenceSelected(List)}
 * zostanie wywołana po zaznaczeniu referencji.
 */
public interface SignedDataReferenceSelectionListener extends EventListener {

	/**
	 * Zdarzenie zaznaczenia referencji.
	 * @param refs zaznaczone referencje.
	 */
	void referenceSelected(List<SignedDataReference> refs);

}
