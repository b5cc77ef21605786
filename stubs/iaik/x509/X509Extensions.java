// Stand-in for IAIK's iaik.x509.X509Extensions: called members only, written from the callers.
// Holds the registry that maps extension OIDs to their V3Extension classes (used by certificates, CRLs, OCSP).
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.*;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.smime.SMIMECapabilities;
import iaik.x509.ocsp.extensions.AcceptableResponses;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class X509Extensions {
  private static final Map<ObjectID, Class<? extends V3Extension>> REGISTRY = new ConcurrentHashMap<>();

  static {
    register(AuthorityInfoAccess.oid, AuthorityInfoAccess.class);
    register(AuthorityKeyIdentifier.oid, AuthorityKeyIdentifier.class);
    register(BasicConstraints.oid, BasicConstraints.class);
    register(CertificatePolicies.oid, CertificatePolicies.class);
    register(CRLDistributionPoints.oid, CRLDistributionPoints.class);
    register(CRLNumber.oid, CRLNumber.class);
    register(DeltaCRLIndicator.oid, DeltaCRLIndicator.class);
    register(ExtendedKeyUsage.oid, ExtendedKeyUsage.class);
    register(HoldInstructionCode.oid, HoldInstructionCode.class);
    register(InvalidityDate.oid, InvalidityDate.class);
    register(IssuingDistributionPoint.oid, IssuingDistributionPoint.class);
    register(KeyUsage.oid, KeyUsage.class);
    register(PolicyConstraints.oid, PolicyConstraints.class);
    register(ReasonCode.oid, ReasonCode.class);
    register(SubjectAltName.oid, SubjectAltName.class);
    register(SubjectDirectoryAttributes.oid, SubjectDirectoryAttributes.class);
    register(SubjectKeyIdentifier.oid, SubjectKeyIdentifier.class);
    register(NetscapeCertType.oid, NetscapeCertType.class);
    register(QCStatements.oid, QCStatements.class);
    register(SMIMECapabilities.oid, SMIMECapabilities.class);
    register(AcceptableResponses.oid, AcceptableResponses.class);
  }

  private final List<V3Extension> extensions = new ArrayList<>();

  /** Decodes a SEQUENCE OF Extension. */
  public X509Extensions(ASN1Object obj) throws X509ExtensionException {
    for (int i = 0; i < obj.countComponents(); i++) {
      ASN1Object ext = obj.getComponentAt(i);
      try {
        ObjectID oid = (ObjectID) ext.getComponentAt(0);
        boolean critical = ext.countComponents() == 3 && (Boolean) ext.getComponentAt(1).getValue();
        byte[] value = (byte[]) ext.getComponentAt(ext.countComponents() - 1).getValue();
        extensions.add(create(oid, value, critical));
      } catch (X509ExtensionException e) {
        throw e;
      } catch (Exception e) {
        throw new X509ExtensionException("Invalid Extension: " + e);
      }
    }
  }

  X509Extensions() {
  }

  public static void register(ObjectID oid, Class<? extends V3Extension> cls) {
    REGISTRY.put(oid, cls);
  }

  /** Builds the registered extension class for oid from the DER extnValue (an unknown OID gives a raw extension). */
  public static V3Extension create(ObjectID oid, byte[] extnValue, boolean critical) throws X509ExtensionInitException {
    V3Extension ext;
    try {
      Class<? extends V3Extension> cls = REGISTRY.get(oid);
      ext = cls != null ? cls.getDeclaredConstructor().newInstance() : new Unknown(oid);
      ext.setCritical(critical);
      ext.init(DerCoder.decode(extnValue));
    } catch (X509ExtensionException | ReflectiveOperationException | RuntimeException e) {
      throw new X509ExtensionInitException("Cannot decode extension " + oid.getNameAndID() + ": " + e.getMessage(), critical);
    }
    return ext;
  }

  /** The DER Extension SEQUENCE { extnID, critical DEFAULT FALSE, extnValue }. */
  public static SEQUENCE encode(V3Extension ext) throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(ext.getObjectID());
    if (ext.isCritical()) seq.addComponent(new BOOLEAN(true));
    seq.addComponent(new OCTET_STRING(DerCoder.encode(ext.toASN1Object())));
    return seq;
  }

  void add(V3Extension ext) {
    extensions.removeIf(e -> e.getObjectID().equals(ext.getObjectID()));
    extensions.add(ext);
  }

  V3Extension get(ObjectID oid) {
    for (V3Extension e : extensions) if (e.getObjectID().equals(oid)) return e;
    return null;
  }

  boolean isEmpty() {
    return extensions.isEmpty();
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    for (V3Extension e : extensions) seq.addComponent(encode(e));
    return seq;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (V3Extension e : extensions) sb.append(e).append('\n');
    return sb.toString();
  }

  /** An extension whose OID has no registered class: keeps the decoded value as it is. */
  static final class Unknown extends V3Extension {
    private final ObjectID oid;
    private ASN1Object value;

    Unknown(ObjectID oid) {
      this.oid = oid;
    }

    public ObjectID getObjectID() {
      return oid;
    }

    public void init(ASN1Object obj) {
      value = obj;
    }

    public ASN1Object toASN1Object() {
      return value;
    }
  }
}
