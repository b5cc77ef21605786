// Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCSyntaxV2: called members only (the statement id), written from the callers.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;

/** The RFC 3739 semantics statement (1.3.6.1.5.5.7.11.2). */
public final class QCSyntaxV2 {
  public static final ObjectID statementID = new ObjectID("1.3.6.1.5.5.7.11.2", "id-qcs-pkixQCSyntax-v2");

  private QCSyntaxV2() {
  }
}
