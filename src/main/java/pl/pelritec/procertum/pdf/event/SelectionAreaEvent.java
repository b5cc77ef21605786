package pl.pelritec.procertum.pdf.event;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * Zdarzenie przesyłane po zakończeniu edycji obszaru.
 * 
 * @see SelectionAreaListener
 */
public class SelectionAreaEvent extends EventObject
{
    /**
     * Null until setSelectedArea is called; the constructor sets only the source.
     */
    private Rectangle selectedArea;


    /**
     * Standardowy konstruktor zdarzenia.
     * 
     * @param source Komponent wywołujący zdarzenie.
     */
    public SelectionAreaEvent(Object source)
    {
        super(source);
    }


    /**
     * @param selectedArea the selectedArea to set
     */
    public void setSelectedArea(Rectangle selectedArea)
    {
        // The rectangle is kept by reference, so later changes by the caller show through this
        // event.
        this.selectedArea = selectedArea;
    }


    /**
     * @return the selectedArea
     */
    public Rectangle getSelectedArea()
    {
        return selectedArea;
    }

}
