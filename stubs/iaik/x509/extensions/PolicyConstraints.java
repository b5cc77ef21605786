// Stand-in for IAIK's iaik.x509.extensions.PolicyConstraints: called members only, written from the callers; decodes/encodes the value (RFC 5280 4.2.1.11).
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

public class PolicyConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.36", "PolicyConstraints");
  private int requireExplicitPolicy = -1;
  private int inhibitPolicyMapping = -1;

  public PolicyConstraints() {
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("PolicyConstraints is not a SEQUENCE");
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        c.forceImplicitlyTagged(ASN.INTEGER);
        int v = ((BigInteger) ((ASN1Object) c.getValue()).getValue()).intValueExact();
        if (c.getAsnType().getTag() == 0) requireExplicitPolicy = v;
        else if (c.getAsnType().getTag() == 1) inhibitPolicyMapping = v;
        else throw new X509ExtensionException("Unknown tag " + c.getAsnType().getTag());
      }
    } catch (X509ExtensionException e) {
      throw e;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid PolicyConstraints: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (requireExplicitPolicy >= 0) seq.addComponent(new CON_SPEC(0, new INTEGER(requireExplicitPolicy), true));
    if (inhibitPolicyMapping >= 0) seq.addComponent(new CON_SPEC(1, new INTEGER(inhibitPolicyMapping), true));
    return seq;
  }

  public String toString() {
    return "requireExplicitPolicy: " + requireExplicitPolicy + ", inhibitPolicyMapping: " + inhibitPolicyMapping;
  }
}
