// Stand-in for IAIK's iaik.xml.crypto.xades.CounterSignature (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.dsig.XMLSignature;

public interface CounterSignature extends UnsignedSignatureProperty {
  XMLSignature getSignature();
}
