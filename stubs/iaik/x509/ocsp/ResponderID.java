// Stand-in for IAIK's iaik.x509.ocsp.ResponderID: called members only, written from the callers.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

/** ResponderID ::= CHOICE { byName [1] Name, byKey [2] KeyHash }. */
public class ResponderID {
  private final org.bouncycastle.asn1.ocsp.ResponderID bc;

  public ResponderID(ASN1Object obj) throws CodingException {
    try {
      bc = org.bouncycastle.asn1.ocsp.ResponderID.getInstance(OcspCoding.toBC(obj));
    } catch (RuntimeException e) {
      throw new CodingException("No ResponderID: " + e.getMessage());
    }
  }

  ResponderID(org.bouncycastle.asn1.ocsp.ResponderID bc) {
    this.bc = bc;
  }

  public boolean byName() {
    return bc.getName() != null;
  }

  /** SHA-1 of the responder's public key bits, or null when identified by name. */
  public byte[] getKeyHash() {
    return bc.getKeyHash();
  }

  public Name getName() {
    if (bc.getName() == null) return null;
    try {
      return new Name(OcspCoding.der(bc.getName()));
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public ASN1Object toASN1Object() {
    return OcspCoding.toIaik(bc);
  }

  public String toString() {
    return byName() ? "byName: " + getName() : "byKey: " + org.bouncycastle.util.encoders.Hex.toHexString(getKeyHash());
  }
}
