// Stand-in for IAIK's iaik.x509.attr.V1Form: called members only, written from the callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.GeneralNames;

/** The v1Form issuer of an attribute certificate: its GeneralNames. */
public class V1Form extends AttCertIssuer {
  private final GeneralNames names;

  public V1Form(GeneralNames names) {
    this.names = names;
  }

  public int getVForm() {
    return 1;
  }

  public GeneralNames getGeneralNames() {
    return names;
  }

  public ASN1Object toASN1Object() {
    return names.toASN1Object();
  }

  public String toString() {
    return String.valueOf(names);
  }
}
