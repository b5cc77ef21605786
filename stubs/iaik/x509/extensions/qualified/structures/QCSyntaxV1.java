// Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCSyntaxV1: called members only (the statement id), written from the callers.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;

/** The RFC 3039 semantics statement (1.3.6.1.5.5.7.11.1). */
public final class QCSyntaxV1 {
  public static final ObjectID statementID = new ObjectID("1.3.6.1.5.5.7.11.1", "id-qcs-pkixQCSyntax-v1");

  private QCSyntaxV1() {
  }
}
