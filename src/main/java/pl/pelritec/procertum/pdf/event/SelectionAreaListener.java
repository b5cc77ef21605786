package pl.pelritec.procertum.pdf.event;

import java.util.EventListener;

/**
 * Interfejs zdarzenia wywołanego po zakończeniu edycji obszaru.
 * 
 * @see SelectionAreaEvent
 * 
 */
public interface SelectionAreaListener extends EventListener
{
    /**
     * Metoda wywoływana w momencie zakończenia edycji obszaru.
     * 
     * @param event Zdarzenie.
     *            {@link SelectionAreaEvent}.
     */
    public void arreaSelected(SelectionAreaEvent event);
}
