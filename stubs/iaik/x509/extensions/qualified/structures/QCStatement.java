// Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCStatement: called members only, written from the callers.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** QCStatement ::= SEQUENCE { statementId OBJECT IDENTIFIER, statementInfo ANY DEFINED BY statementId OPTIONAL }. */
public class QCStatement implements ASN1Type {
  private static final Map<ObjectID, Class<? extends QCStatementInfo>> REGISTRY = new ConcurrentHashMap<>();
  private ObjectID statementID;
  private QCStatementInfo statementInfo;

  public QCStatement(ObjectID statementID) {
    this.statementID = statementID;
  }

  public QCStatement(QCStatementInfo statementInfo) {
    this.statementID = statementInfo.getStatementID();
    this.statementInfo = statementInfo;
  }

  public QCStatement(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public static void register(ObjectID statementID, Class<? extends QCStatementInfo> cls) {
    REGISTRY.put(statementID, cls);
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      statementID = (ObjectID) obj.getComponentAt(0);
      statementInfo = null;
      if (obj.countComponents() > 1) {
        Class<? extends QCStatementInfo> cls = REGISTRY.get(statementID);
        statementInfo = cls != null ? cls.getDeclaredConstructor().newInstance() : new UnknownQCStatementInfo(statementID);
        statementInfo.decode(obj.getComponentAt(1));
      }
    } catch (CodingException e) {
      throw e;
    } catch (Exception e) {
      throw new CodingException("Invalid QCStatement: " + e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(statementID);
    if (statementInfo != null) seq.addComponent(statementInfo.toASN1Object());
    return seq;
  }

  public ObjectID getStatementID() {
    return statementID;
  }

  public QCStatementInfo getStatementInfo() {
    return statementInfo;
  }

  public String toString() {
    return statementID.getNameAndID() + (statementInfo != null ? ": " + statementInfo : "");
  }
}
