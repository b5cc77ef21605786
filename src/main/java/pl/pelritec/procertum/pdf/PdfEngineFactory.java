package pl.pelritec.procertum.pdf;

public class PdfEngineFactory
{

    /*
     * Funkcja dostarczająca domyślny interfejs usług do podpisywania plików PDF.
     */
    public static PdfSigner getInstance()
    {
        // Each call builds a new PadesSigner, so callers never share one instance.
        return new PadesSigner();
    }
}
