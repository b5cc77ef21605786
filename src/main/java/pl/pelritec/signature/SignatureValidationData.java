/*
 * Holds one signature's raw /Contents bytes and maps each validation object to the PDF indirect
 * reference written for it.
 */
package pl.pelritec.signature;

import com.lowagie.text.pdf.PdfIndirectReference;

import java.util.HashMap;
import java.util.Map;

public class SignatureValidationData
{
   public byte[] signatureBlock;
   public Map<Object,PdfIndirectReference> objectRefs;

   public SignatureValidationData()
   {
      objectRefs = new HashMap<Object,PdfIndirectReference>();
   }
}
