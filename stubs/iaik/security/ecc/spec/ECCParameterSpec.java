// Stand-in for IAIK's iaik.security.ecc.spec.ECCParameterSpec: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue); ECDSA domain parameters over a
// prime or binary field.
package iaik.security.ecc.spec;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public class ECCParameterSpec implements AlgorithmParameterSpec {
  private final FieldElement a, b, gx, gy;
  private final BigInteger r, k, s;
  private final String oid;

  /** Prime field p: cofactor k, order r, seed s (k, s, name and oid may be null). */
  public ECCParameterSpec(BigInteger p, BigInteger k, BigInteger r, BigInteger s, String name, BigInteger a, BigInteger b,
      BigInteger gx, BigInteger gy, String oid) {
    this(new PrimeField(p), k, r, s, a, b, gx, gy, oid);
  }

  /** Binary field with the reduction polynomial m; all int[] values are 32-bit words, least significant first. */
  public ECCParameterSpec(int[] m, BigInteger k, BigInteger r, int[] a, int[] b, int[] gx, int[] gy, String oid) {
    this(new BinaryField(big(m)), k, r, null, big(a), big(b), big(gx), big(gy), oid);
  }

  public ECCParameterSpec(Field field, BigInteger k, BigInteger r, BigInteger s, BigInteger a, BigInteger b, BigInteger gx,
      BigInteger gy, String oid) {
    this.a = field.newElement(a);
    this.b = field.newElement(b);
    this.gx = field.newElement(gx);
    this.gy = field.newElement(gy);
    this.k = k;
    this.r = r;
    this.s = s;
    this.oid = oid;
  }

  private static BigInteger big(int[] words) {
    BigInteger v = BigInteger.ZERO;
    for (int i = words.length - 1; i >= 0; i--) v = v.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xffffffffL));
    return v;
  }

  public FieldElement getA() { return a; }

  public FieldElement getB() { return b; }

  public FieldElement getGx() { return gx; }

  public FieldElement getGy() { return gy; }

  /** The order of the base point. */
  public BigInteger getR() { return r; }

  /** The cofactor, or null. */
  public BigInteger getK() { return k; }

  /** The seed, or null. */
  public BigInteger getS() { return s; }

  /** The named curve's object identifier, or null. */
  public String getOID() { return oid; }
}
