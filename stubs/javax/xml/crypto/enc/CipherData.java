// Stand-in for the XML-encryption API's javax.xml.crypto.enc.CipherData (IAIK XSECT): called members only, written
// from the callers; the xenc:CipherData content: a CipherValue or a CipherReference.
package javax.xml.crypto.enc;

public interface CipherData {
}
