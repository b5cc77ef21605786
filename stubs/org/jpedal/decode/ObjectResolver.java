// Stand-in for the newer JPedal's org.jpedal.decode.ObjectResolver: called members only, written from the caller
// (NameTreeMap); resolves an object's indirect entries through the served PdfReader.checkResolved.
package org.jpedal.decode;

import org.jpedal.objects.raw.PdfObject;

public class ObjectResolver {
    private final ObjectReader reader;

    public ObjectResolver(ObjectReader reader) {
        this.reader = reader;
    }

    public void checkResolved(PdfObject object) {
        reader.checkResolved(object);
    }
}
