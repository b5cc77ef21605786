// Stand-in for IAIK's iaik.xml.crypto.xades.CompleteCertificateRefsV2 (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.util.List;

public interface CompleteCertificateRefsV2 extends UnsignedSignatureProperty {
  List getCertRefs();
}
