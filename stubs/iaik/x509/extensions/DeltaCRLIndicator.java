// Stand-in for IAIK's iaik.x509.extensions.DeltaCRLIndicator: called members only, written from the callers; the BaseCRLNumber INTEGER.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class DeltaCRLIndicator extends CRLNumber {
  public static final ObjectID oid = new ObjectID("2.5.29.27", "DeltaCRLIndicator");

  public ObjectID getObjectID() {
    return oid;
  }
}
