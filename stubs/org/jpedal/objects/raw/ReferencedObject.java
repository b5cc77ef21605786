// Stand-in for the newer JPedal's org.jpedal.objects.raw.ReferencedObject: called member only (the "n g R" constructor),
// written from the caller (NameTreeMap, which reads name-tree kids through it); the served jar's NamesObject decodes them.
package org.jpedal.objects.raw;

public class ReferencedObject extends NamesObject {
    public ReferencedObject(String ref) {
        super(ref);
    }
}
