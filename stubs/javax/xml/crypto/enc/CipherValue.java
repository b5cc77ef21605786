// Stand-in for the XML-encryption API's javax.xml.crypto.enc.CipherValue (IAIK XSECT): called members only, written
// from the callers; the cipher text carried in the document (xenc:CipherValue, IV followed by the cipher text).
package javax.xml.crypto.enc;

public interface CipherValue extends CipherData {
  byte[] getValue();
}
