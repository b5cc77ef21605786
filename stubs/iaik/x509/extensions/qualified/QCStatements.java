// Stand-in for IAIK's iaik.x509.extensions.qualified.QCStatements: called members only, written from the callers; decodes/encodes the SEQUENCE OF QCStatement (RFC 3739).
package iaik.x509.extensions.qualified;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.qualified.structures.QCStatement;
import java.util.Arrays;

public class QCStatements extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3", "QCStatements");
  private QCStatement[] statements = new QCStatement[0];

  public QCStatements() {
  }

  public QCStatements(QCStatement[] statements) {
    this.statements = statements;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("QCStatements is not a SEQUENCE");
    try {
      QCStatement[] s = new QCStatement[obj.countComponents()];
      for (int i = 0; i < s.length; i++) s[i] = new QCStatement(obj.getComponentAt(i));
      statements = s;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid QCStatements: " + e);
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    try {
      for (QCStatement s : statements) seq.addComponent(s.toASN1Object());
    } catch (Exception e) {
      throw new X509ExtensionException("Cannot encode QCStatements: " + e);
    }
    return seq;
  }

  public QCStatement[] getQCStatements() {
    return statements;
  }

  public String toString() {
    return Arrays.toString(statements);
  }
}
