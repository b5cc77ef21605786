// Stand-in for IAIK's iaik.xml.crypto.xades.AttributeCertificateRefs (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.util.List;

public interface AttributeCertificateRefs extends UnsignedSignatureProperty {
  List getCertRefs();
}
