// Stand-in for IAIK's iaik.asn1.structures.AlgorithmID: called members only, written from the callers; maps OIDs to JCA names, digests from the JDK/Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.*;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

public class AlgorithmID implements ASN1Type, Cloneable {
  /** Known algorithms by implementation name. */
  public static final Hashtable<String, AlgorithmID> algorithms = new Hashtable<>();

  public static final AlgorithmID md2 = known("1.2.840.113549.2.2", "md2", "MD2");
  public static final AlgorithmID md5 = known("1.2.840.113549.2.5", "md5", "MD5");
  public static final AlgorithmID sha = known("1.3.14.3.2.18", "sha", "SHA");
  public static final AlgorithmID sha1 = known("1.3.14.3.2.26", "sha1", "SHA-1");
  public static final AlgorithmID sha256 = known("2.16.840.1.101.3.4.2.1", "sha256", "SHA-256");
  public static final AlgorithmID sha384 = known("2.16.840.1.101.3.4.2.2", "sha384", "SHA-384");
  public static final AlgorithmID sha512 = known("2.16.840.1.101.3.4.2.3", "sha512", "SHA-512");
  public static final AlgorithmID ripeMd128 = known("1.3.36.3.2.2", "ripeMd128", "RIPEMD128");
  public static final AlgorithmID ripeMd160 = known("1.3.36.3.2.1", "ripeMd160", "RIPEMD160");
  public static final AlgorithmID rsaEncryption = known("1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding");
  public static final AlgorithmID mgf1 = known("1.2.840.113549.1.1.8", "mgf1", "MGF1");
  public static final AlgorithmID dhKeyAgreement = known("1.2.840.113549.1.3.1", "dhKeyAgreement", "DH");
  public static final AlgorithmID esdh = known("1.2.840.10046.2.1", "esdh", "ESDH");
  public static final AlgorithmID des_CBC = known("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding");
  public static final AlgorithmID des_EDE3_CBC = known("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding");
  public static final AlgorithmID rc2_CBC = known("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding");
  public static final AlgorithmID rc4 = known("1.2.840.113549.3.4", "arcfour", "ARCFOUR");
  public static final AlgorithmID aes128_CBC = known("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");

  private static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

  private ObjectID algorithm;
  private ASN1Object parameter;
  private String implementationName;
  private boolean absentAsNull = true;

  private static AlgorithmID known(String oid, String name, String iName) {
    AlgorithmID a = new AlgorithmID(oid, name, iName);
    algorithms.put(iName, a);
    return a;
  }

