package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class specifies a ESDH public key with its associated parameters.
 */
public class ESDHPublicKeySpec extends DHPublicKeySpec {

    /**
     * The counter used to generate the prime modulus p.
     */
    private int pgenCounter;
    
    /**
     * Stored and returned by reference, unlike in ESDHParameterSpec, which copies it. Changes to
     * the array show through.
     */
    private byte[] seed;
    
    private BigInteger j;
    
    private BigInteger q;
    
    /**
     * The seed used to generate the prime modulus p.
     * 
     * @return the seed used to generate the prime modulus p.
     */
    public byte[] getSeed() {
        return seed;
    }
    
    /**
     * The Diffie-Hellman parameter q.
     * 
     * @return the prime value q.
     */
    public BigInteger getQ() {
        return q;
    }
    
    /**
     * The counter used to generate the prime modulus p.
     * 
     * @return the counter used to generate the prime modulus p.
     */
    public int getPGenCounter() {
        return pgenCounter;
    }
    
    /**
     * The bit length of the private Diffie-Hellman value x.
     * 
     * @return always 0.
     */
    public long getL() {
        // Always 0, because this spec carries no private-value length.
        return 0;
    }
    
    /**
     * The Diffie-Hellman parameter <em>j</em>.
     * 
     * @return the auxiliary value j.
     */
    public BigInteger getJ() {
        return j;
    }
    
    /**
     * Creates a public key spec.
     * 
     * @param y public value y.
     * @param p prime modulus p.
     * @param g base generator g.
     * @param q the prime value q.
     * @param seed The seed used to generate the prime modulus p.
     * @param pgenCounter The counter used to generate the prime modulus p.
     */
    public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, 
            BigInteger q, byte[] seed, int pgenCounter) {
        super(y, p, g);
        this.q= q;
        // The seed is not copied, and j stays null.
        this.seed= seed;
        this.pgenCounter= pgenCounter;
    }

    /**
     * Creates a public key spec.
     * 
     * @param y public value y.
     * @param p prime modulus p.
     * @param g base generator g.
     * @param q the prime value q.
     * @param j The auxiliary value j.
     * @param seed The seed used to generate the prime modulus p.
     * @param pgenCounter The counter used to generate the prime modulus p.
     */
    public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, 
            BigInteger q, BigInteger j, byte[] seed, int pgenCounter) {
        super(y, p, g);
        this.q= q;
        this.j= j;
        this.seed= seed;
        this.pgenCounter= pgenCounter;
    }
    
    /**
     * Creates a public key spec.
     * 
     * @param y public value y.
     * @param p prime modulus p.
     * @param g base generator g.
     * @param q the prime value q.
     * @param j The auxiliary value j.
     */
    public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, 
            BigInteger q, BigInteger j) {
        super(y, p, g);
        this.q= q;
        // The seed stays null and pgenCounter stays 0.
        this.j= j;
    }
    
    /**
     * Creates a public key spec.
     * 
     * @param y public value y.
     * @param p prime modulus p.
     * @param g base generator g.
     * @param q the prime value q.
     */
    public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, 
            BigInteger q) {
        super(y, p, g);
        // j and the seed stay null, and pgenCounter stays 0.
        this.q= q;
    }
}
