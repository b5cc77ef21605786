// Stand-in for IAIK's iaik.cms.KeyIdentifier: called members only, written from the implementors.
package iaik.cms;

import iaik.asn1.ASN1Object;

public interface KeyIdentifier {
  int getKeyIdType();

  String getKeyIdTypeName();

  ASN1Object toASN1Object();
}
