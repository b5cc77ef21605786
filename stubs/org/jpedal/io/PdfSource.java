// Stand-in for the newer JPedal's org.jpedal.io.PdfSource (the open PDF file an icon decodes its stream from):
// written from the caller (FreeTextIcon); it is the served jar's PdfReader.
package org.jpedal.io;

public class PdfSource extends PdfReader {
}
