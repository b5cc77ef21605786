// Stand-in for the patched iText build's PdfPKCS7.setCommitmentTypeIndication: the served OpenPDF PdfPKCS7 builds its signed
// attributes privately, so a commitment type cannot be added there; the call is refused instead of silently dropped.
package com.lowagie.text.pdf;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class PdfPKCS7Commitments {
    private PdfPKCS7Commitments() {
    }

    public static void setCommitmentTypeIndication(PdfPKCS7 pk7, ASN1ObjectIdentifier type) {
        throw new UnsupportedOperationException("commitment type " + type + " is not supported in the PAdES Basic profile");
    }
}
