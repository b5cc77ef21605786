// Stand-in for IAIK's iaik.x509.extensions.qualified.structures.UnknownQCStatementInfo: called members only, written from the callers.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import java.util.Arrays;

/** The statementInfo of a statement with no registered class, kept as decoded; equal values hash alike (by their DER). */
public class UnknownQCStatementInfo extends QCStatementInfo {
  private final ObjectID statementID;
  private ASN1Object info;

  public UnknownQCStatementInfo(ObjectID statementID) {
    this.statementID = statementID;
  }

  public ObjectID getStatementID() {
    return statementID;
  }

  public void decode(ASN1Object obj) {
    info = obj;
  }

  public ASN1Object toASN1Object() {
    return info;
  }

  private byte[] der() {
    return info == null ? null : DerCoder.encode(info);
  }

  public boolean equals(Object o) {
    return o instanceof UnknownQCStatementInfo && statementID.equals(((UnknownQCStatementInfo) o).statementID)
        && Arrays.equals(der(), ((UnknownQCStatementInfo) o).der());
  }

  public int hashCode() {
    return Arrays.hashCode(der());
  }

  public String toString() {
    return String.valueOf(info);
  }
}
