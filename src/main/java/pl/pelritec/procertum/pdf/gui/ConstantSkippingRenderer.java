package pl.pelritec.procertum.pdf.gui;

import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Przekazuje operację do implementacji nadrzędnej, chyba że jej stała parametru ma wartość
 * 2308407.
 */
public class ConstantSkippingRenderer extends org.jpedal.objects.acroforms.actions.DefaultActionHandler
{
    @Override
    public void A(Object parent, FormObject op, int eventNumber)
    {
        // Only an exact match skips the call; every other value is forwarded unchanged.
        int code = op.getParameterConstant(PdfDictionary.Subtype);
        if (code != PdfDictionary.Sig) super.A(parent, op, eventNumber);
    }
}
