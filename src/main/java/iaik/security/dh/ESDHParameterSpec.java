package iaik.security.dh;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * An ESDHParameterSpec object stores the parameters needed
 * for an ESDH key.
 */
/*
 * For the ESDH, in addition to the parameters <em>p</em> and <em>g</em>
 * a <em>q</em> parameter is needed and optionally the <em>j</em>
 * parameter and/or a seed.
 */
public class ESDHParameterSpec extends DHParameterSpec {

    /**
     * The counter used to generate the prime modulus p.
     */
    private int pgenCounter;

    /**
     * Null when no validation parameters were given. Held as a private copy and never shared with
     * callers.
     */
    private byte[] seed;

    /**
     * Null when absent. equals treats a null j as different from any non-null j.
     */
    private BigInteger j;

    /**
     * toString, hashCode and equals call methods on q with no null check, so they need q to be
     * set.
     */
    private BigInteger q;

    /**
     * Returns a string representation of this ESDH parameter specification.
     *
     * @return A String representation.
     */
    public String toString() {
        StringBuffer sbuffer= new StringBuffer();
        sbuffer.append("p: "+getP().toString(16));
        sbuffer.append("\ng: "+getG().toString(16));
        sbuffer.append("\nq: "+q.toString(16));
        if (j!= null) sbuffer.append("\nj: "+j.toString(16));
        // The counter is printed only together with a seed, since it only has meaning alongside
        // one.
        if (seed!= null) {
            sbuffer.append("\nseed: "+Util.toString(seed));
            sbuffer.append("\npgenCounter: "+pgenCounter);
        }
        return sbuffer.toString();
    }

    public int hashCode() {
        // XOR of the parts. j and the seed are mixed in only when present, but pgenCounter always
        // is, because equals always compares it.
        int hashCode= getP().hashCode()^getG().hashCode()^q.hashCode();
        if (j!= null) hashCode^=j.hashCode();
        if (seed!= null) hashCode^=Util.calculateHashCode(seed);
        hashCode^=pgenCounter;
        return hashCode;
    }

    /**
     * Returns a copy of the seed used to generate the prime modulus p.
     *
     * @return the seed used to generate the prime modulus p.
     * It might be null.
     */
    public byte[] getSeed() {
        // Returns a copy, so a caller cannot alter the seed this spec holds.
        if (seed!= null) return seed.clone();
        return null;
    }

    /**
     * Returns the Diffie-Hellman parameter q.
     *
     * @return the prime value q.
     */
    public BigInteger getQ() {
        return q;
    }

    /**
     * Returns the counter used to generate the prime modulus p.
     *
     * @return the counter used to generate the prime modulus p.
     * Can be 0, if not used.
     */
    public int getPGenCounter() {
        return pgenCounter;
    }

    /**
     * Returns the bit length of the private Diffie-Hellman value x.
     *
     * @return always 0.
     */
    public int getL() {
        // Always 0, whichever constructor was used, because these parameters carry no
        // private-value length.
        return 0;
    }

    /**
     * Returns the Diffie-Hellman parameter <em>j</em>.
     *
     * @return the auxiliary value j.
     */
    public BigInteger getJ() {
        return j;
    }

    /**
     * Compares this ESDH parameter specification object with another object.
     *
     * @param obj The object to which to compare.
     * @return <code>true</code> if p, g, q, j, seed and pgenCounter are equal or
     * if obj is this ESDHParameterSpec object;
     * <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        if (obj== this) return true;
        if (!(obj instanceof ESDHParameterSpec)) return false;
        ESDHParameterSpec params= (ESDHParameterSpec)obj;
        if (!this.getP().equals(params.getP())) return false;
        if (!this.getG().equals(params.getG())) return false;
        if (!this.q.equals(params.q)) return false;
        if (this.j!= null && params.j!= null) {
            if (!this.j.equals(params.j)) return false;
        } else if (this.j!= null || params.j!= null) return false;
        // Seeds are compared by content. A null seed and a non-null seed never match.
        if (this.seed!= null && params.seed!= null) {
            if (!CryptoUtils.equalsBlock(this.seed, params.seed)) return false;
        } else if (this.seed!= null || params.seed!= null) return false;
        // Compared even when both seeds are null, so specs that differ only in the counter are
        // unequal.
        if (this.pgenCounter!= params.pgenCounter) return false;
        return true;
    }

    /**
     * Specifically for ESDH.
     *
     * @param p The prime modulus p.
     * @param g The base generator g.
     * @param q The prime value q.
     * @param seed The seed used to generate the prime modulus p.
     * @param pgenCounter The counter used to generate the prime modulus p.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q,
            byte[] seed, int pgenCounter) throws CloneNotSupportedException {
        super(p, g);
        this.q= q;
        // Copied so that later changes to the caller's array do not reach this spec.
        this.seed= (seed!= null)? seed.clone() : null;
        this.pgenCounter= pgenCounter;
    }

    /**
     * Specifically for ESDH.
     *
     * @param p The prime modulus p.
     * @param g The base generator g.
     * @param q The prime value q.
     * @param j The auxiliary value j.
     * @param seed The seed used to generate the prime modulus p.
     * @param pgenCounter The counter used to generate the prime modulus p.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q, BigInteger j,
            byte[] seed, int pgenCounter) {
        super(p, g);
        this.q= q;
        this.j= j;
        this.seed= (seed!= null)? seed.clone() : null;
        this.pgenCounter= pgenCounter;
    }

    /**
     * Specifically for ESDH.
     *
     * @param p The prime modulus p.
     * @param g The base generator g.
     * @param q The prime value q.
     * @param j The auxiliary value j.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q,
            BigInteger j) {
        // The seed stays null and pgenCounter stays 0.
        super(p, g);
        this.q= q;
        this.j= j;
    }

    /**
     * Specifically for ESDH.
     *
     * @param p The prime modulus p.
     * @param g The base generator g.
     * @param q The prime value q.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
        super(p, g);
        this.q= q;
    }
}
