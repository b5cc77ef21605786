// Stand-in for the newer JPedal's org.jpedal.decode.ObjectReader (reads objects of the open PDF file): written from the
// callers (NameTreeMap, ObjectResolver); it is the served jar's PdfReader (readObject, checkResolved).
package org.jpedal.decode;

import org.jpedal.io.PdfReader;

public class ObjectReader extends PdfReader {
}
