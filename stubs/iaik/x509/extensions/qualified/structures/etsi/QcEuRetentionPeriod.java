// Stand-in for IAIK's iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod: called members only (the statement id), written from the callers.
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ObjectID;

/** The ETSI EN 319 412-5 QcRetentionPeriod statement (0.4.0.1862.1.3). */
public final class QcEuRetentionPeriod {
  public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.3", "QcRetentionPeriod");

  private QcEuRetentionPeriod() {
  }
}
