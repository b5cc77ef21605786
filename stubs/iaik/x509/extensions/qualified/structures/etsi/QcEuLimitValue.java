// Stand-in for IAIK's iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue: called members only (the statement id), written from the callers.
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ObjectID;

/** The ETSI EN 319 412-5 QcLimitValue statement (0.4.0.1862.1.2). */
public final class QcEuLimitValue {
  public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.2", "QcLimitValue");

  private QcEuLimitValue() {
  }
}
