/*
 * PdfName constants compared against entries of signature dictionaries; DOCUMENT_TIMESTAMP marks
 * document time stamp fields.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.pdf.PdfName;

public class PdfSignatureTypes {
	
	public static final PdfName DOCUMENT_TIMESTAMP = new PdfName("DocTimeStamp");
	public static final PdfName ETSI_RFC3161 = new PdfName("ETSI.RFC3161");
	public static final PdfName ETSI_CADES_DETACHED = new PdfName("ETSI.CAdES.detached");
	
}
