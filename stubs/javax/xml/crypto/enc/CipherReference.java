// Stand-in for the XML-encryption API's javax.xml.crypto.enc.CipherReference (IAIK XSECT): called members only,
// written from the callers; cipher text kept outside the document, found by the URI of xenc:CipherReference.
package javax.xml.crypto.enc;

import javax.xml.crypto.URIReference;

public interface CipherReference extends CipherData, URIReference {
}