  public AlgorithmID() {
  }

  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
    AlgorithmID k = byOid(algorithm.getID());
    if (k != null) implementationName = k.implementationName;
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this(algorithm);
    this.parameter = parameter;
  }

  public AlgorithmID(String oid, String implementationName) {
    this(oid, null, implementationName);
  }

  public AlgorithmID(String oid, String name, String implementationName) {
    this.algorithm = name == null ? new ObjectID(oid) : new ObjectID(oid, name);
    this.implementationName = implementationName;
  }

  public AlgorithmID(String oid, String name, String implementationName, boolean impliedParameterNULL) {
    this(oid, name, implementationName);
    this.absentAsNull = impliedParameterNULL;
  }

  /** Decodes an AlgorithmIdentifier SEQUENCE { algorithm, parameters OPTIONAL }. */
  public AlgorithmID(ASN1Object obj) {
    decode(obj);
  }

  public AlgorithmID(DerInputStream in) throws java.io.IOException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException | IllegalArgumentException e) {
      throw new java.io.IOException(e.getMessage());
    }
  }

  /** Initialises CMSAlgorithmID, whose constants put themselves into the algorithms table, before the first lookup by OID. */
  private static final class CmsConstants {
    static {
      try {
        Class.forName("iaik.cms.CMSAlgorithmID");
      } catch (ClassNotFoundException e) {
        throw new ExceptionInInitializerError(e);
      }
    }

    static void load() {
    }
  }

  private static AlgorithmID byOid(String oid) {
    CmsConstants.load();
    for (AlgorithmID a : algorithms.values()) if (a.algorithm.getID().equals(oid)) return a;
    return null;
  }

  /** The known algorithm for a name such as "SHA256", "SHA-256" or "sha256", or null. */
  public static AlgorithmID getAlgorithmID(String name) {
    String n = name.replace("-", "").toUpperCase();
    for (AlgorithmID a : algorithms.values()) {
      if (a.implementationName.replace("-", "").toUpperCase().equals(n) || a.algorithm.getName().replace("-", "").toUpperCase().equals(n))
        return (AlgorithmID) a.clone();
    }
    return null;
  }

  public void decode(ASN1Object obj) {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new IllegalArgumentException("Not an AlgorithmIdentifier: " + obj);
    ObjectID oid = (ObjectID) obj.getComponentAt(0);
    AlgorithmID k = byOid(oid.getID());
    algorithm = k != null ? k.algorithm : oid;
    implementationName = k != null ? k.implementationName : null;
    parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  public void encodeAbsentParametersAsNull(boolean absentAsNull) {
    this.absentAsNull = absentAsNull;
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public ASN1Object getParameter() {
    return parameter;
  }

  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  public String getName() {
    return implementationName != null ? getRawName() : algorithm.getName();
  }

  private String getRawName() {
    int i = implementationName.indexOf('/');
    return i < 0 ? implementationName : implementationName.substring(0, i);
  }

  public String getImplementationName() throws NoSuchAlgorithmException {
    if (implementationName == null) throw new NoSuchAlgorithmException("No implementation known for " + algorithm.getID());
    return implementationName;
  }

  public String getRawImplementationName() throws NoSuchAlgorithmException {
    getImplementationName();
    return getRawName();
  }

  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    String n = getImplementationName();
    try {
      return MessageDigest.getInstance(n);
    } catch (NoSuchAlgorithmException e) {
      return MessageDigest.getInstance(n, BC);
    }
  }

  /** The provider name is a preference only; any provider that has the digest serves. */
  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    return getMessageDigestInstance();
  }

  /** MGF1 with the hash named by this id's parameter (SHA-1 when absent). */
  public MaskGenerationAlgorithm getMaskGenerationAlgorithmInstance(String provider) throws NoSuchAlgorithmException {
    // The provider argument is not used here: this stub always builds its own
    // MaskGenerationAlgorithm, where the library method would take the implementation from the
    // named provider.
    if (!algorithm.equals(mgf1.algorithm)) throw new NoSuchAlgorithmException("Not MGF1: " + algorithm.getID());
    MaskGenerationAlgorithm m = new MaskGenerationAlgorithm();
    MGF1ParameterSpec spec = new MGF1ParameterSpec(parameter == null || parameter.isA(ASN.NULL) ? sha1 : new AlgorithmID(parameter));
    m.setParameters(spec);
    return m;
  }

  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot encode parameters: " + e.getMessage(), e);
    }
  }

  public void setAlgorithmParameterSpec(AlgorithmParameterSpec spec, String provider) {
    try {
      AlgorithmParameters p;
      // The provider argument is ignored as well: the parameters come from the JDK providers, or
      // from Bouncy Castle when none of them knows the raw name, rather than from the named
      // provider as the library method would use.
      try {
        p = AlgorithmParameters.getInstance(getRawImplementationName());
      } catch (NoSuchAlgorithmException e) {
        p = AlgorithmParameters.getInstance(getRawImplementationName(), BC);
      }
      p.init(spec);
      setAlgorithmParameters(p);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot set parameters: " + e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() {
    return toASN1Object(absentAsNull);
  }

  /** absentAsNull: write NULL when there is no parameter. */
  public ASN1Object toASN1Object(boolean absentAsNull) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) seq.addComponent(parameter);
    else if (absentAsNull) seq.addComponent(new NULL());
    return seq;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Same algorithm OID (parameters are not compared). */
  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm != null && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  public int hashCode() {
    return algorithm == null ? 0 : algorithm.hashCode();
  }

  public String toString() {
    return getName();
  }
}
