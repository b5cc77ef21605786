// Stand-in for IAIK's iaik.x509.extensions.CRLDistributionPoints: called members only, written from the callers; decodes/encodes the SEQUENCE OF DistributionPoint.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class CRLDistributionPoints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");
  private final Vector<DistributionPoint> points = new Vector<>();

  public CRLDistributionPoints() {
  }

  public CRLDistributionPoints(DistributionPoint point) {
    points.add(point);
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("CRLDistributionPoints is not a SEQUENCE");
    points.clear();
    try {
      for (int i = 0; i < obj.countComponents(); i++) points.add(new DistributionPoint(obj.getComponentAt(i)));
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid CRLDistributionPoints: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (DistributionPoint p : points) seq.addComponent(p.toASN1Object());
    return seq;
  }

  public Enumeration<DistributionPoint> getDistributionPoints() {
    return Collections.enumeration(points);
  }

  public String toString() {
    return points.toString();
  }
}
