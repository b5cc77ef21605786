/*
 * Wraps a ClideInfo as an attribute typed by ClideInfo.objectID, with its encoded SEQUENCE as the
 * only value.
 */
package pl.pelritec.procertum.clide;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Attribute;

public class ClideInfoAttribute extends Attribute {

    public ClideInfoAttribute(ClideInfo clideInfo) {
        super(ClideInfo.objectID, new ASN1Object[] { clideInfo.toASN1Object() });
    }

}
