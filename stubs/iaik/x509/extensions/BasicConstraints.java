// Stand-in for IAIK's iaik.x509.extensions.BasicConstraints: called members only, written from the callers; decodes/encodes the value (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

public class BasicConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");
  private boolean ca;
  private int pathLen = -1;

  public BasicConstraints() {
  }

  public BasicConstraints(boolean ca, int pathLenConstraint) {
    this.ca = ca;
    this.pathLen = pathLenConstraint;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("BasicConstraints is not a SEQUENCE");
    try {
      ca = false;
      pathLen = -1;
      for (int i = 0; i < obj.countComponents(); i++) {
        ASN1Object c = obj.getComponentAt(i);
        if (c instanceof BOOLEAN) ca = (Boolean) c.getValue();
        else if (c instanceof INTEGER) pathLen = ((BigInteger) c.getValue()).intValueExact();
        else throw new X509ExtensionException("Unexpected " + c.getAsnType());
      }
    } catch (X509ExtensionException e) {
      throw e;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid BasicConstraints: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (ca) seq.addComponent(new BOOLEAN(true));
    if (pathLen >= 0) seq.addComponent(new INTEGER(pathLen));
    return seq;
  }

  public boolean ca() {
    return ca;
  }

  /** -1 when there is no pathLenConstraint. */
  public int getPathLenConstraint() {
    return pathLen;
  }

  public String toString() {
    return "cA: " + ca + (pathLen >= 0 ? ", pathLenConstraint: " + pathLen : "");
  }
}
