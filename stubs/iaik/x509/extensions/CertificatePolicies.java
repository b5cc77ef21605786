// Stand-in for IAIK's iaik.x509.extensions.CertificatePolicies: called members only, written from the callers; decodes/encodes the SEQUENCE OF PolicyInformation.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Arrays;

public class CertificatePolicies extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");
  private PolicyInformation[] policies = new PolicyInformation[0];

  public CertificatePolicies() {
  }

  public CertificatePolicies(PolicyInformation[] policies) {
    this.policies = policies;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("CertificatePolicies is not a SEQUENCE");
    try {
      PolicyInformation[] p = new PolicyInformation[obj.countComponents()];
      for (int i = 0; i < p.length; i++) p[i] = new PolicyInformation(obj.getComponentAt(i));
      if (p.length == 0) throw new X509ExtensionException("Empty CertificatePolicies");
      policies = p;
    } catch (X509ExtensionException e) {
      throw e;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid CertificatePolicies: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (PolicyInformation p : policies) seq.addComponent(p.toASN1Object());
    return seq;
  }

  public PolicyInformation[] getPolicyInformation() {
    return policies;
  }

  public String toString() {
    return Arrays.toString(policies);
  }
}
