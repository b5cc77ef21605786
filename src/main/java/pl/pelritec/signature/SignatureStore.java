/*
 * Public holder of three PDF arrays, a string-keyed SignatureValidationData map and an
 * object-collection map, with no behaviour of its own.
 */
package pl.pelritec.signature;

import com.lowagie.text.pdf.PdfArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SignatureStore
{
    public PdfArray certsArray = new PdfArray();
    public PdfArray ocspsArray = new PdfArray();
    public PdfArray crlsArray = new PdfArray();
    public Map<String, SignatureValidationData> signatureMap = new HashMap<String, SignatureValidationData>();
    public Map<String, Collection<Object>> inputObjects;

}
