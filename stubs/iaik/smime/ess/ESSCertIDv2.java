// Stand-in for IAIK's iaik.smime.ess.ESSCertIDv2: called members only, written from the callers.
// ESSCertIDv2 ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier DEFAULT sha256, certHash, issuerSerial OPTIONAL } (RFC 5035).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class ESSCertIDv2 extends ESSCertID {
  public ESSCertIDv2() {
    hashAlgorithm = AlgorithmID.sha256;
  }

  public ESSCertIDv2(ASN1Object obj) {
    super(obj);
  }

  public ESSCertIDv2(Certificate cert, boolean issuerSerial, SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
    super(AlgorithmID.sha256, cert, issuerSerial, provider);
  }

  public ESSCertIDv2(AlgorithmID hash, Certificate cert, boolean issuerSerial, SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
    super(hash, cert, issuerSerial, provider);
  }

  public int getVersionNumber() {
    return 2;
  }

  public AlgorithmID getHashAlgorithmID() {
    return hashAlgorithm;
  }
}
