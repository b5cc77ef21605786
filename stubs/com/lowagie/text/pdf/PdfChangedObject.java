// Stand-in for the patched iText build's scrambled class com.lowagie.text.pdf.di, named for what it holds: one object written after a signature, as listed by PdfSignatureChanges.
package com.lowagie.text.pdf;

public class PdfChangedObject {
    private final PdfName type;
    private final String parentSignature;
    private final int signaturePosition;

    PdfChangedObject(PdfName type, String parentSignature, int signaturePosition) {
        this.type = type;
        this.parentSignature = parentSignature;
        this.signaturePosition = signaturePosition;
    }

    public PdfName getType() {
        return type;
    }

    public String getParentSignature() {
        return parentSignature;
    }

    public int getSignaturePosition() {
        return signaturePosition;
    }
}
