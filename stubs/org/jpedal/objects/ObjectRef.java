// Stand-in for the newer JPedal's org.jpedal.objects.ObjectRef: written from the caller (NameTreeMap.readNames), which only
// passes it on down the recursion; no member is called.
package org.jpedal.objects;

public class ObjectRef {
}
