// Stand-in for IAIK's iaik.cms.CertificateIdentifier: called members only, written from the implementors.
package iaik.cms;

import iaik.x509.X509Certificate;

/** Key id types: 0 IssuerAndSerialNumber, 1 SubjectKeyID, 2 RecipientKeyIdentifier. */
public interface CertificateIdentifier extends KeyIdentifier {
  int ISSUER_AND_SERIALNUMBER = 0;
  int SUBJECT_KEY_IDENTIFIER = 1;
  int RECIPIENT_KEY_IDENTIFIER = 2;

  boolean identifiesCert(X509Certificate cert);
}
